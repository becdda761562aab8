/*
 * Shows a loaded text with the current phrase in blue and the current word in red, fills the word,
 * phrase and dictionary translation panels, and plays word, phrase or whole-text audio through
 * PlayerEngine. Selection, pivot and font size live in the static OpenedText; taps, swipes,
 * buttons and player callbacks move the selection there and then call setViews, and most of them
 * also call changeScroll. onCreate picks the theme, binds the views, wires the scroller and
 * gesture listeners and opens the last text, loading it in a background task when OpenedText does
 * not already hold it. On the first creation it also runs the access, billing and loader-restore
 * checks. onStart reapplies preferences, onStop saves the reading position, and onDestroy tears
 * down the shared engines only when the destroy is not a configuration change.
 */
package com.lanvavex.languagepractice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvavex.languagepractice.util.IabHelper;
import com.lanvavex.languagepractice.util.IabResult;
import com.lanvavex.languagepractice.util.Inventory;
import com.lanvavex.languagepractice.util.Purchase;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

/**
 * Implements PlayerEngineListener so that selection changes and the start and end of text playback
 * reach this activity; it registers in onCreate and unregisters in onDestroy.
 */
public class LanguagePracticeActivity extends Activity implements PlayerEngine.PlayerEngineListener {
	static final int 					PICK_TEXT_REQUEST = 0;
	/**
	 * True until onCreate finishes. onDestroy sets it back only on a destroy that is not a
	 * configuration change, so the access, purchase and key checks in onCreate run once per
	 * process or after a full close, not on rotation.
	 */
	private static boolean				isJustOpened = true;
    /**
     * Time in milliseconds of the last two-finger tap that was not itself a quick repeat. A second
     * two-finger tap within 500 ms of it plays the whole text instead of the phrase.
     */
    private static long 				timestamp = 0;
    /**
     * 0 means no theme chosen yet. onCreate fills it from the background preference, and onStart
     * restarts the activity when the preference no longer matches it.
     */
    public static int 					sTheme = 0;
    public final static int 			WHITE_THEME = 1;
    public final static int 			BLACK_THEME = 2;
    /**
     * Copied from the gestures preference in onStart. When it is false, taps that select,
     * scrolling and the single tap that restarts text playback still work; every other gesture
     * does nothing.
     */
    private static boolean				isGesturesOn = true;
	public static final int				RC_REQUEST = 10001;
	/**
	 * Shared billing helper. checkPurchase creates it only when none exists and access is not
	 * granted. It is disposed and nulled once access is confirmed, when the order id prefix check
	 * fails, or on a destroy that is not a configuration change.
	 */
	public static IabHelper 			sHelper;
	/**
	 * Prefix that the reported order id must start with for the purchase to grant access.
	 */
	public final static String			orderNum = "12999763169054705758";
	/**
	 * Last order id reported by the inventory query; the initial value stays when no order id was
	 * ever reported.
	 */
	public static String 				fullOrderNum = "nonum";
	private static boolean 				sIsAccess = false;
	/**
	 * Mirrors the purchase flag in the tmp preferences. When it is set, failing billing checks
	 * show a warning dialog instead of failing silently.
	 */
	private static boolean 				isPurchased = false;
    /**
     * Spinner position whose screen was opened last; 0 after a reset.
     */
    private static int	 				spinnerItemSelected = 0;
    /**
     * Set once the loader-restore prompt has been considered while connected, so later recreations
     * skip it. It is cleared on a destroy that is not a configuration change.
     */
    private static boolean 				isLoaderStarted = false;
	/**
	 * First part of the billing key; checkPurchase appends two more parts taken from
	 * CollectionActivity and OpenedText.
	 */
	private String 						mOdin = "YOUR_BASE64_PUBLIC_KEY_PART";
    public final static String 			SKU_ACCESS = "english_practice.access.full";

	private LinearLayout				mainLayout;
    /**
     * Font size of the original text. The pinch and zoom handlers keep it between 20 and 70, and
     * it is saved as original_font_size.
     */
    private float 						mVWTextSize = 30;
    // 0: translation panel enlarged, 1: default split, 2: translation panel hidden
    private int 						originalLayoutState = 1;
    /**
     * Single span instances are reused so that removeSpan can drop the previous highlight before
     * the new one is set.
     */
    private final ForegroundColorSpan 	mBlueColor = new ForegroundColorSpan(Color.rgb(0,153,204));
    private final ForegroundColorSpan 	mRedColor = new ForegroundColorSpan(Color.rgb(240, 49, 49));
	/**
	 * False while a text is being opened; touches and gestures on the text are ignored until it
	 * becomes true.
	 */
	private boolean						mLoaded = false;
	/**
	 * True when the text being opened should start at position 0 instead of at the saved
	 * selection. onActivityResult sets it by comparing file names.
	 */
	private boolean 					isNewText = true;
    /**
     * Computed once per process from getId and getKey in onCreate, then passed to
     * CollectionActivity.verifyAccess.
     */
    private static String 				progId;
    private static String 				progKey;
    private GestureDetector 			gestureDetector;
    
    /**
     * The only dialog this activity tracks. Each new info dialog replaces it, and billing warnings
     * appear only when it is absent or not showing.
     */
    private AlertDialog 				infoDialog;
    /**
     * Set by a dialog's positive button before that dialog is dismissed, so the dismiss listener
     * can tell an accepted prompt from a declined or cancelled one.
     */
    private boolean 					infoDialogFlag = false;
    private TextView					separator;

	private LinearLayout 				rootLayout;
	private ScrollView 					translationScroll;
	private ScrollView 					dictionaryScroll;

	private Spinner 					spinner;

	private HorizontalScrollView 		buttonsScroller;

	private TextView 					originalHeader;
	private TextView 					phraseHeader;
	private TextView 					wordHeader;

	private TextView 					dictionaryHeader;

	private L2UTextView 				originalView;
    private TextView 					translationView;
	private TextView 					phraseView;
	private TextView 					wordView;
	private TextView 					dictionaryView;
	
	private ImageButton 				shiftDownBtn;
	private ImageButton 				shiftUpBtn;

	private ImageButton 				zoomOutBtn;

	private ImageButton 				zoomInBtn;

	private ImageButton 				playPhraseBtn;

	private ImageButton 				playWordBtn;

    private ProgressBar 				progressBar;
	
	private boolean isInfoDialogFlag() {
		return infoDialogFlag;
	}
	
	private void setInfoDialogFlag(boolean infoDialogFlag) {
		this.infoDialogFlag = infoDialogFlag;
	}

	public static String getProgId() {
		return progId;
	}

	public static void setProgId(String progId) {
		LanguagePracticeActivity.progId = progId;
	}

	public static String getProgKey() {
		return progKey;
	}

	public static void setProgKey(String key) {
		LanguagePracticeActivity.progKey = key;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the hardware volume keys adjust media volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The id and key are built only when the statics are empty, so each is computed once per
        // process.
        if (getProgId() == null) setProgId(this.getId());
        if (getProgKey() == null) setProgKey(this.getKey());
        // The stored purchase flag is read before checkPurchase, because its callbacks use the
        // flag to decide whether to warn.
        SharedPreferences preferences = getSharedPreferences("tmp", 0);
        isPurchased = preferences.getBoolean("purchase", false);
	    // The access and billing setup runs only on the first creation, not when the activity is
	    // recreated after a configuration change.
	    if (isJustOpened) {
			CollectionActivity.verifyAccess(getProgId(), getProgKey());
	    	checkPurchase();
			AccessActivity.receiveKey(getApplicationContext());
	    	AccessActivity.checkStatus(getApplicationContext());
	    }
	    
        // Integer.valueOf throws on a non-numeric value. Any number other than 1 or 2 leaves
        // sTheme at 0, and then neither theme is set below.
        if (sTheme == 0) {
        	switch (Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("background", "1"))) {
	        case 1 :
	        	sTheme = LanguagePracticeActivity.WHITE_THEME;
	            break;
	        case 2 :
	        	sTheme = LanguagePracticeActivity.BLACK_THEME;
	        	break;
	        }
        }
        
