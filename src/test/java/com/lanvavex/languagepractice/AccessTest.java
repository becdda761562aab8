/*
 * Drives the access screen and the collection's access dialog: it fills and sends the application
 * form, checks each refusal message, and watches the requests the local server logs. Purchases go
 * through the store that store() puts in LanguagePracticeActivity.sHelper, so each test chooses
 * the billing response and the purchase. Results are read from the alert's message and from
 * CollectionActivity.isAccess(). The harness resets the app's statics before every test, so access
 * starts off in each one.
 */
package com.lanvavex.languagepractice;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.function.IntFunction;

/** The application form, the key, the licence check and the purchase. */
public class AccessTest extends AppHarness {
	/**
	 * The payload an accepted purchase carries; a purchase with "another payload" is answered with
	 * wrong_upload instead.
	 */
	static final String PAYLOAD = "YOUR_DEVELOPER_PAYLOAD";

	/** Fills the form of the access screen or dialog whose views `find` looks up. */
	static void fill(IntFunction<View> find, String name, String email) {
		((TextView) find.apply(R.id.name_field)).setText(name);
		((TextView) find.apply(R.id.email_field)).setText(email);
	}

	/**
	 * True when any request logged since this test began starts with the prefix. The log is
	 * cleared before each test, and prefix matching lets a caller give only the host and path.
	 */
	boolean received(String request) {
		return server.getReceived().stream().anyMatch(r -> r.startsWith(request));
	}

	@Test
	public void theFormGivesItsMessagesIsSentAndTheKeyIsRefused() throws Exception {
		LanguagePracticeActivity main = startApp();
		AccessActivity access = menu(main, 1, AccessActivity.class);
		click(access, R.id.access_send_button);
		assertEquals(access.getString(R.string.form_not_filled), message());
		fill(access::findViewById, "Иван", "ivan@mail");
		click(access, R.id.access_send_button);
		assertEquals(access.getString(R.string.email_not_valid), message());
		fill(access::findViewById, "Иван", "ivan@mail.example");
		network(-1);
		click(access, R.id.access_send_button);
		assertEquals(access.getString(R.string.not_connected_for_app_form), message());

		network(ConnectivityManager.TYPE_MOBILE);
		click(access, R.id.access_send_button);
		// An effectively final copy for the lambda, because access is reassigned below.
		AccessActivity sending = access;
		waitFor(() -> sending.findViewById(R.id.access_textview_1).getVisibility() == View.VISIBLE);
		assertTrue(text(access, R.id.access_textview_1).endsWith(" ivan@mail.example."));
		// The request carries the program id, the email with @ encoded as %40, the name as
		// percent-encoded bytes, and status=nonum.
		assertTrue(received("www.service.example /access_msg_71.php id=" + LanguagePracticeActivity.getProgId()
				+ "&email=ivan%40mail.example&name=%C8%E2%E0%ED&status=nonum"));

		// Opened again in the same process, the screen shows the sent state rather than the form.
		// The harness resets AccessActivity.isSent, so this state does not reach the next test.
		access = menu(main, 1, AccessActivity.class);
		assertEquals("the sent state is kept", View.GONE, access.findViewById(R.id.app_form_layout).getVisibility());
		assertTrue(text(access, R.id.access_textview_1).endsWith(" ivan@mail.example."));
		// The reopened screen asks the access service for its status. later(100) moves the main
		// looper's clock forward so delayed callbacks run, and access is still off afterwards.
		waitFor(() -> received("www.access-service.example /access_status.php"));
		later(100);
		assertFalse(CollectionActivity.isAccess());
	}

