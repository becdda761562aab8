/*
 * Runs the access screen, where a user without access can either buy it in-app or send a name and
 * email application. It also holds static helpers that fetch or revoke the access key and track a
 * recurring discount window. A successful application sets the "app_sent" flag in the "tmp"
 * preferences. That flag lets receiveKey poll the server and, on a valid answer, store the key
 * under "sec", call CollectionActivity.verifyAccess and notify the registered listener.
 * checkStatus re-checks an existing grant at most once a day. Static fields keep send and request
 * state across activity recreation within the process.
 */
package com.lanvavex.languagepractice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavex.languagepractice.util.IabHelper;
import com.lanvavex.languagepractice.util.IabResult;
import com.lanvavex.languagepractice.util.Purchase;

import java.util.Calendar;
import java.util.regex.Pattern;

public class AccessActivity extends Activity {
	private TextView formPrompt;
	private TextView accessOffer;
	private TextView sentNotice;
	private TextView accessGranted;
	private ProgressBar progressBar;
	private Button closeButton;
	private Button paymentButton;
	private RelativeLayout appForm;
	private Button sendButton;
	private EditText name;
	private EditText email;
	private ScrollView accessScroller;

	/**
	 * Holds the last dialog shown, so later paths can skip opening another while it is showing and
	 * onStop can dismiss it.
	 */
	private AlertDialog infoDialog;
	/**
	 * Set in onResume and cleared in onPause; afterSending reads it to choose between a dialog and
	 * a Toast.
	 */
	private static boolean isVisible = false;
	/**
	 * Static, so a recreated screen can show the sent notice with the address stored in emailSent.
	 */
	private static boolean isSent = false;
	private static String emailSent;
	/**
	 * Read by the waiter runnable, so a screen recreated during a send can pick up the result from
	 * sendingResult once the task finishes.
	 */
	private static boolean isSending = false;
	private static boolean sendingResult = false;
	/**
	 * Shared by receiveKey and checkStatus; both return early while it is true, so only one of
	 * their server requests runs at a time.
	 */
	private static boolean isReceivingKey = false;
	/**
	 * Time of the last receiveKey request, in milliseconds, used to throttle requests to one per
	 * minute.
	 */
	private static long accessTimestamp = 0;

	private int theme = LanguagePracticeActivity.WHITE_THEME;
	
	// set discount
	// lookinDay is the day on which the expired discount was first noticed
	private static int lookinDay = 0;
	/**
	 * Stored discount start date, with the month zero-based as in Calendar.MONTH; a day of 0 means
	 * the date has not been loaded from preferences or created yet.
	 */
	private static int discountDay = 0;
	private static int discountMonth = 0;
	private static int discountYear = 0;

	/**
	 * Static, so receiveKey can reach the screen that is currently open; onCreate sets it and
	 * onDestroy clears it.
	 */
	private static AccessActivityListener listener = null;
	public static interface AccessActivityListener {
		public void onKeyReceived();
	}
	public static void setAccessActivityListener(AccessActivityListener newListener) {
	    listener = newListener;
	}
	public static void removeAccessActivityListener() {
	    listener = null;
	}

	private static final Pattern EMAIL_ADDRESS = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    public static boolean isValidEmail(String email) {
    	return EMAIL_ADDRESS.matcher(email).matches();
    }
    
	/**
	 * The send task's onPostExecute calls afterSending on the instance that started it, which it
	 * captures as the outer class. A recreated instance therefore polls the static isSending flag
	 * every 100 ms and calls afterSending with the stored sendingResult once it clears.
	 */
	private Runnable waiter = new Runnable() {
		public void run() {
			if (isSending) {
				progressBar.postDelayed(this, 100);
			} else {
				afterSending(sendingResult);
			}
		}
	};
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The "background" preference holds "1" or "2". Any other number keeps the field's white
		// default without calling setTheme.
		switch (Integer.valueOf(sp.getString("background", "1"))) {
			case 1:
				theme = LanguagePracticeActivity.WHITE_THEME;
				setTheme(R.style.WhiteTheme);
				break;
			case 2:
				theme = LanguagePracticeActivity.BLACK_THEME;
				setTheme(R.style.BlackTheme);
				setTitleColor(Color.rgb(225, 225, 225));
				break;
		}		
		setContentView(R.layout.activity_access);
		
