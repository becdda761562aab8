package com.lanvavex.languagepractice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanvavex.languagepractice.util.IabHelper;
import com.lanvavex.languagepractice.util.IabResult;
import com.lanvavex.languagepractice.util.Purchase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.ServerStandIn;

/** The host's part: the servers' stand-in, media info for the player, a fresh process per test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppHarness {
	static ServerStandIn server;
	/** The data source the player was last given: the offset of its byte range. */
	static DataSource played;
	Context app;
	ActivityController<LanguagePracticeActivity> started;

	@Before
	public void freshProcess() throws Exception {
		if (server == null) {
			server = new ServerStandIn(new File("stubs/texts"));
		}
		server.getReceived().clear();
		proxyTo(server.getPort());
		app = RuntimeEnvironment.getApplication();
		played = null;
		DataSource.setFileDescriptorTransform((fd, offset) -> String.valueOf(offset));
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played = source;
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		restartProcess();
	}

	static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** What a new process starts with: the app's static state as its classes declare it. */
	static void restartProcess() throws Exception {
		idle();
		PlayerEngine.releasePlayerEngine();
		set(PlayerEngine.class, "playerTask", null);
		set(OpenedText.class, "openedText", null);
		set(OpenedText.class, "openedFilename", null);
		set(LanguagePracticeActivity.class, "isJustOpened", true);
		set(LanguagePracticeActivity.class, "sTheme", 0);
		set(LanguagePracticeActivity.class, "isLoaderStarted", false);
		set(LanguagePracticeActivity.class, "sHelper", null);
		set(LanguagePracticeActivity.class, "progId", null);
		set(LanguagePracticeActivity.class, "progKey", null);
		set(LanguagePracticeActivity.class, "spinnerItemSelected", 0);
		set(LanguagePracticeActivity.class, "fullOrderNum", "nonum");
		set(LoaderEngine.class, "externalPath", null);
		set(LoaderEngine.class, "internalPath", null);
		set(LoaderEngine.class, "applicationContext", null);
		LoaderEngine.clearLoader();
		LoaderEngine.setWifiEmphasized(true);
		LoaderEngine.setInternalStorageAllowed(false);
		set(CollectionActivity.class, "access", false);
		set(CollectionActivity.class, "shared_warning", false);
		set(CollectionActivity.class, "sSection_selected", -1);
		set(AccessActivity.class, "isSent", false);
		set(AccessActivity.class, "accessTimestamp", 0L);
		set(AccessDialog.class, "isSent", false);
	}

	static Field field(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static void set(Class<?> owner, String name, Object value) throws Exception {
		field(owner, name).set(null, value);
	}

	/** Starts the launcher activity that the manifest names, as Android would, on its text. */
	LanguagePracticeActivity startApp() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LanguagePracticeActivity.class.getName(), launch.getComponent().getClassName());
		started = Robolectric.buildActivity(LanguagePracticeActivity.class, launch).setup();
		LanguagePracticeActivity main = started.get();
		waitFor(() -> main.isLoaded() || dialogShowing());
		return main;
	}

	/** Quits the app and starts it again in a new process. */
	LanguagePracticeActivity restartApp() throws Exception {
		started.get().finish();
		started.pause().stop().destroy();
		restartProcess();
		return startApp();
	}

	/** Starts the activity that the given one asked for, which must be of the given class. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		return nextScreen(from, type).get();
	}

	static <T extends Activity> ActivityController<T> nextScreen(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The main screen's collection button, and the collection it opens for a text. */
	static CollectionActivity openCollection(LanguagePracticeActivity main) {
		click(main, R.id.collection_btn);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(CollectionActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
	}

	/** The text the collection returned, opened by the main screen. */
	static void returnText(CollectionActivity collection, LanguagePracticeActivity main) throws InterruptedException {
		assertTrue(collection.isFinishing());
		shadowOf(main).receiveResult(new Intent(main, CollectionActivity.class), shadowOf(collection).getResultCode(),
				shadowOf(collection).getResultIntent());
		waitFor(() -> main.isLoaded() || dialogShowing());
	}

	/** The main screen's menu: 1 access, 2 settings, 3 help. */
	static <T extends Activity> T menu(LanguagePracticeActivity main, int position, Class<T> type) {
		return menuScreen(main, position, type).get();
	}

	static <T extends Activity> ActivityController<T> menuScreen(LanguagePracticeActivity main, int position, Class<T> type) {
		((android.widget.Spinner) main.findViewById(R.id.sections_spinner)).setSelection(0);
		((android.widget.Spinner) main.findViewById(R.id.sections_spinner)).setSelection(position);
		idle();
		return nextScreen(main, type);
	}

	/** Buys access on the access screen from the tests' own store. */
	static void buyAccess(LanguagePracticeActivity main, String orderId, String payload) {
		AccessActivity access = menu(main, 1, AccessActivity.class);
		store(access, 0, new Purchase(LanguagePracticeActivity.SKU_ACCESS, orderId, payload));
		click(access, R.id.payment_button);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/** Runs the main thread until the condition holds, while background work goes on. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static boolean dialogShowing() {
		return dialog() != null && dialog().isShowing();
	}

	static String message() {
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	/** Presses a button of the dialog that shows now. */
	static void answer(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	static String text(Activity activity, int id) {
		return String.valueOf(((android.widget.TextView) activity.findViewById(id)).getText());
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	void network(int type) {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * A gesture of `fingers` fingers side by side, each moving by (dx, dy), on the view: a tap
	 * where both are 0.
	 */
	static void gesture(View view, float x, float y, int fingers, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 1, x, y, 40));
		for (int n = 2; n <= fingers; n++) {
			view.dispatchTouchEvent(event(t, pointer(MotionEvent.ACTION_POINTER_DOWN, n), n, x, y, 40));
		}
		if (dx != 0 || dy != 0) view.dispatchTouchEvent(event(t, MotionEvent.ACTION_MOVE, fingers, x + dx, y + dy, 40));
		for (int n = fingers; n >= 2; n--) {
			view.dispatchTouchEvent(event(t, pointer(MotionEvent.ACTION_POINTER_UP, n), n, x + dx, y + dy, 40));
		}
		view.dispatchTouchEvent(event(t, MotionEvent.ACTION_UP, 1, x + dx, y + dy, 40));
	}

	static int pointer(int action, int fingers) {
		return action | ((fingers - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	}

	/** Fingers in a row from (x, y), `spread` apart. */
	static MotionEvent event(long time, int action, int pointers, float x, float y, float spread) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x + spread * i;
			coords[i].y = y;
		}
		return MotionEvent.obtain(time, time, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * The tests' own store: it answers a purchase with the given response and purchase. Only tests
	 * set billing to paid; the stand-in itself always answers unpaid.
	 */
	static void store(Context context, int response, Purchase purchase) {
		IabHelper store = new IabHelper(context, "") {
			@Override
			public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
					OnIabPurchaseFinishedListener listener, String developerPayload) {
				listener.onIabPurchaseFinished(new IabResult(response), purchase);
			}
		};
		store.startSetup(result -> { });
		LanguagePracticeActivity.sHelper = store;
	}
}