	/**
	 * In the dialog, messages go to the access_textview_3 note while the form is hidden.
	 * access_fix must be pressed to show the form again and hide the note before the fields are
	 * refilled.
	 */
	@Test
	public void theCollectionsAccessDialogShowsItsMessagesInPlace() throws Exception {
		CollectionActivity collection = openCollection(startApp());
		click(collection, R.id.accessButton);
		Dialog dialog = dialog();
		TextView note = dialog.findViewById(R.id.access_textview_3);
		dialog.findViewById(R.id.access_send_button).performClick();
		assertEquals(collection.getString(R.string.form_not_filled), note.getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.app_form_layout).getVisibility());
		dialog.findViewById(R.id.access_fix).performClick();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.app_form_layout).getVisibility());
		assertEquals(View.GONE, note.getVisibility());

		fill(dialog::findViewById, "Иван", "ivan.mail.example");
		dialog.findViewById(R.id.access_send_button).performClick();
		assertEquals(collection.getString(R.string.email_not_valid), note.getText().toString());
		dialog.findViewById(R.id.access_fix).performClick();
		fill(dialog::findViewById, "Иван", "ivan@mail.example");
		network(-1);
		dialog.findViewById(R.id.access_send_button).performClick();
		assertEquals(collection.getString(R.string.not_connected_for_app_form), note.getText().toString());
		dialog.findViewById(R.id.access_fix).performClick();

		network(ConnectivityManager.TYPE_MOBILE);
		dialog.findViewById(R.id.access_send_button).performClick();
		waitFor(() -> dialog.findViewById(R.id.access_textview_1).getVisibility() == View.VISIBLE);
		assertTrue(((TextView) dialog.findViewById(R.id.access_textview_1)).getText().toString().endsWith(" ivan@mail.example."));
		assertTrue(received("www.service.example /access_msg_71.php"));
	}

	/**
	 * With no test store installed, the purchase fails with intent_failed on the screen and in the
	 * dialog alike, and access stays off.
	 */
	@Test
	public void paymentGoesThroughTheStoreWhichAnswersUnpaid() throws Exception {
		LanguagePracticeActivity main = startApp();
		AccessActivity access = menu(main, 1, AccessActivity.class);
		click(access, R.id.payment_button);
		assertEquals(access.getString(R.string.intent_failed), message());
		answer(DialogInterface.BUTTON_POSITIVE);

		CollectionActivity collection = openCollection(main);
		click(collection, R.id.accessButton);
		dialog().findViewById(R.id.payment_button).performClick();
		idle();
		assertEquals(collection.getString(R.string.intent_failed), message());
		assertFalse(CollectionActivity.isAccess());
	}

	/**
	 * Response codes and message strings are paired by index. Each code is tried once on the
	 * access screen and once in the collection's dialog.
	 */
	@Test
	public void everyFailureAnswerGivesItsDialogOnTheScreenAndInTheCollection() throws Exception {
		int[] responses = {5, 6, -1004, -1001, -1002, -1008, -1003, -1006};
		int[] messages = {R.string.developer_error, R.string.fatal_error, R.string.intent_failed, R.string.remote_exception,
				R.string.bad_response, R.string.unknown_error, R.string.verification_failed, R.string.unknown_response};
		LanguagePracticeActivity main = startApp();
		CollectionActivity collection = openCollection(main);
		for (int i = 0; i < responses.length; i++) {
			AccessActivity access = menu(main, 1, AccessActivity.class);
			store(access, responses[i], null);
			click(access, R.id.payment_button);
			assertEquals(main.getString(messages[i]), message());
			answer(DialogInterface.BUTTON_POSITIVE);

			store(collection, responses[i], null);
			click(collection, R.id.accessButton);
			dialog().findViewById(R.id.payment_button).performClick();
			idle();
			assertEquals(main.getString(messages[i]), message());
			answer(DialogInterface.BUTTON_POSITIVE);
		}
	}

	/**
	 * Three purchases run in order. A wrong payload is refused with wrong_upload. The right
	 * payload with an order id not built from orderNum is held as detained and reported that way.
	 * Only orderNum plus .1234 grants access and is reported as successful, with that id as day.
	 */
	@Test
	public void aFinishedPurchaseIsCheckedThenGrantsAccessAndIsReported() throws Exception {
		LanguagePracticeActivity main = startApp();
		buyAccess(main, LanguagePracticeActivity.orderNum + ".1", "another payload");
		assertEquals(main.getString(R.string.wrong_upload), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		buyAccess(main, "GPA.1234-5678-9012-34567", PAYLOAD);
		assertEquals(main.getString(R.string.detained_payment), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(CollectionActivity.isAccess());
		waitFor(() -> received("www.service.example /purchase.php prod_id=english_practice&order_id=detained"));

		buyAccess(main, LanguagePracticeActivity.orderNum + ".1234", PAYLOAD);
		assertTrue(CollectionActivity.isAccess());
		waitFor(() -> received("www.service.example /purchase.php prod_id=english_practice&order_id=successful&day="
				+ LanguagePracticeActivity.orderNum + ".1234"));
		CollectionActivity collection = openCollection(main);
		CollectionTest.section(collection, 1);
		assertEquals(R.drawable.toload, CollectionTest.status(collection, 0));
	}

	/**
	 * A purchase grants access at once, with no status request. The next start asks the access
	 * service and access is taken away; the start after that shows failed_account.
	 */
	@Test
	public void theLicenceServerTakesAccessBackAndThePurchaseIsMissedAfter() throws Exception {
		LanguagePracticeActivity main = startApp();
		buyAccess(main, LanguagePracticeActivity.orderNum + ".1234", PAYLOAD);
		assertFalse(received("www.access-service.example /access_status.php"));
		main = restartApp();
		waitFor(() -> received("www.access-service.example /access_status.php"));
		waitFor(() -> !CollectionActivity.isAccess());

		main = restartApp();
		assertEquals(main.getString(R.string.failed_account), message());
	}
}
