/*
 * Runs the collection screen and LoaderEngine against the local server built on stubs/texts, which
 * loaded() also copies from. It covers sections, the questions a download asks, where files land,
 * the download queue, deletion, and the lock on protected texts. Rows are read by child position:
 * 0 is the status image, 2 the title, 3 the progress bar and 4 the size. Some tests call
 * LoaderEngine directly after setting its Wi-Fi and storage flags. Others point the proxy at a
 * bare ServerSocket to hold a download half done.
 */
package com.lanvavex.languagepractice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/** The collection, downloads, opening and deleting texts. */
public class CollectionTest extends AppHarness {
	/**
	 * Each name ends in the file's size in bytes. The download test expects MORNING saved at 42436
	 * bytes, and the same bytes saved under a name ending in 42437 are not kept.
	 */
	static final String MORNING = "trial_morning_42436.mp3";
	static final String WEATHER = "trial_weather_32488.mp3";
	static final String FOX = "kids_fox_44470.mp3";

	static RelativeLayout item(CollectionActivity collection, int position) {
		return (RelativeLayout) ((ListView) collection.findViewById(R.id.collectionList)).getChildAt(position);
	}

	/**
	 * Gives the drawable resource the status image was made from, such as R.drawable.toload,
	 * loaded or locked.
	 */
	static int status(CollectionActivity collection, int position) {
		return shadowOf(((ImageView) item(collection, position).getChildAt(0)).getDrawable()).getCreatedFromResId();
	}

	static void tapText(CollectionActivity collection, int position) {
		ListView list = collection.findViewById(R.id.collectionList);
		list.performItemClick(item(collection, position), position, position);
		idle();
	}

	static void pressText(CollectionActivity collection, int position) {
		ListView list = collection.findViewById(R.id.collectionList);
		list.getOnItemLongClickListener().onItemLongClick(list, item(collection, position), position, position);
		idle();
	}

	static void section(CollectionActivity collection, int position) {
		((Spinner) collection.findViewById(R.id.collection_spinner)).setSelection(position);
		idle();
	}

	/** A text as if loaded before, in internal storage. */
	void loaded(String name) throws Exception {
		// Puts a text straight into the files directory, where LoaderEngine.isFileExists finds it,
		// with no download.
		Files.copy(new File("stubs/texts", name).toPath(), new File(app.getFilesDir(), name).toPath());
	}

