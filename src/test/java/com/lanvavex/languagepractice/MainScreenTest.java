/*
 * Drives the reading screen through the AppHarness helpers and checks what it shows, from the text
 * and translation views and from the static state of OpenedText and PlayerEngine. Each test starts
 * the app, acts by button clicks, taps or multi-finger gestures, and moves the clock with later()
 * so that timed playback can advance. Two tests write a text file into the app's private storage
 * and name it in the "last_text" preference before startApp, so that it is the text opened. The
 * helpers below read the translation view line by line and the panels' layout weights.
 */
package com.lanvavex.languagepractice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.FileOutputStream;

/** The reading screen. */
public class MainScreenTest extends AppHarness {

	static String word(LanguagePracticeActivity main) {
		return text(main, R.id.translationView).split("\n")[0];
	}

	static String phrase(LanguagePracticeActivity main) {
		return text(main, R.id.translationView).split("\n")[1];
	}

	static float weight(LanguagePracticeActivity main, int id) {
		// The cast needs the view to sit in a LinearLayout; the weight is the view's share of the
		// screen between the text and translation panels.
		return ((LinearLayout.LayoutParams) main.findViewById(id).getLayoutParams()).weight;
	}

	/** Taps the text at the character with the given offset. */
	static void tap(LanguagePracticeActivity main, int offset) {
		L2UTextView view = main.findViewById(R.id.originalView);
		Layout layout = view.getLayout();
		int line = layout.getLineForOffset(offset);
		// Layout positions are in content coordinates while touches are relative to the view, so
		// the scroll is subtracted; the +2 puts the point inside the character rather than on its
		// top-left edge.
		gesture(view, layout.getPrimaryHorizontal(offset) + 2, layout.getLineTop(line) + 2 - view.getScrollY(), 1, 0, 0);
		idle();
	}

	@Test
	public void startShowsTheExampleAndKeepsSizePositionAndSplit() throws Exception {
		LanguagePracticeActivity main = startApp();
		assertEquals("The cat sat on the mat.\nIt was warm. The sun was bright.", text(main, R.id.originalView));
		assertEquals("этот\nКошка сидела на коврике.\n\nthe — определённый артикль", text(main, R.id.translationView));

		click(main, R.id.zoom_in_btn);
		click(main, R.id.shift_down_btn);
		// Offset 20 in "The cat sat on the mat." is the 'a' of "mat", so the selected word becomes
		// "коврик".
		tap(main, 20);
		assertEquals("коврик", word(main));

		main = restartApp();
		// Size, panel split and selected word must all survive the restart.
		assertEquals(34f, OpenedText.getFontSize(), 0);
		assertEquals(3f, weight(main, R.id.translationScroll), 0);
		assertEquals("коврик", word(main));
		// Splitting on the blank line gives the entry as part 1.
		assertEquals("mat — коврик", text(main, R.id.translationView).split("\n\n")[1]);
	}

	@Test
	public void anUnreadableTextGivesTheCannotOpenDialog() throws Exception {
		try (FileOutputStream out = app.openFileOutput("broken_8.mp3", Context.MODE_PRIVATE)) {
			out.write("not text".getBytes());
		}
		// commit() writes the preference before startApp, so the broken file is what the app tries
		// to open.
		app.getSharedPreferences("LanguagePracticeActivity", 0).edit().putString("last_text", "broken_8.mp3").commit();
		LanguagePracticeActivity main = startApp();
		assertFalse(main.isLoaded());
		assertEquals(app.getString(R.string.cannot_open), message());
	}

