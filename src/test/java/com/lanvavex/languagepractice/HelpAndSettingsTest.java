/*
 * Opens help and settings from the main screen's menu (positions 3 and 2) and checks what each
 * setting changes on the screens. Settings are changed while the main activity is paused and
 * stopped; restarting it then applies them. A black background instead finishes the activity and
 * starts a new one. The video tests register an activity for the video intent with the package
 * manager and switch the network to Wi-Fi.
 */
package com.lanvavex.languagepractice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Help, settings, and the settings' effects on every screen. */
public class HelpAndSettingsTest extends AppHarness {

	/**
	 * Reads a view's background colour. The background must be a ColorDrawable, or the cast fails.
	 */
	static int background(Activity screen, int id) {
		return ((ColorDrawable) screen.findViewById(id).getBackground()).getColor();
	}

	@Test
	public void helpShowsItsTextClosesAndKeepsItsScroll() throws Exception {
		LanguagePracticeActivity main = startApp();
		// menuScreen keeps the controller so the test can destroy help and open it again.
		ActivityController<HelpActivity> help = menuScreen(main, 3, HelpActivity.class);
		assertTrue(((TextView) ((android.view.ViewGroup) help.get().findViewById(R.id.help_layout)).getChildAt(0))
				.getText().toString().startsWith("Главный экран"));
		assertEquals("no video handler", View.GONE, help.get().findViewById(R.id.youTubeButton).getVisibility());
		ScrollView scroller = help.get().findViewById(R.id.helpScrollView);
		// The scroll position must come back after help is recreated. later(300) below lets
		// delayed restore work run, and the check allows 2 pixels of difference.
		scroller.scrollTo(0, 300);
		help.pause().stop().destroy();

		HelpActivity again = menu(main, 3, HelpActivity.class);
		later(300);
		assertEquals(300, ((ScrollView) again.findViewById(R.id.helpScrollView)).getScrollY(), 2);
		click(again, R.id.help_close);
		assertTrue(again.isFinishing());
	}

	@Test
	public void theVideoButtonNeedsAHandlerAndWifi() throws Exception {
		// Registering a resolve info makes the package manager report a handler for this intent.
		// Even so, the button stays hidden until the network is Wi-Fi.
		Intent video = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:YGRvZeWV9C0"));
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = "com.example.video";
		player.activityInfo.name = "Player";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(video, player);
		LanguagePracticeActivity main = startApp();
		assertEquals("no Wi-Fi", View.GONE, menu(main, 3, HelpActivity.class).findViewById(R.id.youTubeButton).getVisibility());

		network(ConnectivityManager.TYPE_WIFI);
		HelpActivity help = menu(main, 3, HelpActivity.class);
		click(help, R.id.youTubeButton);
		assertEquals(video.getData(), shadowOf(help).getNextStartedActivity().getData());
	}

	/**
	 * Each preference shows the summary for its default value and updates it as soon as the value
	 * changes, with no restart.
	 */
	@Test
	public void settingsShowEachSummaryWhichFollowsAChange() throws Exception {
		SettingsActivity settings = menu(startApp(), 2, SettingsActivity.class);
		String[][] summaries = {{"tools_panel", "Отображается"}, {"gestures", "Включены"}, {"translation_font", "Средний"},
				{"background", "Белый"}, {"internet", "Через Wi-Fi"}, {"storage", "Внешняя память"}};
		for (String[] summary : summaries) {
			assertEquals(summary[1], settings.findPreference(summary[0]).getSummary());
		}
		((CheckBoxPreference) settings.findPreference("tools_panel")).setChecked(false);
		((CheckBoxPreference) settings.findPreference("gestures")).setChecked(false);
		((ListPreference) settings.findPreference("translation_font")).setValue("3");
		((ListPreference) settings.findPreference("background")).setValue("2");
		((ListPreference) settings.findPreference("internet")).setValue("2");
		((ListPreference) settings.findPreference("storage")).setValue("2");
		summaries = new String[][] {{"tools_panel", "Спрятана"}, {"gestures", "Отключены"}, {"translation_font", "Крупный"},
				{"background", "Чёрный"}, {"internet", "Любое подключение"}, {"storage", "Любая память"}};
		for (String[] summary : summaries) {
			assertEquals(summary[1], settings.findPreference(summary[0]).getSummary());
		}
	}

	/**
	 * Settings changed while the main screen is stopped take effect on restart. The tools panel
	 * hides; translation_font 3 measures 22 px, checked within 0.5; LoaderEngine's flags follow
	 * the internet and storage choices. With gestures off, a tap still selects a word, but played
	 * stays null because the player is never given a data source.
	 */
	@Test
	public void theMainScreenAppliesEachSetting() throws Exception {
		LanguagePracticeActivity main = startApp();
		SettingsActivity settings = menu(main, 2, SettingsActivity.class);
		started.pause().stop();
		((CheckBoxPreference) settings.findPreference("tools_panel")).setChecked(false);
		((CheckBoxPreference) settings.findPreference("gestures")).setChecked(false);
		((ListPreference) settings.findPreference("translation_font")).setValue("3");
		((ListPreference) settings.findPreference("internet")).setValue("2");
		((ListPreference) settings.findPreference("storage")).setValue("2");
		started.restart().resume();

		assertEquals(View.GONE, main.findViewById(R.id.buttons_scroller_ref).getVisibility());
		assertEquals(22f, ((TextView) main.findViewById(R.id.translationView)).getTextSize(), 0.5f);
		assertFalse(LoaderEngine.isWifiEmphasized());
		assertTrue(LoaderEngine.isInternalStorageAllowed());
		MainScreenTest.tap(main, 5);
		later(1000);
		assertEquals("it selects", "кошка", MainScreenTest.word(main));
		assertNull("but plays nothing", played);
	}

	/**
	 * Choosing black makes the main screen finish on restart. Every screen opened from its new
	 * instance then draws on black, and settings use R.style.BlackTheme.
	 */
	@Test
	public void aBlackBackgroundRestartsTheMainScreenAndEveryScreenFollows() throws Exception {
		LanguagePracticeActivity main = startApp();
		SettingsActivity settings = menu(main, 2, SettingsActivity.class);
		started.pause().stop();
		((ListPreference) settings.findPreference("background")).setValue("2");
		started.restart();
		assertTrue(main.isFinishing());

		// The new instance is built from the intent the finishing activity started, as Android
		// would build it.
		main = next(main, LanguagePracticeActivity.class);
		waitFor(main::isLoaded);
		assertEquals(Color.BLACK, background(main, R.id.root_layout));
		assertEquals(Color.BLACK, background(openCollection(main), R.id.collection_root));
		assertEquals(Color.BLACK, background(menu(main, 1, AccessActivity.class), R.id.access_scroller));
		assertEquals(Color.BLACK, background(menu(main, 3, HelpActivity.class), R.id.helpScrollView));
		assertEquals(R.style.BlackTheme, (int) shadowOf(menu(main, 2, SettingsActivity.class)).callGetThemeResId());
	}
}