        // setTheme has to run before setContentView so that the inflated views take the chosen
        // style.
        if (sTheme == LanguagePracticeActivity.WHITE_THEME) setTheme(R.style.WhiteTheme);
        if (sTheme == LanguagePracticeActivity.BLACK_THEME) {
        	setTheme(R.style.BlackTheme);
        	setTitleColor(Color.rgb(225,225,225));
        }
        // The inflated layout may lack some of these views. The code below null-checks separator,
        // spinner, translationView and the separate panels to adapt to whichever layout is
        // present.
        setContentView(R.layout.main);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        mainLayout = (LinearLayout)findViewById(R.id.main_layout);
        
        rootLayout = (LinearLayout)findViewById(R.id.root_layout);
        originalView = (L2UTextView)findViewById(R.id.originalView);
        phraseView = (TextView)findViewById(R.id.phraseView);
        wordView = (TextView)findViewById(R.id.wordView);
        translationView = (TextView)findViewById(R.id.translationView);
        separator = (TextView)findViewById(R.id.separator);

        originalHeader = (TextView)findViewById(R.id.originalHeader);
        phraseHeader = (TextView)findViewById(R.id.phraseHeader);
        wordHeader = (TextView)findViewById(R.id.wordHeader);
        dictionaryHeader = (TextView)findViewById(R.id.dictionaryHeader);
        
        translationScroll = (ScrollView)findViewById(R.id.translationScroll);
        dictionaryView = (TextView)findViewById(R.id.dictionaryView);
        dictionaryScroll = (ScrollView)findViewById(R.id.dictionaryScroll);
        
        spinner = (Spinner)findViewById(R.id.sections_spinner);

        buttonsScroller = (HorizontalScrollView)findViewById(R.id.buttons_scroller_ref);
		
        shiftDownBtn = (ImageButton)findViewById(R.id.shift_down_btn);
        shiftUpBtn = (ImageButton)findViewById(R.id.shift_up_btn);
        zoomOutBtn = (ImageButton)findViewById(R.id.zoom_out_btn);
        zoomInBtn = (ImageButton)findViewById(R.id.zoom_in_btn);
        playPhraseBtn = (ImageButton)findViewById(R.id.play_phrase_btn);
        playWordBtn = (ImageButton)findViewById(R.id.play_word_btn);
        
        
		// When the layout has a separator, only the separator is recolored; otherwise the four
		// section headers get the theme colors.
		Resources res;
		if (sTheme == LanguagePracticeActivity.WHITE_THEME) {
			res = getResources();
			if (separator != null) {
				separator.setBackgroundColor(res.getColor(R.color.separator_light));
			} else {
				originalHeader.setBackgroundColor(res.getColor(R.color.dark_green));
				originalHeader.setTextColor(res.getColor(R.color.white));
				phraseHeader.setBackgroundColor(res.getColor(R.color.dark_green));
				phraseHeader.setTextColor(res.getColor(R.color.white));
				wordHeader.setBackgroundColor(res.getColor(R.color.dark_green));
				wordHeader.setTextColor(res.getColor(R.color.white));
				dictionaryHeader.setBackgroundColor(res.getColor(R.color.dark_green));
				dictionaryHeader.setTextColor(res.getColor(R.color.white));
			}
	        
			shiftDownBtn.setImageResource(R.drawable.shift_down);
			shiftUpBtn.setImageResource(R.drawable.shift_up);
			zoomOutBtn.setImageResource(R.drawable.zoom_out);
			zoomInBtn.setImageResource(R.drawable.zoom_in);
			rootLayout.setBackgroundColor(res.getColor(R.color.white));
		}
		if (sTheme == LanguagePracticeActivity.BLACK_THEME) {
			res = getResources();
			if (separator != null) {
				separator.setBackgroundColor(res.getColor(R.color.separator_dark));
			} else {
				originalHeader.setBackgroundColor(res.getColor(R.color.grey_header));
				originalHeader.setTextColor(res.getColor(R.color.light_grey));
				phraseHeader.setBackgroundColor(res.getColor(R.color.grey_header));
				phraseHeader.setTextColor(res.getColor(R.color.light_grey));
				wordHeader.setBackgroundColor(res.getColor(R.color.grey_header));
				wordHeader.setTextColor(res.getColor(R.color.light_grey));
				dictionaryHeader.setBackgroundColor(res.getColor(R.color.grey_header));
				dictionaryHeader.setTextColor(res.getColor(R.color.light_grey));
			}

			
			shiftDownBtn.setImageResource(R.drawable.shift_down_dark);
			shiftUpBtn.setImageResource(R.drawable.shift_up_dark);
			zoomOutBtn.setImageResource(R.drawable.zoom_out_dark);
			zoomInBtn.setImageResource(R.drawable.zoom_in_dark);
			playPhraseBtn.setImageResource(R.drawable.play_phrase_dark);
			playWordBtn.setImageResource(R.drawable.play_word_dark);
			rootLayout.setBackgroundColor(res.getColor(R.color.black));
		}
        
        // The shift buttons resize the translation panel, so they are hidden when the layout has
        // no translationView.
        if (translationView == null) {
        	shiftDownBtn.setVisibility(View.GONE);
        	shiftUpBtn.setVisibility(View.GONE);
        } else {
        	shiftDownBtn.setVisibility(View.VISIBLE);
           	shiftUpBtn.setVisibility(View.VISIBLE);
        }
        
