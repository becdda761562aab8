/*
 * Shows the help screen in the theme chosen in the preferences, with a close button and a button
 * that opens a video through an intent. The reading position comes back when the screen is opened
 * again: it is kept in a static field as a fraction of the content height, saved in onDestroy and
 * applied shortly after onResume.
 */
package com.lanvavex.languagepractice;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

public class HelpActivity extends Activity {
	private ScrollView helpScrollView;
	private LinearLayout helpLayout;
	/**
	 * Static, so it outlives the activity and carries the position to the next instance in the
	 * same process; zero until the first onDestroy.
	 */
	private static float scrollKoeff;
	private Button closeButton;
	private Button youTubeButton;
	private Intent youTubeIntent;
	private final String YOUTUBE_ID = "YGRvZeWV9C0";
	
	private int scroll = 0;
	private int theme = LanguagePracticeActivity.WHITE_THEME;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Value 1 selects the white theme and 2 the black one; any other number keeps the white
		// default without calling setTheme.
		switch (Integer.valueOf(sharedPreferences.getString("background", "1"))) {
			case 1: theme = LanguagePracticeActivity.WHITE_THEME; setTheme(R.style.WhiteTheme); break; //white
			case 2: theme = LanguagePracticeActivity.BLACK_THEME; setTheme(R.style.BlackTheme); setTitleColor(Color.rgb(225, 225, 225)); break; //black
		}
		
		setContentView(R.layout.activity_help);
		helpScrollView = (ScrollView) findViewById(R.id.helpScrollView);
		helpLayout = (LinearLayout) findViewById(R.id.help_layout);
		
		if(theme==LanguagePracticeActivity.WHITE_THEME)
			helpScrollView.setBackgroundResource(R.color.white);
		else 
			helpScrollView.setBackgroundResource(R.color.black);
		
		youTubeButton = (Button)findViewById(R.id.youTubeButton);
		youTubeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + YOUTUBE_ID));
		PackageManager pm = getPackageManager();
    	List<ResolveInfo> activities = pm.queryIntentActivities(youTubeIntent, PackageManager.MATCH_DEFAULT_ONLY);
    	// Hidden when no activity handles the intent or the connection is not Wi-Fi.
    	if(activities.size()==0||LoaderEngine.getConnectionStatus(getApplicationContext())!=ConnectivityManager.TYPE_WIFI)
    		youTubeButton.setVisibility(View.GONE);

    	youTubeButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					startActivity(youTubeIntent);					
				}
			});
    	    	
		closeButton = (Button) findViewById(R.id.help_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Fraction of the content height at the viewport's vertical middle. Example: scrollY 300, view
	 * 800, content 2000 gives (300+400)/2000 = 0.35.
	 */
	private float getScrollKoeff() {
		return (float)(helpScrollView.getScrollY() + (helpScrollView.getHeight()/2))/helpLayout.getHeight();
	}
	
	@Override
	protected void onResume() {
		// Delayed so the views have been laid out and report real heights.
		helpScrollView.postDelayed(new Runnable() {			
			@Override
			public void run() {
				// Inverts getScrollKoeff: 0.35*2000 - 400 = 300. Results below a fifth of the view
				// height snap to 0, which covers the negative result when nothing was saved.
				scroll = (int) (scrollKoeff * helpLayout.getHeight()) - helpScrollView.getHeight()/2;
				if(scroll < helpScrollView.getHeight()/5)
					scroll = 0;
				helpScrollView.scrollTo(0, scroll);				
			}
		}, 200);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		scrollKoeff = getScrollKoeff();
		super.onDestroy();
	}

}
