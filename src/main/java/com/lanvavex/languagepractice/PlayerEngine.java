/*
 * Plays slices of an audio file through one shared MediaPlayer driven by a Handler: a word's
 * dictionary sound, the current phrase, or the text from the current phrase to the end of the
 * file. The byte ranges come from OpenedText's current selection, so the selection must be set
 * before any play call. A phrase or text request made while audio is playing is stored in
 * futureTask and the current sound is faded out first. fadeController calls endTask when the fade
 * finishes or playback stops, and endTask starts the stored request. During text playback,
 * changeController repeatedly calls OpenedText.getDelayAndUpdate to move the selection and
 * notifies the listener.
 */
package com.lanvavex.languagepractice;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PlayerEngine {

	private static float mFadeKoeff;
	private static float mVolume;
	private static int sSoundOffset;
	private static String s5 = "dgPdWCxCZemtzAzOKYI9Ab7M+tvFun7ACa6QWlXIB+x" +
										"UtwSFJT0vOphq7ahIuzyYewv9+sr5xF1wIDAQAB";
	private static PlayerTask futureTask = null;
	private static PlayerTask playerTask = null;
	private static File taskFile = null;
	private static Context taskContext = null;
	private static PlayerEngineListener listener = null;
	private static MediaPlayer sMediaPlayer = null;
    /**
     * The no-argument Handler binds to the looper of the thread that loads this class, and every
     * runnable here runs on that thread.
     */
    private static Handler playerHandler = new Handler();
    private static final Runnable changeController = new Runnable() {
        public void run() {
            if (sMediaPlayer != null) {
                playerHandler.removeCallbacks(this);
                if (sMediaPlayer.isPlaying()) {
    				// The player's position is relative to the start of the slice, so adding the
    				// phrase start time gives the position in the whole file. For example, 500 ms
    				// into a slice that starts at 1000 ms gives 1500 ms.
    				int change_controller_delay = OpenedText.getDelayAndUpdate(sMediaPlayer.getCurrentPosition() + PlayerEngine.sSoundOffset);
    				if (listener != null)
    			           listener.onChangeSelection();
    				if (change_controller_delay != 0)
    	                    playerHandler.postDelayed(this, change_controller_delay);
                } 
            }
        }
    };
    /**
     * Fades out phrase playback when the timer set in startPlayPhrase fires.
     */
    private static final Runnable endController = new Runnable() {
        public void run() {
            if ((sMediaPlayer != null) && sMediaPlayer.isPlaying()) {
                stopPlayer();
            }
        }
    };
    /**
     * Multiplies the volume every 50 ms. Fading in by 1.67 from 0.01 reaches 1 after 9 steps, and
     * the chain then stops. Fading out by 0.6 from 1 reaches 0.01 or less after 10 steps, and the
     * player is then stopped. If playback has already ended, it calls endTask at once.
     */
    private static final Runnable fadeController = new Runnable() {
        public void run() {
            playerHandler.removeCallbacks(this);
            if (sMediaPlayer != null) {
                if (!sMediaPlayer.isPlaying()) {
                	endTask();
                	return;
                }
                mVolume *= mFadeKoeff;
                if ((mFadeKoeff > 1) && (mVolume >= 1)){
                	mVolume = 1;
                    sMediaPlayer.setVolume(mVolume, mVolume);
                }
                else if (((mFadeKoeff < 1) && (mVolume <= 0.01f))){
                	mVolume = 0;
                	sMediaPlayer.stop();
                    endTask();
                } else {
                    sMediaPlayer.setVolume(mVolume, mVolume);
                    playerHandler.postDelayed(this, 50);
                }
            }
        }
    };

	private static enum PlayerTask {
		WORD, PHRASE, TEXT;
	}
	
	public static String getP(){
		return "8" + s5; 
	}
	
	private static void clearTask(){
		futureTask = null;
		taskFile = null;
		taskContext = null;
	}
	
	/**
	 * Starts the queued request, if any. clearTask in each finally block nulls futureTask, so at
	 * most one branch runs. A start that throws is swallowed and the request is dropped.
	 */
	private static void endTask(){
		if (futureTask == PlayerTask.PHRASE){
			try {
				startPlayPhrase(taskContext, taskFile);
			} catch (Exception e) {
				
			} finally {
				clearTask();
			}
		}
		if (futureTask == PlayerTask.WORD){
			try {
				startPlayWord(taskContext, taskFile);
			} catch (Exception e) {
				
			} finally {
				clearTask();
			}
		}
		if (futureTask == PlayerTask.TEXT){
			try {
				startPlayText(taskContext, taskFile);
			} catch (Exception e) {
				
			} finally {
				clearTask();
			}
		}
	}
	
	// Listener for interface that can be implemented in any suitable activity
	public interface PlayerEngineListener {
		void onStartTextPlaying();
		void onStopTextPlaying();
		void onChangeSelection();
	}
	
	public static void setPlayerEngineListener(PlayerEngineListener pel){
		listener = pel;
	}
	
	public static void removePlayerEngineListener(){
		listener = null;
	}
	
	/**
	 * Cancels every pending runnable and fades out from the current volume; playerTask and
	 * futureTask are left unchanged.
	 */
	private static void stopPlayer() {
		// fade out, then stop in fadeController
		mFadeKoeff = 0.6f;
        playerHandler.removeCallbacks(endController);
        playerHandler.removeCallbacks(fadeController);
        playerHandler.removeCallbacks(changeController);
        playerHandler.post(fadeController);
	}
	
	/**
	 * A queued phrase or text request is not cleared here, so it still starts once the fade-out
	 * ends.
	 */
	public static void stopPlaying() {
		if (playerTask == PlayerTask.TEXT && listener != null)
            listener.onStopTextPlaying();
		playerTask = null;
		stopPlayer();
	}

	private static void startFadeIn(){
		mVolume = 0.01f;
		mFadeKoeff = 1.67f;
        playerHandler.postDelayed(fadeController, 50);
	}
	
	/**
	 * Starts right away: makeIdlePlayer resets the player without a fade, cutting off any current
	 * sound, and a pending fade-out, selection update or queued request is dropped.
	 */
	public static void playWord(Context context, File filename) throws IOException {
		if (isTextPlaying() && listener != null)
            listener.onStopTextPlaying();
		futureTask = null;
		taskContext = context;
		playerHandler.removeCallbacks(endController);
		playerHandler.removeCallbacks(fadeController);
		playerHandler.removeCallbacks(changeController);
        try {
        	startPlayWord(context, filename);
        } catch (Exception e) {
        	// Any failure is wrapped, including a null dictionary entry for the current word.
        	throw new IOException(e);
        }
	}

	/**
	 * If audio is playing, this request replaces any queued one and starts after the fade-out;
	 * otherwise it starts immediately.
	 */
	public static void playPhrase(Context context, File filename) throws IOException {
        if (sMediaPlayer != null && sMediaPlayer.isPlaying()) {
        	if (playerTask == PlayerTask.TEXT && listener != null)
                listener.onStopTextPlaying();
        	futureTask = PlayerTask.PHRASE;
        	taskContext = context;
        	taskFile = filename;
            stopPlayer();
        } else {
            try {
            	startPlayPhrase(context, filename);
            } catch (Exception e) {
            	throw new IOException(e);
            }
        }
	}
	
	public static void playText(Context context, File filename) throws IOException {
        if (sMediaPlayer != null && sMediaPlayer.isPlaying()) {
        	futureTask = PlayerTask.TEXT;
        	taskContext = context;
        	taskFile = filename;
            stopPlayer();
        } else {
            try {
            	startPlayText(context, filename);
            } catch (Exception e) {
            	throw new IOException(e);
            }
        }
	}

	/**
	 * Plays at full volume straight away, with no fade and no end timer.
	 */
	private static void startPlayWord(Context context, File filename) throws Exception{
	    makeIdlePlayer(context);
		playerTask = PlayerTask.WORD;
		FileInputStream fis = new FileInputStream(filename);
		try {
			sMediaPlayer.setDataSource(fis.getFD(), OpenedText.getWordSoundStart(), OpenedText.getWordSoundLength());
			sMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			sMediaPlayer.prepare();
			mVolume = 1;
	    	sMediaPlayer.setVolume(mVolume, mVolume);
			sMediaPlayer.start();
		} finally {
			fis.close();
		}
	}
	
	private static void startPlayPhrase(Context context, File filename) throws Exception{
	    makeIdlePlayer(context);
		playerTask = PlayerTask.PHRASE;
		FileInputStream fis = new FileInputStream(filename);
		try {
			sMediaPlayer.setDataSource(fis.getFD(), OpenedText.getPhraseSoundStart(), OpenedText.getPhraseSoundLength());
			sMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			sMediaPlayer.prepare();
			// start silent and fade in
	    	sMediaPlayer.setVolume(0, 0);
			sMediaPlayer.start();
		} finally {
			fis.close();
		}
        startFadeIn();
        // With bitrate 128 and a 32000-byte phrase, the duration is 2000 ms, so the fade-out
        // starts at 1600 ms and takes about 500 ms.
        playerHandler.postDelayed(endController, OpenedText.getPhraseDuration() - 400);
	}
	
	private static void startPlayText(Context context, File filename) throws Exception{
	    makeIdlePlayer(context);
		playerTask = PlayerTask.TEXT;
		FileInputStream fis = new FileInputStream(filename);
		try {
			// play from the current phrase to the end of the file
			sMediaPlayer.setDataSource(fis.getFD(), OpenedText.getPhraseSoundStart(), filename.length() - OpenedText.getPhraseSoundStart());
			sMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			sMediaPlayer.prepare();
			sMediaPlayer.setVolume(0, 0);
			sMediaPlayer.start();
		} finally {
			fis.close();
		}
        startFadeIn();
		// Time offset of the slice, which changeController adds to the player's position; the
		// first selection check comes after the current phrase's duration.
		sSoundOffset = OpenedText.getPhraseSoundStartTime();
	    playerHandler.postDelayed(changeController, OpenedText.getPhraseDuration());
	    if (listener != null)
            listener.onStartTextPlaying();
	}

	/**
	 * A new player gets the completion listener once; an existing one is reset to idle so that
	 * setDataSource can be called again.
	 */
	private static void makeIdlePlayer(Context context){
		if (sMediaPlayer == null) {
			sMediaPlayer = new MediaPlayer();
			sMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					if (playerTask == PlayerTask.TEXT && listener != null)
			            listener.onStopTextPlaying();
				}
			});
	    } else {
	    	sMediaPlayer.reset();
	    }
	}
	
	/**
	 * The next play call creates a new player through makeIdlePlayer.
	 */
	public static void releasePlayerEngine(){
		if (sMediaPlayer != null){
			sMediaPlayer.release();
			sMediaPlayer = null;
		}
		clearTask();
	}

	public static boolean isTextPlaying() {
		return sMediaPlayer != null && sMediaPlayer.isPlaying() && playerTask == PlayerTask.TEXT;
	}
	
	public static boolean isPhrasePlaying() {
		return sMediaPlayer != null && sMediaPlayer.isPlaying() && playerTask == PlayerTask.PHRASE;
	}
}