	/**
	 * Without access, first-section texts can be downloaded (toload) while second-section texts
	 * show as locked. Tapping a locked text offers the access screen.
	 */
	@Test
	public void listsTheSectionsAndLocksAllButTheFirstWithoutAccess() throws Exception {
		CollectionActivity collection = openCollection(startApp());
		assertEquals("Доброе утро", ((TextView) item(collection, 0).getChildAt(2)).getText().toString());
		// A 42436-byte file is about 0.04 MB, which shows as 0.0 at one decimal place.
		assertEquals("Размер: 0.0 МБ", ((TextView) item(collection, 0).getChildAt(4)).getText().toString());
		assertEquals(R.drawable.toload, status(collection, 0));
		Menu options = new RoboMenu(collection);
		assertTrue(collection.onCreateOptionsMenu(options));
		assertEquals(collection.getString(R.string.menu_settings), options.findItem(R.id.menu_settings).getTitle());

		section(collection, 1);
		assertEquals("Лисёнок", ((TextView) item(collection, 0).getChildAt(2)).getText().toString());
		assertEquals(R.drawable.locked, status(collection, 0));
		tapText(collection, 0);
		assertEquals(collection.getString(R.string.dialog_access), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		next(collection, AccessActivity.class);

		click(collection, R.id.ad_btn);
		assertEquals("market://details?id=com.example.phrasebook", shadowOf(collection).getNextStartedActivity().getDataString());
	}

	/**
	 * The questions come in this order: with no network the download is refused; on mobile data
	 * the user is asked about Wi-Fi, since the harness turns Wi-Fi emphasis on; with no external
	 * storage mounted, the app asks about internal storage. The file is then saved in the files
	 * directory.
	 */
	@Test
	public void downloadAsksItsQuestionsThenSavesAndOpensTheText() throws Exception {
		LanguagePracticeActivity main = startApp();
		CollectionActivity collection = openCollection(main);
		network(-1);
		tapText(collection, 0);
		assertEquals(collection.getString(R.string.not_connected), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		network(ConnectivityManager.TYPE_MOBILE);
		tapText(collection, 0);
		assertEquals(collection.getString(R.string.not_wifi), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("no external storage", collection.getString(R.string.storage_question), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> message().equals(collection.getString(R.string.open_loaded_text)));
		assertEquals(42436, new File(app.getFilesDir(), MORNING).length());
		assertEquals(R.drawable.loaded, status(collection, 0));
		answer(DialogInterface.BUTTON_POSITIVE);

		returnText(collection, main);
		assertTrue(text(main, R.id.originalView).startsWith("Good morning."));
		assertEquals("доброе", MainScreenTest.word(main));
		// restartApp resets statics but not files or shared preferences, so the last text opened
		// comes back on the next start.
		assertTrue("the last text opens on the next start", text(restartApp(), R.id.originalView).startsWith("Good morning."));
	}

	/**
	 * With Wi-Fi and mounted external storage, neither question is asked. The file goes under the
	 * app's external files directory and not into internal storage.
	 */
	@Test
	public void overWifiWithExternalStorageItAsksNothingAndSavesExternally() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CollectionActivity collection = openCollection(startApp());
		tapText(collection, 1);
		waitFor(() -> dialogShowing());
		assertEquals(collection.getString(R.string.open_loaded_text), message());
		File external = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/files/" + WEATHER);
		assertEquals(32488, external.length());
		assertFalse(new File(app.getFilesDir(), WEATHER).exists());
	}

	/**
	 * Two failures that leave no file: a name the server has nothing for, and a saved file whose
	 * length differs from the size in its name.
	 */
	@Test
	public void aNameTheServerDoesNotHoldOrAWrongSizeSavesNothing() throws Exception {
		LoaderEngine.setWifiEmphasized(false);
		LoaderEngine.setInternalStorageAllowed(true);
		LoaderEngine.loadFile(app, "kids_song_20480.mp3");
		waitFor(() -> LoaderEngine.isLoaderEmpty());
		// The logged request ends in a space because its query is empty; the download was still
		// sent.
		assertTrue(server.getReceived().contains("downloads.example /download_text "));
		assertFalse(LoaderEngine.isFileExists(app, "kids_song_20480.mp3"));

		File whole = new File("stubs/texts", MORNING);
		// The target name claims 42437 bytes but the source holds 42436, so fileSaver must not
		// keep the file.
		LoaderEngine.fileSaver(app, new File(app.getFilesDir(), "trial_morning_42437.mp3"), whole);
		assertFalse(LoaderEngine.isFileExists(app, "trial_morning_42437.mp3"));
	}

	/**
	 * The proxy points at a ServerSocket that sends nothing by itself, so the first download can
	 * be held part way. The test writes a header promising 42436 bytes and then only 1000-byte
	 * pieces.
	 */
	@Test
	public void aQueuedTextIsTakenOffALoadingOneStoppedAndTheQueueRestoredOnTheNextStart() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		ServerSocket slow = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		proxyTo(slow.getLocalPort());
		LanguagePracticeActivity main = startApp();
		CollectionActivity collection = openCollection(main);
		tapText(collection, 0);
		answer(DialogInterface.BUTTON_POSITIVE); // internal storage
		Socket first = slow.accept();
		OutputStream out = first.getOutputStream();
		out.write("HTTP/1.1 200 OK\r\nContent-Length: 42436\r\n\r\n".getBytes());
		out.write(new byte[1000]);
		out.flush();
		// Two writes with a pause between them give the loader data to report, so the progress bar
		// can show a value above 0.
		Thread.sleep(50);
		out.write(new byte[1000]);
		out.flush();
		ProgressBar progress = (ProgressBar) item(collection, 0).getChildAt(3);
		waitFor(() -> progress.getVisibility() == View.VISIBLE && progress.getProgress() > 0);
		// Tapping a queued text toggles it: the first tap queues it behind the loading text, the
		// second takes it off, and the third queues it again.
		tapText(collection, 1);
		assertArrayEquals(new String[] {MORNING, WEATHER}, LoaderEngine.getLoaderQueue());
		tapText(collection, 1);
		assertArrayEquals("taken off", new String[] {MORNING}, LoaderEngine.getLoaderQueue());
		tapText(collection, 1);

		// Tapping the loading text asks whether to stop it. After the stop the loader moves on to
		// WEATHER, and no MORNING file is kept.
		tapText(collection, 0);
		assertEquals(collection.getString(R.string.stop_loading), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		out.write(new byte[1000]);
		out.flush();
		waitFor(() -> LoaderEngine.isLoading(WEATHER));
		assertFalse("stopped", LoaderEngine.isFileExists(app, MORNING));

		// The activities are torn down and both sockets closed so the loader thread's read ends.
		// The thread is then joined so it cannot touch the statics that restartProcess resets.
		collection.finish();
		started.pause().stop().destroy();
		Thread loader = (Thread) field(LoaderEngine.class, "loaderThread").get(null);
		slow.close();
		first.close();
		loader.join(20000);
		// The new process offers to restore the unfinished queue. Only WEATHER comes back, because
		// MORNING was stopped.
		restartProcess();
		proxyTo(server.getPort());
		main = startApp();
		assertEquals(main.getString(R.string.restore_loading), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		answer(DialogInterface.BUTTON_POSITIVE); // internal storage
		waitFor(() -> LoaderEngine.isFileExists(app, WEATHER));
		assertFalse(LoaderEngine.isFileExists(app, MORNING));
	}

	/**
	 * Removing the text being loaded lets the next queued text download. The proxy is switched
	 * back before the socket closes, so the WEATHER request reaches the local server.
	 */
	@Test
	public void theLoadingTextTakenOffLeavesTheNextInTheQueue() throws Exception {
		LoaderEngine.setWifiEmphasized(false);
		LoaderEngine.setInternalStorageAllowed(true);
		ServerSocket slow = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		proxyTo(slow.getLocalPort());
		LoaderEngine.loadFile(app, MORNING);
		LoaderEngine.loadFile(app, WEATHER);
		Socket first = slow.accept();
		LoaderEngine.removeTask(MORNING);
		proxyTo(server.getPort());
		first.close();
		slow.close();
		waitFor(() -> LoaderEngine.isFileExists(app, WEATHER));
	}

	/**
	 * The long-press dialog depends on the row. A loaded text offers one or all; the last loaded
	 * text offers only itself; a text not loaded offers the whole section, with a second
	 * confirmation.
	 */
	@Test
	public void aLongPressDeletesOneTextOrAllOfTheSection() throws Exception {
		loaded(MORNING);
		loaded(WEATHER);
		CollectionActivity collection = openCollection(startApp());
		pressText(collection, 0);
		assertEquals(collection.getString(R.string.delete_one_or_all), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(LoaderEngine.isFileExists(app, MORNING));
		assertEquals(R.drawable.toload, status(collection, 0));
		pressText(collection, 1);
		// After the first deletion WEATHER is the only loaded text, so delete_file is asked.
		assertEquals("the last one", collection.getString(R.string.delete_file), message());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(LoaderEngine.isFileExists(app, WEATHER));

		pressText(collection, 0);
		assertEquals("on a text not loaded", collection.getString(R.string.delete_from_section), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(collection.getString(R.string.confirm_delete_from_section), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> !LoaderEngine.isFileExists(app, WEATHER));

		loaded(MORNING);
		loaded(WEATHER);
		collection = openCollection(restartApp());
		pressText(collection, 1);
		// With both texts loaded, the neutral button picks the whole section and the next positive
		// answer confirms it.
		answer(DialogInterface.BUTTON_NEUTRAL);
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> !LoaderEngine.isFileExists(app, MORNING) && !LoaderEngine.isFileExists(app, WEATHER));
	}

	/**
	 * A protected text named in last_text is refused at start when there is no access. After a
	 * purchase, the same text downloads from the second section and opens.
	 */
	@Test
	public void aProtectedTextOpensOnlyWithAccess() throws Exception {
		loaded(FOX);
		app.getSharedPreferences("LanguagePracticeActivity", 0).edit().putString("last_text", FOX).commit();
		LanguagePracticeActivity main = startApp();
		assertEquals(main.getString(R.string.cannot_open), message());
		// The file is removed so that, once access is granted, the text has to be downloaded again
		// through the collection.
		LoaderEngine.deleteFile(app, FOX);
		answer(DialogInterface.BUTTON_POSITIVE);

		network(ConnectivityManager.TYPE_WIFI);
		buyAccess(main, LanguagePracticeActivity.orderNum + ".1234", "YOUR_DEVELOPER_PAYLOAD");
		CollectionActivity collection = openCollection(main);
		section(collection, 1);
		tapText(collection, 0);
		answer(DialogInterface.BUTTON_POSITIVE); // internal storage
		waitFor(() -> dialogShowing() && message().equals(main.getString(R.string.open_loaded_text)));
		answer(DialogInterface.BUTTON_POSITIVE);
		returnText(collection, main);
		assertTrue(text(main, R.id.originalView).startsWith("The little fox runs home."));
	}
}
