/*
 * Stops playback through PlayerEngine when the system announces that audio is about to become
 * noisy, such as when headphones are unplugged.
 */
package com.lanvavex.languagepractice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MusicIntentReceiver extends BroadcastReceiver{

	@Override
    public void onReceive(Context ctx, Intent intent) {			
        if (intent.getAction().equals(
                android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            PlayerEngine.stopPlaying();
        }
	}
}
