/*
 * Shows the preference screen built from R.xml.preferences and keeps the summary of each handled
 * preference in step with its stored value. onCreate picks the theme from
 * LanguagePracticeActivity.sTheme and loads the screen. onResume registers this activity as a
 * change listener and fills the summaries once from the default shared preferences, and onPause
 * unregisters it. While registered, onSharedPreferenceChanged rewrites only the summary of the key
 * that changed, using the same value-to-text mapping as onResume, so the two must be edited
 * together.
 */
package com.lanvavex.languagepractice;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsActivity extends PreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setTheme runs before super.onCreate so the style applies before the preference views are
		// built; any sTheme other than BLACK_THEME gets WhiteTheme.
		setTheme(LanguagePracticeActivity.sTheme == LanguagePracticeActivity.BLACK_THEME ? R.style.BlackTheme : R.style.WhiteTheme);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key){
    	Preference pref;
    	
    	if(key.equals("tools_panel")){
    		 pref = findPreference(key);
			 // Defaults to true when the key is absent, matching the default used in onResume.
			 if(sharedPreferences.getBoolean(key,true)){
				 pref.setSummary("\u041e\u0442\u043e\u0431\u0440\u0430\u0436\u0430\u0435\u0442\u0441\u044f");
			 } else {
				 pref.setSummary("\u0421\u043f\u0440\u044f\u0442\u0430\u043d\u0430");

			 }
    	}
    	
    	if(key.equals("gestures")){
    		 pref = findPreference(key);
			 if(sharedPreferences.getBoolean(key,true)){
				 pref.setSummary("\u0412\u043a\u043b\u044e\u0447\u0435\u043d\u044b");
			 } else {
				 pref.setSummary("\u041e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u044b");
			 }
    	}

    	if(key.equals("translation_font")){
    		pref = findPreference(key);
    		String value = sharedPreferences.getString(key,"2");
    		// List values are stored as strings and parsed to an int; for example "3" picks the
    		// third summary, while a number with no matching case leaves the previous summary in
    		// place.
    		switch(Integer.valueOf(value)){
    		case 1:
    			pref.setSummary("\u041c\u0435\u043b\u043a\u0438\u0439");
    			break;
    		case 2:
    			pref.setSummary("\u0421\u0440\u0435\u0434\u043d\u0438\u0439");
    			break;
    		case 3:
    			pref.setSummary("\u041a\u0440\u0443\u043f\u043d\u044b\u0439");
    			break;
    		}
    	}

    	if(key.equals("background")){
    		pref = findPreference(key);
    		String background = sharedPreferences.getString(key, "1");
    		// Same scheme as translation_font, with "1" as the default instead of "2".
    		switch(Integer.valueOf(background)){
    			case 1:
    				pref.setSummary("\u0411\u0435\u043b\u044b\u0439");
    				break;
    			case 2:
    				pref.setSummary("\u0427\u0451\u0440\u043d\u044b\u0439");
    				break;
    		}
    	}
    	
    	if(key.equals("internet")){
    		pref = findPreference(key);
    		String internet = sharedPreferences.getString(key, "1");
    		switch(Integer.valueOf(internet)){
    			case 1:
    				pref.setSummary("\u0427\u0435\u0440\u0435\u0437 Wi-Fi");
    				break;
    			case 2:
    				pref.setSummary("\u041b\u044e\u0431\u043e\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435");
    				break;
    		}
    	}

    	if(key.equals("storage")){
    		pref = findPreference(key);
    		String storage = sharedPreferences.getString(key, "1");
    		switch(Integer.valueOf(storage)){
    			case 1:
    				pref.setSummary("\u0412\u043d\u0435\u0448\u043d\u044f\u044f \u043f\u0430\u043c\u044f\u0442\u044c");
    				break;
    			case 2:
    				pref.setSummary("\u041b\u044e\u0431\u0430\u044f \u043f\u0430\u043c\u044f\u0442\u044c");
    				break;
    		}
    	}
    }
	
    @Override
    protected void onResume() {
        super.onResume();

        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// Summaries are filled here as well because the listener fires only on changes; without
		// this pass, values stored before the screen opened would have no summary.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		Preference pref = findPreference("tools_panel");
		if(settings.getBoolean("tools_panel",true)){
			 pref.setSummary("\u041e\u0442\u043e\u0431\u0440\u0430\u0436\u0430\u0435\u0442\u0441\u044f");
		 } else {
			 pref.setSummary("\u0421\u043f\u0440\u044f\u0442\u0430\u043d\u0430");
		 }
		
		pref = findPreference("gestures");
		if(settings.getBoolean("gestures",true)){
			pref.setSummary("\u0412\u043a\u043b\u044e\u0447\u0435\u043d\u044b");
		 } else {
			 pref.setSummary("\u041e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u044b");
     	 }

		pref = findPreference("translation_font");
		String value = settings.getString("translation_font","2");
		switch(Integer.valueOf(value)){
		case 1:
			pref.setSummary("\u041c\u0435\u043b\u043a\u0438\u0439");
			break;
		case 2:
			pref.setSummary("\u0421\u0440\u0435\u0434\u043d\u0438\u0439");
			break;
		case 3:
			pref.setSummary("\u041a\u0440\u0443\u043f\u043d\u044b\u0439");
			break;
		}
	
    	pref = findPreference("background");
    	String background = settings.getString("background", "1");
    	switch(Integer.valueOf(background)){
    		case 1:
    			pref.setSummary("\u0411\u0435\u043b\u044b\u0439");
    			break;
    		case 2:
    			pref.setSummary("\u0427\u0451\u0440\u043d\u044b\u0439");
    			break;
    	}
    	
    	pref = findPreference("internet");
    	// A missing internet or storage value falls back to "1", the same default the listener
    	// uses, so both paths show the first summary.
    	String internet = settings.getString("internet", "1");
    	switch(Integer.valueOf(internet)){
    		case 1:
    			pref.setSummary("\u0427\u0435\u0440\u0435\u0437 Wi-Fi");
    			break;
    		case 2:
    			pref.setSummary("\u041b\u044e\u0431\u043e\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435");
    			break;
    	}

    	pref = findPreference("storage");
    	String storage = settings.getString("storage", "1");
    	switch(Integer.valueOf(storage)){
    		case 1:
    			pref.setSummary("\u0412\u043d\u0435\u0448\u043d\u044f\u044f \u043f\u0430\u043c\u044f\u0442\u044c");
    			break;
    		case 2:
    			pref.setSummary("\u041b\u044e\u0431\u0430\u044f \u043f\u0430\u043c\u044f\u0442\u044c");
    			break;
    	}


    }

    /**
     * Paired with the registration in onResume, so the listener runs only while the screen is
     * visible; changes made while paused are picked up by the next onResume pass.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Stop listening for changes while paused
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
  	
}