        if (spinner != null) {
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

	    @Override
	    public void onItemSelected(AdapterView<?> arg0, View arg1,
	    		int position, long arg3) {
	    	
	    	if (position == 0) spinnerItemSelected = 0;
	    	
	    	// Each entry opens its screen once and records its position. A callback for the
	    	// position already recorded resets the spinner to 0 instead of opening the screen
	    	// again. Example: picking 2 opens settings and stores 2; a later callback with 2
	    	// selects 0 and stores 0.
	    	if (position == 3) {
	    		if (spinnerItemSelected == 3) {
	    			spinner.setSelection(0);
	    			spinnerItemSelected = 0;
	    		} else {
	    			spinnerItemSelected = 3;
	    			Intent intent = new Intent(LanguagePracticeActivity.this, HelpActivity.class);
	    			startActivity(intent);
	    		}
	    	}
	    	
	    	if (position == 1) {
	    		if (spinnerItemSelected == 1) {
	    			spinner.setSelection(0);
	    			spinnerItemSelected = 0;
	    		} else {
	    			spinnerItemSelected = 1;
	    			Intent intent = new Intent(LanguagePracticeActivity.this, AccessActivity.class);
	    			startActivity(intent);
	    		}
	    	}
	    	
	    	if (position == 2) {
	    		if (spinnerItemSelected == 2) {
	    			spinner.setSelection(0);
	    			spinnerItemSelected = 0;
	    		} else {
	    			spinnerItemSelected = 2;
	    			Intent intent = new Intent(LanguagePracticeActivity.this, SettingsActivity.class);
	    			startActivity(intent);
	    		}
	    	}
	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> arg0) {
	    }});
        }
        
        // The custom scroller reports every scroll position, which keeps the selection ratio and
        // the pivot current.
        originalView.setScroller(new L2UScroller(this));
        ((L2UScroller) originalView.getScroller()).setL2UScrollerListener(new L2UScroller.L2UScrollerListener(){

		@Override
		public void onScrollChanged(int y) {
		    Layout layout = originalView.getLayout();
		    if (layout != null) {
		    	int selectionOffset = OpenedText.getWordStart();
		    	int selectionLine = layout.getLineForOffset(selectionOffset);
		    	// selectionRatio is the position of the top of the selected word's line, as a
		    	// fraction of the view height. Example: line top 1200, scroll 1000 and height 800
		    	// give 0.25. A value below 0 or above 1 means the line lies above or below the
		    	// visible area.
		    	OpenedText.setSelectionRatio((float)(layout.getLineTop(selectionLine) - y) / originalView.getHeight());
		    	// A fully visible selected line becomes the pivot at its ratio. Otherwise the
		    	// pivot is the line at the vertical middle of the view, at ratio 0.5, or offset 0
		    	// at ratio 0 when the middle lies past the last line.
		    	if (layout.getLineTop(selectionLine) >= y && layout.getLineBottom(selectionLine) <= y + originalView.getHeight()) {
		    		OpenedText.setPivotOffset(selectionOffset);
		    		OpenedText.setPivotPsn(OpenedText.getSelectionRatio());    		
		    	} else {
					int selectionLine1 = layout.getLineForVertical(y + originalView.getHeight() / 2);
					if (layout.getLineBottom(selectionLine1) < (y + originalView.getHeight() / 2)) {
						OpenedText.setPivotOffset(0);
			  			OpenedText.setPivotPsn((float) 0.0);
					} else {
						OpenedText.setPivotOffset(layout.getLineStart(selectionLine1));
						OpenedText.setPivotPsn((float) 0.5);
					}
		    	}
		    }
		}});
				        
        PlayerEngine.setPlayerEngineListener(this);
        
        gestureDetector = new GestureDetector(this);
        gestureDetector.setGestureListener(new GestureDetector.GestureListener(){

		@Override
		public void onGesture(View view, GestureDetector.GestureType gesture, GestureDetector.GestureInfo gInfo) {

			// Any fling is halted first, so each gesture starts from a still view.
			updateScrolls();

			if ((view.equals(originalView))&&(isLoaded())) {
				switch (gesture) {
				case CLICK:
					if (view instanceof L2UTextView) {
						onClickProcessor((L2UTextView) view, gInfo.getX(), gInfo.getY());
					}
			    	break;
				case SINGLE_CLICK:
					// A single tap while the whole text plays calls playText again; otherwise it
					// plays the current word.
					if (PlayerEngine.isTextPlaying()) {
						playText(null);
						break;
					}
					if (isGesturesOn) {
						playWord();
					}
					break;
				case DOUBLE_CLICK:
			    	if (isGesturesOn) {
			    		if (PlayerEngine.isTextPlaying()) {
			    			playText(null);
			    			break;
						}
			    		playPhrase();
			    	}
			    	break;
				// Two fingers: taps at 0 and 300 ms first play the phrase, or stop playback if
				// something is playing, and then play the whole text. Three or more fingers: stop
				// playback, or play the whole text when nothing is playing.
				case MULTY_CLICK:
			    	if (isGesturesOn) {
			    		if (gInfo.getPointersNum() == 2) {
			    			
			    			long stamp = System.currentTimeMillis();
			    			if (stamp - timestamp < 500) {
		    					playText(null);
				    			break;
		    				}
			    			timestamp = stamp;
			    			
			    			if (PlayerEngine.isPhrasePlaying() || PlayerEngine.isTextPlaying()) {
				    			PlayerEngine.stopPlaying(); 
		    					break;
				    		}
			    			playPhrase();
						}
			    		
			    		if (gInfo.getPointersNum() >= 3) {
			    			if (PlayerEngine.isPhrasePlaying() || PlayerEngine.isTextPlaying()) {
				    			PlayerEngine.stopPlaying(); 
		    					break;
				    		}
				    		playText(null); 
			    		}
			    	}
			    	break;
				case LEFT_SWIPE:
					if (isGesturesOn) {
						// While the whole text plays, a one-finger swipe steps back a phrase and
						// calls playText again. Otherwise it steps back a word, or to the previous
						// first word when the reported x is 0 or less.
						if (gInfo.getPointersNum() == 1) {
							if (PlayerEngine.isTextPlaying()) {
				    			OpenedText.setToPreviousPhrase();
								setViews();
								changeScroll(false);
								playText(null);
				    			break;
							}
							if (gInfo.getX() > 0) {
								OpenedText.setToPreviousWord();
							} else {
								OpenedText.setToPreviousFirstWord();
							}
							setViews();
							changeScroll(false);
							playWord();
						}
						if (gInfo.getPointersNum() == 2) {
							OpenedText.setToPreviousPhrase();
							setViews();
							changeScroll(false);
							if (PlayerEngine.isTextPlaying()) {
								playText(null);
								break;
							} 
							playPhrase();
						}
						// A three-finger left swipe rewinds to the start and calls playText again
						// only when the whole text was playing.
						if (gInfo.getPointersNum() == 3) {
							OpenedText.setToStart();
							setViews();
							changeScroll(false);
							if (PlayerEngine.isTextPlaying()) {
								playText(null);
							} 
						}
					}
					break;
				case RIGHT_SWIPE:
					if (isGesturesOn) {
						if (gInfo.getPointersNum() == 1) {
							if (PlayerEngine.isTextPlaying()) {
				    			OpenedText.setToNextPhrase();
								setViews();
								changeScroll(true);
								playText(null);
				    			break;
							}
							// A one-finger right swipe advances only when x is inside the view
							// width, but the word is played in either case.
							if (gInfo.getX() < originalView.getWidth()) {
								OpenedText.setToNextWord();
								setViews();
								changeScroll(true);
							}
							playWord();
						}
						if (gInfo.getPointersNum() == 2) {
							OpenedText.setToNextPhrase();
							setViews();
							changeScroll(true);
							if (PlayerEngine.isTextPlaying()) {
								playText(null);
								break;
							} 
							playPhrase();
						}
					}
					break;
				case UP_SWIPE:
					if (isGesturesOn) {
						shiftUp(null);
					}
					break;
				case DOWN_SWIPE:
					if (isGesturesOn) {
						shiftDown(null);
					}
					break;
				case SCALING:
					if (isGesturesOn) {
						// At the start of a pinch, the phrase start is handed to setScalingData
						// before the size changes, and scrollOnScaling then uses it.
						if (gInfo.isScalingStart()) {
							originalView.setScalingData(OpenedText.getPhraseStart());
						}
						if (gInfo.getDeltaSpan() != 0) {
							// Every 20 units of span change move the size by 1, so a delta of 100
							// adds 5. The result is clamped to 20 to 70 and applied only when it
							// differs from the stored size.
							mVWTextSize = mVWTextSize + gInfo.getDeltaSpan() / 20;
							if (mVWTextSize < 20) mVWTextSize = 20;
							if (mVWTextSize > 70) mVWTextSize = 70;
							if (mVWTextSize != OpenedText.getFontSize()) {
								originalView.setTextSize(mVWTextSize);
								OpenedText.setFontSize(mVWTextSize);
								originalView.scrollOnScaling();
							}
						}
					}
					break;
				case SCROLLING :
					// Scrolling runs even when gestures are off. It then falls into default, which
					// does nothing.
					originalView.scrollTextView(gInfo.getDeltaY());
				default: break;
				}
			}
		    
		}});
        
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
	    if (translationView != null) {
	    	// The panel state is read from this activity's own preferences, not from the default
	    	// preferences that onStart uses.
	    	originalLayoutState = settings.getInt("original_layout_state", 1);
	    	// A saved hidden-panel state reopens as the default split, so the translation panel is
	    	// visible after each creation.
	    	if (originalLayoutState == 2) originalLayoutState = 1;
	    	// Weights split the height. State 0 gives translation 3 and original 1, state 1 gives
	    	// 1 and 3, and state 2 gives the translation panel weight 0.
	    	if (originalLayoutState == 0) {
	            translationScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 3));
	            originalView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
	    	}
	    	if (originalLayoutState == 1) {
	            translationScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
	            originalView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 3));
	    	}
	    	if (originalLayoutState == 2) {
	            translationScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 0));
	            originalView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 3));
	    	}
	    }

		// The first text opened here resumes its saved selection instead of starting at 0.
		isNewText = false;
	    // With nothing in OpenedText, the last saved file is opened, defaulting to the bundled
	    // example. Otherwise the current file is reopened, which openText recognises and keeps
	    // without reading it again.
	    if (OpenedText.getOpenedFilename() == null) {
			openText(settings.getString("last_text", "example.mp3"));
	    } else {
	    	openText(OpenedText.getOpenedFilename());
	    }
	    
	    // When openText finished at once because the file was unchanged, the views are filled
	    // here; otherwise its background task calls initiateViews when it is done.
	    if (isLoaded()) {
	    	initiateViews();
	    }

	    originalView.setOnTouchListener(new View.OnTouchListener(){

	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	    	// Every touch is consumed, so the text view's own touch handling never runs. The
	    	// gesture detector receives events only once a text is loaded.
	    	if (isLoaded()) gestureDetector.onTouch(v, event);
	    	return true;
	    }});
	    
	    // The restore prompt is offered only once per process and only while a connection exists.
	    if ((!isLoaderStarted) && (LoaderEngine.getConnectionStatus(getApplicationContext()) != LoaderEngine.NOT_CONNECTED)) {
		    if (LoaderEngine.restoreLoader(getApplicationContext())) {
		    	class Tool {
			    public void setOnDismissListener() {
			    	// A dismissal without a preceding positive click clears the pending loader.
			    	// The flag is then reset, so the next dialog starts from false.
			    	infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

			    	@Override
			    	public void onDismiss(DialogInterface dialog) {

						if (!isInfoDialogFlag()) LoaderEngine.clearLoader();
						setInfoDialogFlag(false);
			    	}});
			    }
			    	
			    public void checkConnectionStatusAndProceed() {
					// Off Wi-Fi while Wi-Fi is emphasized, the user is asked first; accepting
					// turns the emphasis off and continues to the storage check.
					if ((LoaderEngine.getConnectionStatus(getApplicationContext()) != ConnectivityManager.TYPE_WIFI) 
							&& (LoaderEngine.isWifiEmphasized())) {
						infoDialog = CollectionActivity.showInfoDialog(LanguagePracticeActivity.this, CollectionActivity.DIALOG_YES_NO, getString(R.string.not_wifi),
								new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface arg0, int which) {
							
								if (which == DialogInterface.BUTTON_POSITIVE) {
									LoaderEngine.setWifiEmphasized(false);
									setInfoDialogFlag(true);
										
									checkStorageAndProceed();
								}
							}});
						setOnDismissListener();
					} else checkStorageAndProceed();
			    }
			    	
			    public void checkStorageAndProceed() {
					// Without writable external storage and without permission to use internal
					// storage, the user is asked to allow internal storage; accepting allows it
					// and starts the loader.
					if ((!LoaderEngine.isExternalStorageWritable()) && (!LoaderEngine.isInternalStorageAllowed())) {
						infoDialog = CollectionActivity.showInfoDialog(LanguagePracticeActivity.this, CollectionActivity.DIALOG_NO_INTERNAL_STORAGE_ON_LOADING, null,
								new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
								if (which == DialogInterface.BUTTON_POSITIVE) {
									LoaderEngine.setInternalStorageAllowed(true);
									LoaderEngine.startLoader(getApplicationContext());
									setInfoDialogFlag(true);
								}
							}});
							setOnDismissListener();
						} else {
							LoaderEngine.startLoader(getApplicationContext());
						}
			    }
			};
			Tool tool = new Tool();
				    	
			// Accepting this first prompt runs the connection check, then the storage check, then
			// starts the loader. Each step's dialog replaces infoDialog and gets the same dismiss
			// listener, so declining any step clears the loader.
			infoDialog = CollectionActivity.showInfoDialog(LanguagePracticeActivity.this, CollectionActivity.DIALOG_YES_NO, getString(R.string.restore_loading),
					new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
						
					if (which == DialogInterface.BUTTON_POSITIVE) {
						setInfoDialogFlag(true);
							
						tool.checkConnectionStatusAndProceed();
					}
				}});
			tool.setOnDismissListener();
		}
		// The flag is set even when nothing was restored, so later recreations skip the prompt
		// until a destroy that is not a configuration change.
		isLoaderStarted = true;
		}
		isJustOpened = false;
	}
    
	
    /**
     * Starts billing setup only when no helper exists and CollectionActivity reports no access.
     * The IabHelper key is mOdin joined with two further parts. On setup failure, a warning
     * appears only for a remembered purchase and only when no dialog is showing; on success, the
     * inventory query continues in mGotInventoryListener.
     */
    private void checkPurchase() {

    	if ((sHelper == null) && (!CollectionActivity.isAccess())) {
	        sHelper = new IabHelper(this, mOdin + CollectionActivity.getDT() + OpenedText.getCP());
	        sHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	               @Override
	               public void onIabSetupFinished(IabResult result) 
	               {
	                  if (!result.isSuccess()) {
	                     if ((isPurchased) && ((infoDialog == null) 
 	                    		|| (infoDialog != null) && (!infoDialog.isShowing()))) {

	                    		 infoDialog = CollectionActivity.showInfoDialog(LanguagePracticeActivity.this, 
  		                    			15, getString(R.string.no_billing), null);
	                    	 }
	                  } else {
	                	  
	                	  sHelper.queryInventoryAsync(mGotInventoryListener);
	                  }
	               }
	        });
	     }
    }

    
     IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
           
           if (result.isFailure()) {
        		 
        	   if ((isPurchased) && ((infoDialog == null) 
  	                    		|| (infoDialog != null) && (!infoDialog.isShowing()))) {

   	                    		 infoDialog = CollectionActivity.showInfoDialog(LanguagePracticeActivity.this, 
   		                    			15, getString(R.string.failed_inventory), null);
   	                    	 }
        	   
           } else {
              Purchase accessPurchase = inventory.getPurchase(SKU_ACCESS);
              // Access needs a purchase of SKU_ACCESS whose payload passes verifyDeveloperPayload.
              sIsAccess = ((accessPurchase != null) && verifyDeveloperPayload(accessPurchase));
              // fullOrderNum keeps its earlier value when the purchase reports no order id.
              if ((accessPurchase != null) && (accessPurchase.getOrderId() != null)) fullOrderNum = accessPurchase.getOrderId();
              // A purchase whose order id lacks the orderNum prefix revokes access and drops the
              // helper, so checkPurchase builds a new one next time.
              if ((accessPurchase != null) && (!fullOrderNum.startsWith(orderNum))) {
            	  sIsAccess = false;
            	  if (sHelper != null) sHelper.dispose();
            	  sHelper = null;
              }
              // A user with a remembered purchase who now lacks access is warned, unless another
              // dialog is showing.
              if ((isPurchased) && (!sIsAccess) && ((infoDialog == null) 
	                    		|| (infoDialog != null) && (!infoDialog.isShowing()))) {

	                    		 infoDialog = CollectionActivity.showInfoDialog(LanguagePracticeActivity.this, 
		                    			15, getString(R.string.failed_account), null);
	                    	 }
              
              // With access confirmed, CollectionActivity and LoaderEngine are notified and the
              // helper is released.
              if (sIsAccess) {
            	  CollectionActivity.mix(getApplicationContext());
                  CollectionActivity.verifyAccess(getProgId(), getProgKey());

                  
                  LoaderEngine.fireOnAccessReceived();
                  
            	  if (sHelper != null) sHelper.dispose();
            	  sHelper = null;
              }
              
              // The purchase flag is set to true only here and is persisted with commit, so that
              // later launches warn when billing fails.
              if ((sIsAccess) && (!isPurchased)) {
	          	isPurchased = true;
	          	SharedPreferences preferences = getSharedPreferences("tmp", 0);
	          	SharedPreferences.Editor editor = preferences.edit();
	          	editor.putBoolean("purchase", isPurchased);
	          	editor.commit();
              }
           } 
        }
     };

    
    /**
     * Accepts a purchase only when its developer payload equals the fixed string exactly.
     */
    public static boolean verifyDeveloperPayload(Purchase p) {
        return (p.getDeveloperPayload().equals("YOUR_DEVELOPER_PAYLOAD"));
    }

    /**
     * Turns a tap position into a character offset. The view's scroll offsets are added because
     * the layout measures from the top-left of the whole text, not from the visible area. The
     * selection is then updated from that offset and repainted, and the scroll is left as it is.
     */
    private void onClickProcessor(L2UTextView view, float currX, float currY) {
	    
		  Layout layout = view.getLayout();
		  int x = (int)currX;
		  int y = (int)currY;
		  
		  
		  if (layout!=null) {
		     int line = layout.getLineForVertical(y + view.getScrollY());
		     int offset = layout.getOffsetForHorizontal(line, x + view.getScrollX());
	    		OpenedText.updateSelection(offset);
		     setViews();
		  }

	}


    /**
     * Repaints the selection in the original text, which has to be Spannable; initiateViews sets
     * it with BufferType.SPANNABLE. Nothing happens until a text is loaded.
     */
    private void setViews() {
	    if (isLoaded()) {
			Spannable str = (Spannable) originalView.getText();
			str.removeSpan(mBlueColor);
			str.removeSpan(mRedColor);
			str.setSpan(mBlueColor, OpenedText.getPhraseStart(), OpenedText.getPhraseEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			str.setSpan(mRedColor, OpenedText.getWordStart(), OpenedText.getWordEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			//If this is two-panel view, set text of word phrase and dictionary to one translation view
			if (translationView != null) {
				// translationView holds the word translation, a newline, the trimmed phrase
				// translation, a blank line and the dictionary entry; mark1 and mark2 bound the
				// red and blue spans. Example: word "cat" and phrase " a cat " give mark1 3 and
				// mark2 9, so red covers 0 to 3 and blue covers 4 to 9.
				int mark1 = OpenedText.getWordTranslation().length();
				translationView.setText(OpenedText.getWordTranslation());
				translationView.append("\n");
				int mark2 = mark1 + 1 + OpenedText.getPhraseTranslation().trim().length();
				translationView.append(OpenedText.getPhraseTranslation().trim());
				translationView.append("\n\n");
				translationView.append(OpenedText.getDictionaryEntry());
				
				Spannable str1 = (Spannable) translationView.getText();
				str1.removeSpan(mBlueColor);
				str1.removeSpan(mRedColor);
				str1.setSpan(mRedColor, 0, mark1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				str1.setSpan(mBlueColor, mark1 + 1, mark2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			//Set the text of each separate view that is present
			if (translationScroll != null) translationScroll.scrollTo(0, 0);
			if (phraseView != null) phraseView.setText(OpenedText.getPhraseTranslation());
			if (wordView != null) wordView.setText(OpenedText.getWordTranslation());
			if (dictionaryView != null) dictionaryView.setText(OpenedText.getDictionaryEntry());
			if (dictionaryScroll != null) dictionaryScroll.scrollTo(0, 0);
	    }
	}


	/**
	 * Decides whether to scroll after the selection moved and returns true when it asked the view
	 * to scroll. With the translation panel enlarged, the word goes to 0.1 of the height. If the
	 * old selection was off-screen, the word goes to 0.2. Otherwise 0.2 acts as a threshold line.
	 */
	private boolean changeScroll(boolean forward) {

	    if (originalLayoutState < 1) {
	    	originalView.updateScroll(OpenedText.getWordStart(), (float) 0.1);
	    	return true;
	    }
	    if ((OpenedText.getSelectionRatio() < 0) || (OpenedText.getSelectionRatio() > 1)) {
	    	originalView.updateScroll(OpenedText.getWordStart(), (float) 0.2);
		    return true;
	    } 
	    
	    float currPivotPsn = OpenedText.getSelectionRatio();
	    Layout layout = originalView.getLayout();
	    if (layout != null) {
	    	int wordLine = layout.getLineForOffset(OpenedText.getWordStart());   	
	    	// currPivotPsn is where the new word's line sits now, measured the same way as
	    	// selectionRatio.
	    	currPivotPsn = (float)(layout.getLineTop(wordLine) - originalView.getScrollY()) / originalView.getHeight();
	    }
	    if (forward) {
	        // Forward: a word crossing 0.2 from above is held at 0.2, and a selection already at
	        // or below 0.2 keeps its ratio. Example: ratio 0.1 with a new position of 0.25 scrolls
	        // to 0.2, while ratio 0.1 with a new position of 0.15 returns false and leaves the
	        // view still.
	        if ((OpenedText.getSelectionRatio() < (float) 0.2) && (currPivotPsn >= (float) 0.2)) {
	        	originalView.updateScroll(OpenedText.getWordStart(), (float) 0.2);
		    	return true;
	        }
	        if (OpenedText.getSelectionRatio() >= (float) 0.2) { 
	        	originalView.updateScroll(OpenedText.getWordStart(), OpenedText.getSelectionRatio());
			    return true;
	        }
	    } else {
	        // Backward mirrors the forward case: ratio 0.5 with a new position of 0.1 scrolls to
	        // 0.2, and ratio 0.1 keeps 0.1.
	        if ((OpenedText.getSelectionRatio() > (float) 0.2) && (currPivotPsn <= (float) 0.2)) {
	        	originalView.updateScroll(OpenedText.getWordStart(), (float) 0.2);
		    	return true;
	        }
	        if (OpenedText.getSelectionRatio() <= (float) 0.2) { 
	        	originalView.updateScroll(OpenedText.getWordStart(), OpenedText.getSelectionRatio());
			    return true;
	        }
	    }

    	// False means no scroll was requested; onChangeSelection then halts any fling instead.
    	return false;
	}


	/**
	 * Halts a running fling by making the scroller's final position equal to its current one.
	 */
	private void updateScrolls() {
		originalView.getScroller().setFinalY(originalView.getScroller().getCurrY());
    }


    /**
     * Plays the word audio from the app's private file wds_snd.mp3. An IOException is ignored and
     * nothing plays.
     */
    private void playWord() {
	    try {
			PlayerEngine.playWord(this.getApplicationContext(), this.getApplicationContext().getFileStreamPath("wds_snd.mp3"));
		} catch (IOException exception) {return;}
	}

    
	/**
	 * Plays the phrase from txt_snd.mp3, the same file playText uses; an IOException is ignored.
	 */
	private void playPhrase() {
	    try {
			PlayerEngine.playPhrase(this.getApplicationContext(), this.getApplicationContext().getFileStreamPath("txt_snd.mp3"));
		} catch (IOException e) {return;}
	}

	
    /**
     * Reapplies the default preferences on each start, so changes made in SettingsActivity take
     * effect on return.
     */
    @Override
    protected void onStart() {
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	    
	    if (settings.getBoolean("tools_panel", true)) {
			buttonsScroller.setVisibility(View.VISIBLE);
	    } else {
	    	buttonsScroller.setVisibility(View.GONE);
	    }
	    
	    isGesturesOn = settings.getBoolean("gestures", true);
	    
	    if (translationView != null) {
	        	// The single translation panel uses 14, 18 or 22, and the separate panels use 18,
	        	// 22 or 28. Any other number leaves the sizes unchanged.
	        	switch (Integer.valueOf(settings.getString("translation_font", "2"))) {
		        case 1: translationView.setTextSize(14); break;
		        case 2: translationView.setTextSize(18); break;
		       	case 3: translationView.setTextSize(22); break;
	        	}
	    } else {
	        	switch (Integer.valueOf(settings.getString("translation_font", "2"))) {
		        case 1:
		        	wordView.setTextSize(18);
		        	phraseView.setTextSize(18);
		        	dictionaryView.setTextSize(18);
		        	break;
		        case 2: 
		        	wordView.setTextSize(22);
		        	phraseView.setTextSize(22);
		        	dictionaryView.setTextSize(22);
		        	break;
		       	case 3:
		        	wordView.setTextSize(28);
		        	phraseView.setTextSize(28);
		        	dictionaryView.setTextSize(28);
		        	break;
	        	}
	    }
	    
	    // Storage choice 2 allows internal storage for loading; any other number disallows it.
	    if (Integer.valueOf(settings.getString("storage", "1")) == 2) {
	    	LoaderEngine.setInternalStorageAllowed(true);
	    } else {
	    	LoaderEngine.setInternalStorageAllowed(false);
	    }

	    // Internet choice 2 lifts the Wi-Fi emphasis; any other number restores it.
	    if (Integer.valueOf(settings.getString("internet", "1")) == 2) {
	    	LoaderEngine.setWifiEmphasized(false);
	    } else {
	    	LoaderEngine.setWifiEmphasized(true);
	    }
	    
        // A changed background preference restarts the activity, so that onCreate applies the new
        // theme before inflating the views.
        switch (Integer.valueOf(settings.getString("background", "1"))) {
        case 1 :
        	if (sTheme != LanguagePracticeActivity.WHITE_THEME) {
        		sTheme = LanguagePracticeActivity.WHITE_THEME;
        		restartActivity();
        	}
            break;
        case 2 :
        	if (sTheme != LanguagePracticeActivity.BLACK_THEME) {
        		sTheme = LanguagePracticeActivity.BLACK_THEME;
        		restartActivity();
        	}
        	break;
        }
	    
    	super.onStart();
    }

    
	/**
	 * Relaunches with the same intent. The zero transitions and the NO_ANIMATION flag suppress the
	 * animations on both finish and start.
	 */
	private void restartActivity() {
	    Intent intent = getIntent();
	    overridePendingTransition(0, 0);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    finish();
	    overridePendingTransition(0, 0);
	    startActivity(intent);
	}
	
    @Override
    protected void onResume() {
    	// Restores the saved pivot, and tries once more after 200 ms when the first attempt leaves
    	// the view at scroll 0.
    	originalView.updateScroll(OpenedText.getPivotOffset(), OpenedText.getPivotPsn());
		if (originalView.getScrollY() == 0) {
			originalView.postDelayed(new Runnable(){

				@Override
				public void run() {
					originalView.updateScroll(OpenedText.getPivotOffset(), OpenedText.getPivotPsn());
				}}, 200);
		}
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	// Playback is stopped unless the pause is part of a configuration change such as rotation,
    	// in which case it is left running.
    	if (getChangingConfigurations() == 0) PlayerEngine.stopPlaying();
    	super.onPause();
    }
    
	@Override
    protected void onStop() {
	    // Dismissing a pending loader prompt here counts as declining it and clears the loader.
	    // The spinner is reset to its first entry, so its listener records position 0, and the
	    // reading position is saved.
	    if ((infoDialog != null) && (infoDialog.isShowing())) infoDialog.dismiss();

	    if (spinner != null) spinner.setSelection(0);
	    
    	saveTextState();
    	super.onStop();
    }
	
	@Override
	protected void onDestroy() {
		// The listener is always removed because this instance is going away. The engines, loader,
		// billing helper and static flags are reset only when the destroy is not a configuration
		// change, so a recreated activity keeps them.
		PlayerEngine.removePlayerEngineListener();
		if (getChangingConfigurations() == 0) {
			PlayerEngine.releasePlayerEngine();
					
			LoaderEngine.stopLoader(this.getApplicationContext());
			isLoaderStarted = false;
			LoaderEngine.setInternalStorageAllowed(false);
	    	LoaderEngine.setWifiEmphasized(true);
			CollectionActivity.setShared_warning(false);
	    	
			if (sHelper != null) sHelper.dispose();
			sHelper = null;
			isJustOpened = true;
		}
		super.onDestroy();
    }
	

	/**
	 * restoreLayout reads these keys back when a known text is reopened.
	 */
	private void saveTextState() {
	    // We need an Editor object to make preference changes.
	    SharedPreferences settings = getPreferences(MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putFloat("original_font_size", mVWTextSize);
	    editor.putInt("pivot_offset", OpenedText.getPivotOffset());
	    editor.putFloat("pivot_psn", OpenedText.getPivotPsn());
	    editor.putInt("selected_psn", OpenedText.getSelectedPosition());
	    editor.putString("last_text", OpenedText.getOpenedFilename());

	    // Commit the edits!
	    editor.commit();
	}
	
	
	/**
	 * Used to persist original_layout_state after each shift.
	 */
	private void savePrefInt(String pref, int value) {
	    // We need an Editor object to make preference changes.
	    SharedPreferences settings = getPreferences(MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putInt(pref, value);

	    // Commit the edits!
	    editor.commit();
	}


	/**
	 * PlayerEngine callback for a moved selection: repaints and scrolls forward, or halts a fling
	 * when no scroll is needed.
	 */
	@Override
	public void onChangeSelection() {
		setViews();
		if(!changeScroll(true)) updateScrolls();

	}

	
	@Override
	public void onStartTextPlaying() {
		updateScrolls();
	}
	
	
	@Override
	public void onStopTextPlaying() {
		updateScrolls();
	}

	
	public boolean isLoaded() {
		return mLoaded;
	}

	public void setLoaded(boolean mLoaded) {
		this.mLoaded = mLoaded;
	}


	/**
	 * A known text gets its saved font size, pivot and selection; a new text has them reset to
	 * zero and persisted. The view is then scrolled to the pivot and the selection applied.
	 * selected_psn defaults to 1 here but to 0 in openText's task.
	 */
	private void restoreLayout() {
	    if (isLoaded()) {
	        if (!isNewText) {
			    SharedPreferences settings = getPreferences(MODE_PRIVATE);
			    OpenedText.setFontSize(settings.getFloat("original_font_size", 30));
			    OpenedText.setPivotOffset(settings.getInt("pivot_offset", 0));
			    OpenedText.setPivotPsn(settings.getFloat("pivot_psn", (float) 0.0));
			    OpenedText.setSelectedPosition(settings.getInt("selected_psn", 1));
			    mVWTextSize = OpenedText.getFontSize();	    	
		    	originalView.setTextSize(mVWTextSize);
	        } else resetSelection();

	        originalView.restoreLayout(OpenedText.getPivotOffset(), OpenedText.getPivotPsn());
	    	OpenedText.updateSelection(OpenedText.getSelectedPosition());
	    }
	}
	
	
	/**
	 * Zeroes the pivot and selection in OpenedText and writes them to this activity's preferences,
	 * so a restart does not bring back the old position.
	 */
	private void resetSelection() {
		OpenedText.setPivotOffset(0);
    	OpenedText.setPivotPsn((float) 0.0);
    	OpenedText.setSelectedPosition(0);
	    SharedPreferences settings = getPreferences(MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putInt("pivot_offset", OpenedText.getPivotOffset());
	    editor.putFloat("pivot_psn", OpenedText.getPivotPsn());
	    editor.putInt("selected_psn", OpenedText.getSelectedPosition());

	    // Commit the edits!
	    editor.commit();
	}

    public void openCollection(View view) {
	    Intent intent = new Intent(this, CollectionActivity.class);
	    startActivityForResult(intent, PICK_TEXT_REQUEST);
	}

    
    public void openHelp(View view) {
	    Intent intent = new Intent(this, HelpActivity.class);
	    startActivity(intent);
	}


	public void openSettings(View view) {
	    Intent intent = new Intent(this, SettingsActivity.class);
	    startActivity(intent);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == PICK_TEXT_REQUEST) {
	        // When the request to select text returns...
	        if (resultCode == RESULT_OK) {
	        	// Picking the file that is already open keeps its saved position; any other file
	        	// counts as new and starts at position 0.
	        	if ((OpenedText.getOpenedFilename() != null) 
	        			&& (OpenedText.getOpenedFilename().equals(data.getStringExtra("selected_text")))) isNewText = false;
	        	else isNewText = true;
	            openText(data.getStringExtra("selected_text"));
			    if (isLoaded()) initiateViews();
	        }
	    }
	}


	private void clearViews() {
		originalView.setText("");
		if (translationView != null) translationView.setText("");
		if (phraseView != null) phraseView.setText("");
		if (wordView != null) wordView.setText("");
		if (dictionaryView != null) dictionaryView.setText("");
	}
	
	
	/**
	 * restoreLayout has to run before setViews, so that the selection it restores is the one that
	 * gets highlighted.
	 */
	private void initiateViews() {

        originalView.setText(OpenedText.getOpenedText().getOriginalText(), TextView.BufferType.SPANNABLE);
		restoreLayout();
	    setViews();
	}
	
	
	/**
	 * Clears the views and marks the activity unloaded, then either keeps the text OpenedText
	 * already holds or loads the file in a background task.
	 */
	private void openText(final String filename) {
		
		setLoaded(false);
		clearViews();

		File file = LoaderEngine.makeFile(this.getApplicationContext(), filename);
		String nameToOpen = filename;
		// A name with no file behind it falls back to the bundled example and clears the saved
		// position.
		if ((file == null) && (!nameToOpen.equals("example.mp3"))) {
			nameToOpen = "example.mp3";
			resetSelection();
		}
		
		// Reopening the text that OpenedText already holds only marks it loaded; no file is read.
		if ((OpenedText.getOpenedFilename() != null) && (OpenedText.getOpenedFilename().equals(nameToOpen))) {
			setLoaded(true);
		} else {
			// The main layout stays hidden behind the progress bar until the task finishes.
			mainLayout.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			
			new AsyncTask<String,Void,String>() {
			 
				@Override
				protected String doInBackground(String... params) {
					String result = null;
					String filename = params[0];
					boolean goodResult = false;
					try {
						// The example comes from a raw resource and any other name from
						// LoaderEngine's file. Any exception counts as a failure and leaves result
						// null.
						if (filename.equals("example.mp3")) {
							goodResult = FilesIO.loadExample(getResources().openRawResource(R.raw.example), getApplicationContext());
						} else {
							goodResult = FilesIO.loadExample(LoaderEngine.makeFile(getApplicationContext(), filename), getApplicationContext());
						}
					} catch (Exception e){}
					if (goodResult) result = filename;
					return result;
				}
				
				@Override
				protected void onPostExecute(String result) {
					// Success needs both a result and OpenedText reporting loaded. A new text
					// starts at 0 and a known one at the saved selected_psn. On failure the
					// cannot_open dialog is shown and the views stay cleared.
					if ((result != null) && (OpenedText.isLoaded())) {
						if (isNewText) {
							OpenedText.updateSelection(0);
						} else {
							OpenedText.updateSelection(getPreferences(MODE_PRIVATE).getInt("selected_psn", 0));
						}
						OpenedText.setOpenedFilename(result);
				    	setLoaded(true);
					    initiateViews();
				    	originalView.updateScroll(OpenedText.getPivotOffset(), OpenedText.getPivotPsn());
				    } else {
				    	infoDialog = CollectionActivity.showInfoDialog(LanguagePracticeActivity.this, CollectionActivity.DIALOG_CLOSE, 
								getString(R.string.cannot_open), null);
				    }
					mainLayout.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				}
				
			}.execute(nameToOpen);
		}
	}
	
	
	/**
	 * Returns the stored sec value from the tmp preferences, or the built-in default when it is
	 * missing or shorter than 10 characters.
	 */
	private String getKey() {
		String key;
		SharedPreferences shPref = getSharedPreferences("tmp", 0);
	    key = shPref.getString("sec", "16386249840728");
	    if ((key == null) || (key.length() < 10)) key = "16386249840728";
		return key;
	}
	

	/**
	 * Builds an id from the channel prefix, a five-character stamp, the sum of the device model's
	 * code points, a dash and a five-digit random number. The stamp and the random part are stored
	 * on first use and reused while they stay five characters long, so the id stays the same on
	 * one device. Example: model "AB" contributes 65 + 66 = 131.
	 */
	private String getId() {
		final String channel = "d10";
		String timeStamp = null;
		int device_code = 0;
		
		SharedPreferences shPref = getSharedPreferences("tmp", 0);
		timeStamp = shPref.getString("stamp", null);
		// A stored stamp of any other length is discarded and rebuilt.
		if ((timeStamp != null) && (timeStamp.length() != 5)) timeStamp = null;
		if (timeStamp == null) {
			Calendar rightNow = Calendar.getInstance();
			String day = Integer.toString(rightNow.get(Calendar.DAY_OF_MONTH));
			if (day.length() == 1) day = "0" + day;
			String month = Integer.toString(rightNow.get(Calendar.MONTH) + 1);
			if (month.length() == 1) month = "0" + month;
			// substring(3) of a four-digit year keeps only its last digit, so two-digit day,
			// two-digit month and year give five characters.
			String year = Integer.toString(rightNow.get(Calendar.YEAR)).substring(3);
			timeStamp = day + month + year;
			
			SharedPreferences.Editor editor = shPref.edit();
		    editor.putString("stamp", timeStamp);
		    editor.commit();
		}
		
		String id = Build.MODEL;
		for (int i=0; i<id.length(); i++) device_code = device_code + id.codePointAt(i);
		// An empty model string sums to 0 and is replaced by a fixed code.
		if (device_code == 0) device_code = 7543;
		
		String rnd = shPref.getString("rnd", null);
		if ((rnd != null) && (rnd.length() != 5)) rnd = null;
		if (rnd == null) {
			int rnums = 89998;
			Random rgen = new Random(System.currentTimeMillis());
			// nextInt(89998) + 10001 gives 10001 to 99998, always five digits, so the stored value
			// passes the length check on later reads.
			rnd = Integer.toString(rgen.nextInt(rnums) + 10001);
			
			SharedPreferences.Editor editor = shPref.edit();
		    editor.putString("rnd", rnd);
		    editor.commit();
		}
		
		return (channel + timeStamp + Integer.toString(device_code) + "-" + rnd);
	}
    
    
    /**
     * The step grows with the size: (size - 20) / 50 * 12, truncated, plus 2 gives 2 at size 20
     * and 14 at size 70. The result is clamped to 20 to 70 and applied only when it changed, so at
     * 70 nothing happens.
     */
    public void scaleIn(View view) {
		originalView.setScalingData(OpenedText.getPhraseStart());
    	int step = (int)((OpenedText.getFontSize() - 20) / 50 * 12) + 2;
    	mVWTextSize = OpenedText.getFontSize() + step;
		if (mVWTextSize < 20) mVWTextSize = 20;
		if (mVWTextSize > 70) mVWTextSize = 70;
		if (mVWTextSize != OpenedText.getFontSize()) {
			originalView.setTextSize(mVWTextSize);
			OpenedText.setFontSize(mVWTextSize);
			originalView.scrollOnScaling();
		}
    }
    
    
    /**
     * Uses the same step as scaleIn, taken from the size before shrinking, so 70 goes to 56 and 20
     * stays at 20.
     */
    public void scaleOut(View view) {
		originalView.setScalingData(OpenedText.getPhraseStart());
    	int step = (int)((OpenedText.getFontSize() - 20) / 50 * 12) + 2;
    	mVWTextSize = OpenedText.getFontSize() - step;
		if (mVWTextSize < 20) mVWTextSize = 20;
		if (mVWTextSize > 70) mVWTextSize = 70;
		if (mVWTextSize != OpenedText.getFontSize()) {
			originalView.setTextSize(mVWTextSize);
			OpenedText.setFontSize(mVWTextSize);
			originalView.scrollOnScaling();
		}
    }
    
    
	/**
	 * Shrinks the translation panel by one step: from the default split to hidden, or from
	 * enlarged to the default. The state-1 check runs before the state-0 check so that one call
	 * moves only one step; in the reverse order, state 0 would go straight to 2.
	 */
	public void shiftUp(View view) {
		
		if (translationView != null) {
			if (originalLayoutState == 1) {
				translationScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 0));
				originalView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 3));
				originalLayoutState = 2;
				originalView.restoreLayout(OpenedText.getPivotOffset(), OpenedText.getPivotPsn());
				savePrefInt("original_layout_state", originalLayoutState);
			}
			if (originalLayoutState == 0) {
				translationScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
				originalView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 3));
				originalLayoutState = 1;
				originalView.restoreLayout(OpenedText.getPivotOffset(), OpenedText.getPivotPsn());
				savePrefInt("original_layout_state", originalLayoutState);
			}
		}
	}


	/**
	 * Grows the translation panel by one step: from hidden to the default, or from the default to
	 * enlarged, with the pivot at 0.1 of the height to match changeScroll's placement in state 0.
	 * The order of the checks again limits each call to a single step.
	 */
	public void shiftDown(View view) {
		
		if (translationView != null) {
			if (originalLayoutState == 1) {
				translationScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 3));
				originalView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
				originalLayoutState = 0;
				originalView.restoreLayout(OpenedText.getPivotOffset(), (float) 0.1);
				savePrefInt("original_layout_state", originalLayoutState);
			}
			if (originalLayoutState == 2) {
				translationScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
				originalView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 3));
				originalLayoutState = 1;
				originalView.restoreLayout(OpenedText.getPivotOffset(), OpenedText.getPivotPsn());
				savePrefInt("original_layout_state", originalLayoutState);
			}
		}
	}

	    
	/**
	 * Plays the whole text from txt_snd.mp3. Navigation paths call it again after moving the
	 * selection while the text plays.
	 */
	public void playText(View view) {
	    try {
	    	PlayerEngine.playText(this.getApplicationContext(), this.getApplicationContext().getFileStreamPath("txt_snd.mp3"));
	    } catch (IOException exception) {return;}
	}
	
	
	/**
	 * Acts only when OpenedText reports a loaded text.
	 */
	public void rewindText(View view) {
	    if (OpenedText.isLoaded()) {

	    	OpenedText.setToStart();
			setViews();
			changeScroll(false);
			if (PlayerEngine.isTextPlaying()) playText(null);
	    }
	}


	/**
	 * Stops only when a phrase or the whole text is playing; word playback is not checked.
	 */
	public void stopPlaying(View view) {
	   	if (PlayerEngine.isPhrasePlaying() || PlayerEngine.isTextPlaying()) 
	   		PlayerEngine.stopPlaying();
	}
	
	
	/**
	 * Steps one phrase back and plays it, or calls playText again while the whole text plays.
	 */
	public void previousPhrase(View view) {
		updateScrolls();
	    OpenedText.setToPreviousPhrase();
	    setViews();
	    changeScroll(false);
	    if (PlayerEngine.isTextPlaying()) {
	    	playText(null);
	    } else {
	    	playPhrase();
	    }
	}
	
	
	public void nextPhrase(View view) {
		updateScrolls();
	    OpenedText.setToNextPhrase();
	    setViews();
	    changeScroll(true);
	    if (PlayerEngine.isTextPlaying()) {
	    	playText(null);
	    } else {
	    	playPhrase();
	    }
	}
	
	
	/**
	 * While the whole text plays, the word buttons step by phrase instead and call playText again.
	 */
	public void previousWord(View view) {
		updateScrolls();
	    if (PlayerEngine.isTextPlaying()) {
	    	OpenedText.setToPreviousPhrase();
	    	setViews();
	    	changeScroll(false);
		    playText(null);
	    } else {
	    	OpenedText.setToPreviousWord();
	    	setViews();
	    	changeScroll(false);
		    playWord();
	    }
	}
	
	
	public void nextWord(View view) {
		updateScrolls();
	    if (PlayerEngine.isTextPlaying()) {
	    	OpenedText.setToNextPhrase();
	    	setViews();
	    	changeScroll(true);
	    	playText(null);
	    } else {
	    	OpenedText.setToNextWord();
	    	setViews();
	    	changeScroll(true);
	    	playWord();
	    }
	}


	/**
	 * While the whole text plays, this button calls playText again instead of playing the word.
	 */
	public void playWordForButton(View view) {
	    if (PlayerEngine.isTextPlaying()) {
	    	playText(null);
	    } else {
	    	playWord();
		}
	}
	
	
	public void playPhraseForButton(View view) {
	    if (PlayerEngine.isTextPlaying()) {
	    	playText(null);
	    } else {
	    	playPhrase();
		}
	}
}