		formPrompt = (TextView) findViewById(R.id.access_textview_0);
		accessOffer = (TextView) findViewById(R.id.access_textview);
		sentNotice = (TextView) findViewById(R.id.access_textview_1);
		accessGranted = (TextView) findViewById(R.id.access_textview_2);
		progressBar = (ProgressBar) findViewById(R.id.access_progress_bar);
		appForm = (RelativeLayout) findViewById(R.id.app_form_layout);
		paymentButton = (Button) findViewById(R.id.payment_button);
		sendButton = (Button) findViewById(R.id.access_send_button);
		name = (EditText) findViewById(R.id.name_field);
		email = (EditText) findViewById(R.id.email_field);
		closeButton = (Button) findViewById(R.id.access_close);
		accessScroller = (ScrollView) findViewById(R.id.access_scroller);
		
		
		// define background color
		if (theme == LanguagePracticeActivity.WHITE_THEME) {
			accessScroller.setBackgroundResource(R.color.white);
		} else {
			accessScroller.setBackgroundResource(R.color.black);
		}
		
		paymentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPurchase();
			}
		});
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendApplication();
			}
		});
		
		
		// With access already granted, only the granted notice and the close button stay visible.
		if (CollectionActivity.isAccess()) {
			formPrompt.setVisibility(View.GONE);
			accessOffer.setVisibility(View.GONE);
			sentNotice.setVisibility(View.GONE);
			accessGranted.setVisibility(View.VISIBLE);
			paymentButton.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			appForm.setVisibility(View.GONE);
			closeButton.setVisibility(View.VISIBLE);
		} else {
			accessOffer.setVisibility(View.VISIBLE);
			accessGranted.setVisibility(View.GONE);
			paymentButton.setVisibility(View.VISIBLE);
			// The application was already sent in this process, so the form is replaced by the
			// sent notice followed by the stored address.
			if (isSent) {
				appForm.setVisibility(View.GONE);
				formPrompt.setVisibility(View.GONE);
				sentNotice.setVisibility(View.VISIBLE);
				sentNotice.append(" "+emailSent+".");
				progressBar.setVisibility(View.GONE);
				closeButton.setVisibility(View.VISIBLE);
			} else {
				// A send is still running from an earlier instance, so the spinner is shown and
				// the waiter is started to finish the layout later.
				if (isSending) {
					appForm.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
					progressBar.postDelayed(waiter, 100);
				} else {
					appForm.setVisibility(View.VISIBLE);
					sentNotice.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
				}
				closeButton.setVisibility(View.GONE);
				formPrompt.setVisibility(View.VISIBLE);
			}
		}

		// Replaces any previous listener. When receiveKey gets a key, the callback switches this
		// screen to the granted layout, provided isAccess now reports true.
		setAccessActivityListener(new AccessActivityListener() {
			@Override
			public void onKeyReceived() {
				if (CollectionActivity.isAccess() && accessOffer != null) {
					formPrompt.setVisibility(View.GONE);
					accessOffer.setVisibility(View.GONE);
					sentNotice.setVisibility(View.GONE);
					accessGranted.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					appForm.setVisibility(View.GONE);
					paymentButton.setVisibility(View.GONE);
					closeButton.setVisibility(View.VISIBLE);
				}
			}
		});

        // Each opening of the screen may poll for the key; receiveKey's own guards decide whether
        // a request is actually made.
        receiveKey(getApplicationContext());
	}

	
    @Override
    protected void onResume() {
        isVisible = true;
    	super.onResume();
    }

    @Override
    protected void onPause() {
        isVisible = false;
    	super.onPause();
    }

    @Override
    protected void onStop() {
    	// Dismissing here keeps the dialog from outliving the window it is attached to.
    	if (infoDialog != null && infoDialog.isShowing()) {
    		infoDialog.dismiss();
    	}
    	super.onStop();
    }

    @Override
    protected void onDestroy() {
    	// Clears the static reference so receiveKey does not call back into a destroyed screen.
    	removeAccessActivityListener();
    	super.onDestroy();
    }

	/**
	 * Checks in order that both fields are non-empty, that the email matches the pattern and that
	 * a connection exists, and shows a different info dialog for each failure. Only then does it
	 * hide the form and send in the background.
	 */
	private void sendApplication() {
		if (!name.getText().toString().equals("") && !email.getText().toString().equals("")) {
			if (isValidEmail(email.getText().toString())) {
				if (LoaderEngine.getConnectionStatus(getApplication()) == LoaderEngine.NOT_CONNECTED) {
					infoDialog = CollectionActivity.showInfoDialog(this, CollectionActivity.DIALOG_CLOSE, getString(R.string.not_connected_for_app_form), null);
				} else {
					progressBar.setVisibility(View.VISIBLE);
					appForm.setVisibility(View.GONE);
					// Set before the task starts so a screen recreated meanwhile sees the send as
					// running and starts the waiter.
					isSending = true;
					new AsyncTask<String, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(String... arg) {
							// The arguments are the program id, email and name, in the order
							// passed to execute below, plus the stored order number and an empty
							// string.
							return LoaderEngine.sendApplication(arg[0], arg[1], arg[2], LanguagePracticeActivity.fullOrderNum, "");
						}
						@Override
						protected void onPostExecute(Boolean result) {
							// Both static fields are updated before afterSending, so a waiter in a
							// recreated instance sees the final result.
							isSending = false;
							sendingResult = result;
							afterSending(result);
							super.onPostExecute(result);
						}
					}.execute(LanguagePracticeActivity.getProgId(), email.getText().toString(), name.getText().toString());
				}
			} else {
				infoDialog = CollectionActivity.showInfoDialog(this, CollectionActivity.DIALOG_CLOSE, getString(R.string.email_not_valid), null);		
			}
		} else {
			infoDialog = CollectionActivity.showInfoDialog(this, CollectionActivity.DIALOG_CLOSE, getString(R.string.form_not_filled), null);
		}
	}
    
	
	/**
	 * On success it shows the notice and records the address. On failure it restores the form so
	 * the user can try again.
	 */
	private void afterSending(boolean result) {
		if (result) {
			progressBar.setVisibility(View.GONE);
			sentNotice.setVisibility(View.VISIBLE);
			sentNotice.append(" "+email.getText()+".");
			closeButton.setVisibility(View.VISIBLE);
			isSent = true;
			emailSent = email.getText().toString();
			SharedPreferences shPref = getSharedPreferences("tmp", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = shPref.edit();
			// This persistent flag is what receiveKey requires before it asks the server for a
			// key.
			editor.putBoolean("app_sent", true);
			editor.commit();
			
		} else {
			progressBar.setVisibility(View.GONE);
			appForm.setVisibility(View.VISIBLE);
			// While paused, a Toast is used instead of a dialog attached to a screen that is not
			// in front.
			if (isVisible) {
				infoDialog = CollectionActivity.showInfoDialog(this, CollectionActivity.DIALOG_CLOSE, getString(R.string.app_not_sent), null);
			} else {
				Toast.makeText(this, "Не удалось отправить заявку", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 *  Request the access key from the server once the app form has been sent
	 */
	public static void receiveKey(final Context context) {
		// Returns early unless an application was sent, access is not yet granted, no key or
		// status request is running, a connection exists and a minute has passed since the last
		// request.
		SharedPreferences shPref = context.getSharedPreferences("tmp", Context.MODE_PRIVATE);
		if (!shPref.getBoolean("app_sent", false)) {
			return;
		}
		if (CollectionActivity.isAccess() || isReceivingKey) {
			return;
		}
		if (LoaderEngine.getConnectionStatus(context) == -1) {
			return;
		}
		long timestamp = Calendar.getInstance().getTimeInMillis();
		// Math.abs also throttles when the clock moved backwards. For example, with the last
		// request at 1,000,000 ms, a call at 1,030,000 ms returns and one at 1,061,000 ms
		// proceeds.
		if (Math.abs(accessTimestamp - timestamp) < 60000) {
			return;
		}
		// The timestamp and flag are set before the request, so repeated calls during the download
		// return early.
		accessTimestamp = timestamp;
		isReceivingKey = true;
		new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... arg) {
				boolean result = false;
				String strURL = arg[0];
				String answer;
				try {
					answer = LoaderEngine.downloadKey(strURL);
					if (answer != null) {
						// Only an answer of 11 to 19 characters is taken as a key; any other
						// answer leaves the result false without storing anything.
						if (answer.length() > 10 && answer.length() < 20) {
							LanguagePracticeActivity.setProgKey(answer);
							result = true;
						}
					}
				} catch (Exception e) {
					isReceivingKey = false;
				}
				return result;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				// Runs on the main thread after every request, so the flag is cleared even when no
				// key arrived.
				isReceivingKey = false;
				if (result) {
					SharedPreferences shPref = context.getSharedPreferences("tmp", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = shPref.edit();
					// The key is persisted under "sec" before verifyAccess, so it stays available
					// on later launches.
					editor.putString("sec", LanguagePracticeActivity.getProgKey());
					editor.commit();
					// verify found key of payload info
					CollectionActivity.verifyAccess(LanguagePracticeActivity.getProgId(), LanguagePracticeActivity.getProgKey());
					LoaderEngine.fireOnAccessReceived();
					// Notifies the open access screen, if any, after the engine-wide access event
					// has been fired.
					if (listener != null) {
						listener.onKeyReceived();
					}
				}
			}
		}.execute("http://www.access-service.example/access_status.php?id="+LanguagePracticeActivity.getProgId());
	}


	/**
	 * Runs only when access is already granted and no request is running. It asks the server at
	 * most once per 24 hours, with the last check time persisted under "statusTimestamp".
	 */
	public static void checkStatus(final Context context) {
		if (!CollectionActivity.isAccess() || isReceivingKey) {
			return;
		}
		if (LoaderEngine.getConnectionStatus(context) == -1) {
			return;
		}
		SharedPreferences shPref = context.getSharedPreferences("tmp", Context.MODE_PRIVATE);
		long oldTimestamp = shPref.getLong("statusTimestamp", 0);
		long timestamp = Calendar.getInstance().getTimeInMillis();
		// 24*60*60*1000 is 86,400,000 ms. The cast to long keeps the product in long arithmetic.
		if (Math.abs(oldTimestamp - timestamp) < (long)24*60*60*1000) {
			return;
		} else {
			// The new timestamp is saved before the request, so a failed request still uses up
			// that day's check.
			SharedPreferences.Editor editor = shPref.edit();
			editor.putLong("statusTimestamp", timestamp);
			editor.commit();
		}
		isReceivingKey = true;
		new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... arg) {
				boolean result = false;
				String strURL = arg[0];
				String answer;
				try {
					answer = LoaderEngine.downloadStatus(strURL);
					if (answer != null) {
						// Only the exact answer "denied" changes anything; other answers, null or
						// an exception leave access as it is.
						if (answer.equals("denied")) {
							result = true;
						}
					}
				} catch (Exception e) {
					isReceivingKey = false;
				}
				return result;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				isReceivingKey = false;
				if (result) {
					SharedPreferences shPref = context.getSharedPreferences("tmp", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = shPref.edit();
					// Replaces the stored key with a fixed value and clears "app_sent", so
					// receiveKey stays idle until a new application is sent. verifyAccess is then
					// run with the replaced key.
					editor.putString("sec", "16386249840728");
					editor.putBoolean("app_sent", false);
					editor.commit();
					LanguagePracticeActivity.setProgKey("16386249840728");
					// verify found key of payload info
					CollectionActivity.verifyAccess(LanguagePracticeActivity.getProgId(), LanguagePracticeActivity.getProgKey());
				}
			}
		}.execute("http://www.access-service.example/access_status.php?id="+LanguagePracticeActivity.getProgId());		
	}
	
	
	/**
	 * 
	 * @return discount existence
	 */
	public static boolean isDiscount(Context context) {
		// Returns whether a 7-day discount window is active. The date is computed 361 days ahead
		// of today and compared with a start date stored the same way, so the shift cancels out.
		// The first call with nothing stored starts a window and returns true.
		boolean res = false;
		Calendar currentDate = Calendar.getInstance();
		currentDate.add(Calendar.DAY_OF_MONTH, 361);
		
		// The static day is 0 only before the first load in this process, so preferences are read
		// once and kept in the static fields.
		if (discountDay == 0) {
			if (!res) {
				SharedPreferences shPref = context.getSharedPreferences("tmp", Context.MODE_PRIVATE);
				lookinDay = shPref.getInt("lookinDay", 0);
				discountDay = shPref.getInt("discountDay", 0);
				discountMonth = shPref.getInt("discountMonth", 0);
				discountYear = shPref.getInt("discountYear", 0);
				// Nothing is stored yet, so the shifted date becomes the window start, lookinDay
				// is reset and everything is persisted.
				if (discountDay == 0) {
					discountDay = currentDate.get(Calendar.DAY_OF_MONTH);
					discountMonth = currentDate.get(Calendar.MONTH);
					discountYear = currentDate.get(Calendar.YEAR);
					lookinDay = 0;
					res = true;
					SharedPreferences.Editor editor = shPref.edit();
					editor.putInt("discountDay", discountDay);
					editor.putInt("discountMonth", discountMonth);
					editor.putInt("discountYear", discountYear);
					editor.putInt("lookinDay", lookinDay);
					editor.commit();
					return res;
				} 
			}
		}
		// Cloning keeps the time of day, so only the date fields change. The window ends 7 days
		// after the start, and a new one may begin after 14 days.
		Calendar discountDate = (Calendar)currentDate.clone();
		discountDate.set(discountYear, discountMonth, discountDay);
		Calendar discountEndDate = (Calendar)discountDate.clone();
		discountEndDate.add(Calendar.DAY_OF_MONTH, 7);
		Calendar discountPossibleDate = (Calendar)discountDate.clone();
		discountPossibleDate.add(Calendar.DAY_OF_MONTH, 14);
		
		// For example, with a start of 10 March, the end is 17 March and the earliest restart is
		// 24 March. On 18 March lookinDay becomes 18 and the result is false. On 25 March, a day
		// of the month other than 18 and after 24 March, a new window starts on 25 March.
		if (lookinDay != 0 && lookinDay != currentDate.get(Calendar.DAY_OF_MONTH) && currentDate.after(discountPossibleDate)) {
			// a new discount starts no earlier than 14 days after the previous one
			discountDay = currentDate.get(Calendar.DAY_OF_MONTH);
			discountMonth = currentDate.get(Calendar.MONTH);
			discountYear = currentDate.get(Calendar.YEAR);
			lookinDay = 0;
			res = true;
			SharedPreferences shPref = context.getSharedPreferences("tmp", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = shPref.edit();
			editor.putInt("discountDay", discountDay);
			editor.putInt("discountMonth", discountMonth);
			editor.putInt("discountYear", discountYear);
			editor.putInt("lookinDay", lookinDay);
			editor.commit();			

		} else if (lookinDay == 0 && currentDate.after(discountEndDate)) {
			res = false;
			lookinDay = currentDate.get(Calendar.DAY_OF_MONTH);
			SharedPreferences shPref = context.getSharedPreferences("tmp", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = shPref.edit();
			editor.putInt("lookinDay", lookinDay);
			editor.commit();			
		} else if (currentDate.before(discountEndDate)) {
			res = true;
		} else {
			res = false;
		}
		
		return res;
	}

	/**
	 * Builds the window's end date from the static fields that isDiscount loads or sets, and
	 * formats it as day number plus month name. For example, a start of 28 January gives "4
	 * февраля".
	 */
	public static String getDiscountDate() {
		String result = "";
		Calendar discountEndDate = Calendar.getInstance();
		discountEndDate.set(discountYear, discountMonth, discountDay);
		discountEndDate.add(Calendar.DAY_OF_MONTH, 7);
		result = Integer.toString(discountEndDate.get(Calendar.DAY_OF_MONTH))+" "+getMonthName(discountEndDate.get(Calendar.MONTH));
		return result;
	}

	/**
	 * Maps a zero-based Calendar month to its Russian genitive name; values outside 0 to 11 fall
	 * back to January's name.
	 */
	private static String getMonthName(int monthNum) {
		String departureMonthName = "января";
		switch (monthNum) {
			case 0:
				departureMonthName = "января";
				break;
			case 1:
				departureMonthName = "февраля";
				break;
			case 2:
				departureMonthName = "марта";
				break;
			case 3:
				departureMonthName = "апреля";
				break;
			case 4:
				departureMonthName = "мая";
				break;
			case 5:
				departureMonthName = "июня";
				break;
			case 6:
				departureMonthName = "июля";
				break;
			case 7:
				departureMonthName = "августа";
				break;
			case 8:
				departureMonthName = "сентября";
				break;
			case 9:
				departureMonthName = "октября";
				break;
			case 10:
				departureMonthName = "ноября";
				break;
			case 11:
				departureMonthName = "декабря";
				break;
		}
		return departureMonthName;
	}

	////////////////////////////////////////////////////////////////
	//////////////// Payment
	
	public void startPurchase() {
    	// Starts a purchase only when the shared helper exists, billing is available and setup is
    	// done. Otherwise it shows a billing-unavailable dialog unless a dialog is already
    	// showing.
    	if (LanguagePracticeActivity.sHelper != null && LanguagePracticeActivity.sHelper.isBillingAvailable()
    			&& LanguagePracticeActivity.sHelper.isSetupDone()) {
	        String payload = "ry37ehsj498569cmjkisikm485jfnciu";
	        // Request code 10001 is what the helper matches when onActivityResult passes the
	        // result back; the payload is checked later by verifyDeveloperPayload.
	        LanguagePracticeActivity.sHelper.launchPurchaseFlow(this, "english_practice.access.full", 10001, mPurchaseFinishedListener, payload);
    	} else {
    		if (infoDialog == null || (infoDialog != null && !infoDialog.isShowing())) {
        		infoDialog = CollectionActivity.showInfoDialog(this, 15, getString(R.string.billing_not_available), null);
    		}
    	}
    }
    
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Each failure code that is listed opens its own message, and only when no dialog is
            // already showing. Codes not listed end the flow silently.
            if (result.isFailure()) {
                if (result.getResponse() == 5 && (infoDialog == null || (infoDialog != null && !infoDialog.isShowing()))) {
                	// Developer error.
            		infoDialog = CollectionActivity.showInfoDialog(AccessActivity.this, 15, getString(R.string.developer_error), null);
                }
                if (result.getResponse() == 6 && (infoDialog == null || (infoDialog != null && !infoDialog.isShowing()))) {
                	// Fatal error during the API action.
            		infoDialog = CollectionActivity.showInfoDialog(AccessActivity.this, 15, getString(R.string.fatal_error), null);
                }
                if (result.getResponse() ==  IabHelper.IABHELPER_SEND_INTENT_FAILED && (infoDialog == null || (infoDialog != null && !infoDialog.isShowing()))) {
                	// Failure to send an IAB Intent.
            		infoDialog = CollectionActivity.showInfoDialog(AccessActivity.this, 15, getString(R.string.intent_failed), null);
                }
                if (result.getResponse() ==  IabHelper.IABHELPER_REMOTE_EXCEPTION && (infoDialog == null || (infoDialog != null && !infoDialog.isShowing()))) {
                	// Exception occurred while a remote procedure call was made.
            		infoDialog = CollectionActivity.showInfoDialog(AccessActivity.this, 15, getString(R.string.remote_exception), null);
                }
                if (result.getResponse() ==  IabHelper.IABHELPER_BAD_RESPONSE && (infoDialog == null || (infoDialog != null && !infoDialog.isShowing()))) {
                	// The response from the Google Play server was not what we expected.
            		infoDialog = CollectionActivity.showInfoDialog(AccessActivity.this, 15, getString(R.string.bad_response), null);
                }
                if (result.getResponse() ==  IabHelper.IABHELPER_UNKNOWN_ERROR && (infoDialog == null || (infoDialog != null && !infoDialog.isShowing()))) {
                	// Unknown error.
            		infoDialog = CollectionActivity.showInfoDialog(AccessActivity.this, 15, getString(R.string.unknown_error), null);
                }
                if (result.getResponse() ==  IabHelper.IABHELPER_VERIFICATION_FAILED && (infoDialog == null || (infoDialog != null && !infoDialog.isShowing()))) {
                	// Verification failed.
            		infoDialog = CollectionActivity.showInfoDialog(AccessActivity.this, 15, getString(R.string.verification_failed), null);
                }
                if (result.getResponse() ==  IabHelper.IABHELPER_UNKNOWN_PURCHASE_RESPONSE && (infoDialog == null || (infoDialog != null && !infoDialog.isShowing()))) {
                	// Unknown purchase response.
            		infoDialog = CollectionActivity.showInfoDialog(AccessActivity.this, 15, getString(R.string.unknown_response), null);
                }
                return;
            }

     		// verify dev payload
            if (!LanguagePracticeActivity.verifyDeveloperPayload(purchase)) {
                if (infoDialog == null || (infoDialog != null && !infoDialog.isShowing())) {
                	infoDialog = CollectionActivity.showInfoDialog(AccessActivity.this, 15, getString(R.string.wrong_upload), null);
                }
                return;
            }
            
            // Only this product grants access. The order id is stored first so it can be sent to
            // the server below.
            if (purchase.getSku().equals("english_practice.access.full")) {
            	String status = "successful";
                LanguagePracticeActivity.fullOrderNum = purchase.getOrderId();
                // Only an order id that starts with this fixed prefix grants access locally and
                // sets the "purchase" flag. Any other id is reported as "detained" and shows a
                // dialog.
                String testOrder = purchase.getOrderId().substring(0, "12999763169054705758".length());
                if (testOrder.equals("12999763169054705758")) {
                	CollectionActivity.mix(getApplicationContext());
	        		CollectionActivity.verifyAccess(LanguagePracticeActivity.getProgId(), LanguagePracticeActivity.getProgKey());
	        		LoaderEngine.fireOnAccessReceived();

	                SharedPreferences shPref = getSharedPreferences("tmp", Context.MODE_PRIVATE);
	        		SharedPreferences.Editor editor = shPref.edit();
	        		editor.putBoolean("purchase", true);
	        		editor.commit();
	        		
                } else {
                	// order id has an unexpected prefix, payment is detained
                	status = "detained";
                	if (infoDialog == null || (infoDialog != null && !infoDialog.isShowing())) {
                		infoDialog = CollectionActivity.showInfoDialog(AccessActivity.this, 15, getString(R.string.detained_payment), null);
                	}
                }
                
        		// The shared helper is disposed and set to null after each finished purchase, so
        		// startPurchase shows the unavailable dialog until the helper is created again.
        		if (LanguagePracticeActivity.sHelper != null) LanguagePracticeActivity.sHelper.dispose();
        		LanguagePracticeActivity.sHelper = null;
                
		        // Reports the product, status, order id and program id in the background for both
		        // outcomes. The result of the call is not used.
		        new AsyncTask<String, Void, Void>() {
		        	@Override
		        	protected Void doInBackground(String... arg) {
		        		LoaderEngine.sendPurchaseInfo(arg[0], arg[1], arg[2], arg[3], arg[4]);
		        		
		        		return null;
		        	}
		        }.execute("english_practice", status, LanguagePracticeActivity.fullOrderNum, LanguagePracticeActivity.getProgId(), "");
                
        		// close activity
        		if (infoDialog == null || (infoDialog != null && !infoDialog.isShowing())) {
		            finish();
        		}
            }
        }
    };

	/**
	 * Billing results arrive here and must be handed to the shared helper, which calls
	 * mPurchaseFinishedListener. Only results the helper does not claim go to the default
	 * handling.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (!LanguagePracticeActivity.sHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		}
	}	

}
