/*
 * A dialog through which the user either chooses to pay or submits a name and email application,
 * and which shows a granted state once CollectionActivity.isAccess() is true. inflate(context)
 * must run before initiate(). inflate stores the context and shows the dialog, and initiate then
 * finds the views, applies a theme, wires the buttons and picks one of four display states. The
 * send state lives in static fields, so it outlives the instance. A dialog reopened while a send
 * is running polls that state every 100 ms through waiter, and afterSending applies the result
 * whichever instance is showing.
 */
package com.lanvavex.languagepractice;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class AccessDialog extends AlertDialog {
	
	/**
	 * Set true by inflate and cleared only through setVisibility. afterSending reads it to choose
	 * between updating the views and showing a toast.
	 */
	private static boolean visible = false;
	/**
	 * Set by the payment button just before dismissing. Callers read it through isBuy and clear it
	 * with resetBuy.
	 */
	private static boolean buy = false;
	/**
	 * These send flags are static, so the next dialog instance's initiate can restore the sent or
	 * sending state.
	 */
	private static boolean isSent = false;
	private static boolean isSending = false;
	private static boolean sendingResult = false;
	/**
	 * The address of the last submission, appended to sentNotice when a dialog opens after a
	 * successful send.
	 */
	private static String emailSent;
	private TextView formPrompt, accessOffer, sentNotice, accessGranted, formError, emailLabel, nameLabel;
	private RelativeLayout appForm;
	private EditText name, email;
	private Button paymentButton, sendButton, closeButton, fixButton;
	private ProgressBar progressBar;
	/**
	 * Stays 0 when the protected constructor is used. Any value other than THEME_HOLO_LIGHT gets
	 * the dark colours in initiate.
	 */
	private int theme = 0;
	/**
	 * Null until inflate runs. The theme methods, connectivity check, preferences and toast all
	 * depend on it.
	 */
	private Context context;
	
	
	public AccessDialog(Context context, int theme) {
		super(context, theme);
		this.theme = theme;
	}

	protected AccessDialog(Context context) {
		super(context);
	}

	public static boolean isBuy() {
		return buy;
	}

	public static void resetBuy() {
		AccessDialog.buy = false;
	}

	public static boolean isVisible() {
		return visible;
	}

	/**
	 * Hiding also removes the AccessActivity listener, so a later key callback no longer touches
	 * this dialog's views.
	 */
	public static void setVisibility(boolean vis) {
		AccessDialog.visible = vis;
		if (!visible) {
			AccessActivity.removeAccessActivityListener();
		}
	}

	/**
	 * The layout is inflated without a parent and given 20 px spacing on the left, top and right.
	 * show() must come before initiate, because findViewById on a dialog finds views only after
	 * its content has been built.
	 */
	@SuppressLint("InflateParams")
	public void inflate(Context context){
		this.context=context;
		this.setTitle("Доступ");
		LayoutInflater inflater = (LayoutInflater)context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View accessLayout = inflater.inflate(R.layout.activity_access, null);
    	this.setView(accessLayout,20,20,20,0);
    	this.show();
    	visible = true;
	}
	
	/**
	 * Both theme methods read context, so this depends on inflate having run first.
	 */
	public void initiate(){
		formPrompt = (TextView) findViewById(R.id.access_textview_0);
		accessOffer = (TextView) findViewById(R.id.access_textview);
		sentNotice = (TextView) findViewById(R.id.access_textview_1);
		accessGranted = (TextView) findViewById(R.id.access_textview_2);
		formError = (TextView) findViewById(R.id.access_textview_3);
    	emailLabel = (TextView) findViewById(R.id.email_label);
    	nameLabel = (TextView) findViewById(R.id.name_label);
    	progressBar = (ProgressBar) findViewById(R.id.access_progress_bar);
    	appForm = (RelativeLayout) findViewById(R.id.app_form_layout);
    	name = (EditText) findViewById(R.id.name_field);
    	email = (EditText) findViewById(R.id.email_field);
    	paymentButton = (Button) findViewById(R.id.payment_button);
    	sendButton = (Button) findViewById(R.id.access_send_button);
    	closeButton = (Button) findViewById(R.id.access_close);
    	fixButton = (Button) findViewById(R.id.access_fix);
    	if (theme == AlertDialog.THEME_HOLO_LIGHT) {setLightTheme();} else {setDarkTheme();}
    	
    	paymentButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AccessDialog.buy = true;
				AccessDialog.this.dismiss();
			}
    		
    	});
    	
    	sendButton.setOnClickListener(new View.OnClickListener(){

    		@Override
			public void onClick(View v) {
				sendApplication();
			}
    		
    	});
    	
    	closeButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				AccessDialog.this.dismiss();
			}
    		
    	});
    	
    	// Returns from the error view to the form, leaving the typed name and email in place.
    	fixButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				formError.setVisibility(View.GONE);
				fixButton.setVisibility(View.GONE);
				appForm.setVisibility(View.VISIBLE);
			}
    		
    	});
    	
    	// The states are checked in order: granted, then sent, then sending, then the blank form.
    	// The payment button stays visible in every state except granted.
    	if (CollectionActivity.isAccess()) {
    		formPrompt.setVisibility(View.GONE);
			accessOffer.setVisibility(View.GONE);
			sentNotice.setVisibility(View.GONE);
			accessGranted.setVisibility(View.VISIBLE);
			formError.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			appForm.setVisibility(View.GONE);
			paymentButton.setVisibility(View.GONE);
			closeButton.setVisibility(View.VISIBLE);
			fixButton.setVisibility(View.GONE);
		} else {
			accessOffer.setVisibility(View.VISIBLE);
			accessGranted.setVisibility(View.GONE);
			formError.setVisibility(View.GONE);
			fixButton.setVisibility(View.GONE);
			paymentButton.setVisibility(View.VISIBLE);
			
			if (isSent) {
				appForm.setVisibility(View.GONE);
				formPrompt.setVisibility(View.GONE);
				sentNotice.setVisibility(View.VISIBLE);
				// Uses the static emailSent, because this instance's email field is empty after
				// reopening.
				sentNotice.append(" " + emailSent + ".");
				progressBar.setVisibility(View.GONE);
				closeButton.setVisibility(View.VISIBLE);
			} else {
				// A previous instance started a send that has not finished yet, so the progress
				// bar shows and waiter polls until the result arrives.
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
    	
    	AccessActivity.setAccessActivityListener(new AccessActivity.AccessActivityListener(){

			@Override
			public void onKeyReceived() {
				if (CollectionActivity.isAccess()) {
					if (accessOffer != null) {
			    		formPrompt.setVisibility(View.GONE);
						accessOffer.setVisibility(View.GONE);
						sentNotice.setVisibility(View.GONE);
						accessGranted.setVisibility(View.VISIBLE);
						formError.setVisibility(View.GONE);
						progressBar.setVisibility(View.GONE);
						appForm.setVisibility(View.GONE);
						paymentButton.setVisibility(View.GONE);
						closeButton.setVisibility(View.VISIBLE);
						fixButton.setVisibility(View.GONE);
			    	}
				}
			}
    		
    	});
	}
	
	/**
	 * Grey text with the light drawables. paymentButton gets 10 px horizontal padding after its
	 * background is set.
	 */
	private void setLightTheme(){
		formPrompt.setTextColor(context.getResources().getColor(R.color.grey));
    	accessOffer.setTextColor(context.getResources().getColor(R.color.grey));
    	sentNotice.setTextColor(context.getResources().getColor(R.color.grey));
    	accessGranted.setTextColor(context.getResources().getColor(R.color.grey));
    	formError.setTextColor(context.getResources().getColor(R.color.grey));
    	emailLabel.setTextColor(context.getResources().getColor(R.color.grey));
    	nameLabel.setTextColor(context.getResources().getColor(R.color.grey));
    	paymentButton.setTextColor(context.getResources().getColor(R.color.grey));
    	sendButton.setTextColor(context.getResources().getColor(R.color.grey));
    	closeButton.setTextColor(context.getResources().getColor(R.color.grey));
    	fixButton.setTextColor(context.getResources().getColor(R.color.grey));
    	paymentButton.setBackgroundResource(R.drawable.btn_small);
    	paymentButton.setPadding(10, 0, 10, 0);
    	sendButton.setBackgroundResource(R.drawable.btn_normal);
    	closeButton.setBackgroundResource(R.drawable.btn_normal);
    	fixButton.setBackgroundResource(R.drawable.btn_normal);
    	name.setTextColor(context.getResources().getColor(R.color.grey));
    	email.setTextColor(context.getResources().getColor(R.color.grey));
    	name.setBackgroundResource(R.drawable.edit_text);
    	email.setBackgroundResource(R.drawable.edit_text);
	}

	/**
	 * The mirror of setLightTheme, using light_grey text and the dark drawables.
	 */
	private void setDarkTheme(){
		formPrompt.setTextColor(context.getResources().getColor(R.color.light_grey));
    	accessOffer.setTextColor(context.getResources().getColor(R.color.light_grey));
    	sentNotice.setTextColor(context.getResources().getColor(R.color.light_grey));
    	accessGranted.setTextColor(context.getResources().getColor(R.color.light_grey));
    	formError.setTextColor(context.getResources().getColor(R.color.light_grey));
    	emailLabel.setTextColor(context.getResources().getColor(R.color.light_grey));
    	nameLabel.setTextColor(context.getResources().getColor(R.color.light_grey));
    	paymentButton.setTextColor(context.getResources().getColor(R.color.light_grey));
    	sendButton.setTextColor(context.getResources().getColor(R.color.light_grey));
    	closeButton.setTextColor(context.getResources().getColor(R.color.light_grey));
    	fixButton.setTextColor(context.getResources().getColor(R.color.light_grey));
    	paymentButton.setBackgroundResource(R.drawable.btn_small_dark);
    	paymentButton.setPadding(10, 0, 10, 0);
    	sendButton.setBackgroundResource(R.drawable.btn_normal_dark);
    	closeButton.setBackgroundResource(R.drawable.btn_normal_dark);
    	fixButton.setBackgroundResource(R.drawable.btn_normal_dark);
    	name.setTextColor(context.getResources().getColor(R.color.light_grey));
    	email.setTextColor(context.getResources().getColor(R.color.light_grey));
    	name.setBackgroundResource(R.drawable.edit_text_dark);
    	email.setBackgroundResource(R.drawable.edit_text_dark);
	}
		
	/**
	 * Checks run in order: both fields non-empty, a valid email per AccessActivity.isValidEmail, a
	 * network connection, then a background submission. For example, name "Ann" with email "x"
	 * stops at the second check and shows email_not_valid. The two field errors also hide the
	 * prompt, offer and payment button, but the connectivity error leaves them as they are.
	 */
	private void sendApplication(){
		if (name.getText().toString().equals("") || email.getText().toString().equals("")) {
			formPrompt.setVisibility(View.GONE);
			accessOffer.setVisibility(View.GONE);
			sentNotice.setVisibility(View.GONE);
			paymentButton.setVisibility(View.GONE);
			appForm.setVisibility(View.GONE);
			formError.setText(R.string.form_not_filled);
			formError.setVisibility(View.VISIBLE);
			fixButton.setVisibility(View.VISIBLE);
		} else if (!AccessActivity.isValidEmail(email.getText().toString())) {
			formPrompt.setVisibility(View.GONE);
			accessOffer.setVisibility(View.GONE);
			sentNotice.setVisibility(View.GONE);
			paymentButton.setVisibility(View.GONE);
			appForm.setVisibility(View.GONE);
			formError.setText(R.string.email_not_valid);
			formError.setVisibility(View.VISIBLE);
			fixButton.setVisibility(View.VISIBLE);
		} else {
			if (LoaderEngine.getConnectionStatus(context) == LoaderEngine.NOT_CONNECTED) {
				appForm.setVisibility(View.GONE);
				formError.setText(R.string.not_connected_for_app_form);
				formError.setVisibility(View.VISIBLE);
				fixButton.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.VISIBLE);
				appForm.setVisibility(View.GONE);
				// Set before the task starts, so a dialog opened during the send restores the
				// progress state.
				isSending = true;
				AccessDialog.emailSent = email.getText().toString();
				new AsyncTask<String, Void, Boolean>(){
					
					@Override
					protected Boolean doInBackground(String... arg0) {
						// The arguments arrive as program id, email and name, in the order passed
						// to execute. LoaderEngine receives them along with fullOrderNum and an
						// empty string.
						return (LoaderEngine.sendApplication(arg0[0], arg0[1], arg0[2], LanguagePracticeActivity.fullOrderNum, ""));
					}

					@Override
		        	protected void onPostExecute(Boolean result){
						// onPostExecute runs on the main thread. The result is stored statically
						// first, so waiter in a reopened dialog can pick it up.
						AccessDialog.isSending = false;
						AccessDialog.sendingResult = result;
						afterSending(result);
		        		super.onPostExecute(result);
		        	}
				}.execute(LanguagePracticeActivity.getProgId(), email.getText().toString(), name.getText().toString());
			}
		}
	}
	
	/**
	 * Re-posts itself every 100 ms while isSending is true. For example, a send that ends 250 ms
	 * after reopening is seen at the third check, which then calls afterSending with
	 * sendingResult.
	 */
	private Runnable waiter = new Runnable(){
		@Override
		public void run(){
			if (AccessDialog.isSending) {
				progressBar.postDelayed(this, 100);
			} else {
				afterSending(AccessDialog.sendingResult);
			}
		}
	};
	
	/**
	 * On success, the views update only if the dialog is visible, but isSent and the app_sent
	 * preference in the private "tmp" file are set in every case. On failure, a visible dialog
	 * shows the form again and gets app_not_sent as formError's text; otherwise a long toast
	 * appears.
	 */
	private void afterSending(boolean result){
		if (result) {
			if (AccessDialog.visible) {
				progressBar.setVisibility(View.GONE);
	    		sentNotice.setVisibility(View.VISIBLE);
	    		// Appends the current email field text, which matches emailSent when this instance
	    		// made the send.
	    		sentNotice.append(" " + email.getText() + ".");
	    		closeButton.setVisibility(View.VISIBLE);
			}
    		AccessDialog.isSent = true;
    		// commit writes synchronously. The value persists after the static isSent is lost.
    		SharedPreferences shPref = context.getSharedPreferences("tmp", Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = shPref.edit();
    		editor.putBoolean("app_sent", true);
    		editor.commit();
		} else {
			if (AccessDialog.visible) {
				progressBar.setVisibility(View.GONE);
				appForm.setVisibility(View.VISIBLE);
				formError.setText(R.string.app_not_sent);
			} else {
				Toast.makeText(context, "Не удалось отправить заявку", Toast.LENGTH_LONG).show();
			}
		}
	}
}