	@Test
	public void aWordWithoutADictionaryEntryShowsAnEmptyEntry() throws Exception {
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("gap_100.mp3", Context.MODE_PRIVATE))) {
			// type, bitrate, no words sound, info, text, 2 words, no text sound, 1 entry, 1 phrase
			for (Object value : new Object[] {"free", 32, 0, "", "Hi cat", 2, 0, 1, 1, 0, 0, 2, "Hi", "привет",
					0, 3, 6, "cat", "кошка", "cat", "cat — кошка", 0, 0, 0, 0, 6, 0, 0, "Привет, кот."}) {
				// Strings are written as their Cp1251 bytes, preceded by their length; an Integer
				// adds no bytes after its own value.
				byte[] string = value instanceof String ? ((String) value).getBytes("Cp1251") : new byte[0];
				// DataOutputStream writes big-endian, so reverseBytes makes each int
				// little-endian: 2 becomes the bytes 02 00 00 00.
				out.writeInt(Integer.reverseBytes(value instanceof Integer ? (Integer) value : string.length));
				out.write(string);
			}
		}
		app.getSharedPreferences("LanguagePracticeActivity", 0).edit().putString("last_text", "gap_100.mp3").commit();
		LanguagePracticeActivity main = startApp();
		// "Hi" has no entry, so nothing follows the blank line.
		assertEquals("привет\nПривет, кот.\n\n", text(main, R.id.translationView));
	}

	@Test
	public void buttonsAndSwipesMoveByWordPhraseAndToTheStart() throws Exception {
		LanguagePracticeActivity main = startApp();
		View text = main.findViewById(R.id.originalView);
		click(main, R.id.word_fwd_btn);
		assertEquals("кошка", word(main));
		click(main, R.id.phrase_fwd_btn);
		assertEquals("это", word(main));
		assertEquals("Было тепло.", phrase(main));
		click(main, R.id.phrase_fwd_btn);
		assertEquals("Солнце было ярким.", phrase(main));
		click(main, R.id.phrase_back_btn);
		assertEquals("Было тепло.", phrase(main));
		click(main, R.id.word_back_btn);
		assertEquals("коврик", word(main));
		click(main, R.id.rewind_btn);
		assertEquals("этот", word(main));

		gesture(text, 20, 20, 1, 100, 0);
		// A one-finger swipe right steps forward a word, but the first one after the rewind keeps
		// the phrase's first word.
		assertEquals("after a jump the phrase's first word comes first", "этот", word(main));
		gesture(text, 20, 20, 1, 100, 0);
		assertEquals("кошка", word(main));
		// A start at x 200 with dx -100 makes the swipe go backward.
		gesture(text, 200, 20, 1, -100, 0);
		assertEquals("этот", word(main));
		gesture(text, 20, 20, 2, 100, 0);
		assertEquals("Было тепло.", phrase(main));
		gesture(text, 20, 20, 2, 100, 0);
		assertEquals("Солнце было ярким.", phrase(main));
		// From the third phrase, a three-finger backward swipe lands on the first, not the second.
		gesture(text, 200, 20, 3, -100, 0);
		assertEquals("Кошка сидела на коврике.", phrase(main));
	}

	@Test
	public void playsWordPhraseAndTextWithTheSelectionFollowing() throws Exception {
		LanguagePracticeActivity main = startApp();
		click(main, R.id.word_fwd_btn);
		click(main, R.id.play_word_btn);
		// The played sound is identified by the word's sound start offset turned into a data
		// source.
		assertEquals(DataSource.toDataSource(String.valueOf(OpenedText.getWordSoundStart())), played);

		click(main, R.id.play_phrase_btn);
		later(600);
		assertTrue("it starts once the word has faded out", PlayerEngine.isPhrasePlaying());
		// Advancing by exactly the phrase's duration must end the phrase.
		later(OpenedText.getPhraseDuration());
		assertFalse("the phrase ends at its end", PlayerEngine.isPhrasePlaying());

		click(main, R.id.play_btn);
		assertTrue(PlayerEngine.isTextPlaying());
		// The extra 50 ms makes sure the phrase boundary has passed before the selection is read.
		later(OpenedText.getPhraseDuration() + 50);
		assertEquals("Было тепло.", phrase(main));
		later(OpenedText.getPhraseDuration() + 50);
		assertEquals("Солнце было ярким.", phrase(main));
		click(main, R.id.stop_btn);
		later(1000);
		assertFalse(PlayerEngine.isTextPlaying());
	}

	@Test
	public void tapsPlayAndPullingTheHeadphonesStops() throws Exception {
		LanguagePracticeActivity main = startApp();
		View text = main.findViewById(R.id.originalView);
		// Offset 5 is the 'a' of "cat".
		tap(main, 5);
		later(1000);
		assertEquals("a tap plays the word", DataSource.toDataSource(String.valueOf(OpenedText.getWordSoundStart())), played);
		gesture(text, 20, 20, 2, 0, 0);
		later(600);
		assertTrue(PlayerEngine.isPhrasePlaying());
		gesture(text, 20, 20, 3, 0, 0);
		later(600);
		assertFalse("three fingers stop the phrase", PlayerEngine.isPhrasePlaying());
		gesture(text, 20, 20, 3, 0, 0);
		later(1000);
		assertTrue(PlayerEngine.isTextPlaying());

		// The system sends this broadcast when headphones are unplugged; text playback must stop
		// on it.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		later(1000);
		assertFalse(PlayerEngine.isTextPlaying());

		tap(main, 5);
		gesture(text, 20, 20, 2, 0, 0);
		later(1000);
		tap(main, 20);
		// Without the two-finger tap between them, the two taps could be taken as a double tap;
		// here the second tap only selects "mat".
		assertEquals("a tap after a two-finger tap is no double tap", "коврик", word(main));
	}

	@Test
	public void aWordCutsInOnAQueuedPhraseAndAPhraseStopsTheTextWithItsEvent() throws Exception {
		LanguagePracticeActivity main = startApp();
		click(main, R.id.play_phrase_btn);
		later(600);
		click(main, R.id.phrase_fwd_btn);
		// The word step is clicked while the phrase is still queued, and the word's sound must
		// win.
		click(main, R.id.word_fwd_btn);
		later(1000);
		assertEquals("the word plays, not the queued phrase", DataSource.toDataSource(String.valueOf(OpenedText.getWordSoundStart())), played);

		click(main, R.id.play_btn);
		later(600);
		assertTrue(PlayerEngine.isTextPlaying());
		// An array lets the anonymous listener change the flag, since captured locals must be
		// effectively final.
		boolean[] stopped = {false};
		PlayerEngine.setPlayerEngineListener(new PlayerEngine.PlayerEngineListener() {
			public void onStartTextPlaying() { }
			public void onStopTextPlaying() { stopped[0] = true; }
			public void onChangeSelection() { }
		});
		PlayerEngine.playPhrase(app, app.getFileStreamPath("txt_snd.mp3"));
		// No later() comes first, so the stop event must arrive within the playPhrase call.
		assertTrue(stopped[0]);
	}

	@Test
	public void zoomKeepsTheSizeFrom20To70() throws Exception {
		LanguagePracticeActivity main = startApp();
		click(main, R.id.zoom_in_btn);
		assertEquals(34f, OpenedText.getFontSize(), 0);
		click(main, R.id.zoom_out_btn);
		// One zoom-out from 34 gives 29, a step of 5.
		assertEquals(29f, OpenedText.getFontSize(), 0);
		for (int i = 0; i < 20; i++) click(main, R.id.zoom_in_btn);
		// Twenty steps of 5 would overshoot, so the size is clamped at 70, and below at 20.
		assertEquals(70f, OpenedText.getFontSize(), 0);
		for (int i = 0; i < 20; i++) click(main, R.id.zoom_out_btn);
		assertEquals(20f, OpenedText.getFontSize(), 0);

		View text = main.findViewById(R.id.originalView);
		long t = SystemClock.uptimeMillis();
		text.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 1, 100, 100, 40));
		text.dispatchTouchEvent(event(t, pointer(MotionEvent.ACTION_POINTER_DOWN, 2), 2, 100, 100, 40));
		text.dispatchTouchEvent(event(t, MotionEvent.ACTION_MOVE, 2, 0, 100, 240));
		// Starting from 20, this pinch must add 10 to the size.
		assertEquals("a pinch of 200 pixels", 30f, OpenedText.getFontSize(), 0);
	}

	@Test
	public void buttonsAndTwoFingerSwipesShiftThePanels() throws Exception {
		LanguagePracticeActivity main = startApp();
		View text = main.findViewById(R.id.originalView);
		click(main, R.id.shift_up_btn);
		// One shift up hides the translation panel with weight 0; a second leaves it at 0.
		assertEquals(0f, weight(main, R.id.translationScroll), 0);
		click(main, R.id.shift_up_btn);
		assertEquals("the panel stays hidden", 0f, weight(main, R.id.translationScroll), 0);
		// A two-finger swipe down by 80 pixels brings the panel back to weight 1.
		gesture(text, 20, 100, 2, 0, 80);
		assertEquals(1f, weight(main, R.id.translationScroll), 0);
		click(main, R.id.shift_down_btn);
		assertEquals(3f, weight(main, R.id.translationScroll), 0);
		// After shift down, the panels stand 3 to 1 in favour of the translation.
		assertEquals(1f, weight(main, R.id.originalView), 0);
		gesture(text, 20, 100, 2, 0, -80);
		assertEquals(1f, weight(main, R.id.translationScroll), 0);
	}

	@Test
	public void theMenuAndTheCollectionButtonOpenTheirScreens() throws Exception {
		LanguagePracticeActivity main = startApp();
		// Each menu item, given by its position, must open its activity.
		menu(main, 1, AccessActivity.class);
		menu(main, 2, SettingsActivity.class);
		menu(main, 3, HelpActivity.class);
		openCollection(main);
	}
}
