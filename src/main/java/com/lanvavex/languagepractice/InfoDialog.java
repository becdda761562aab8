/*
 * An AlertDialog subclass that adds nothing; both constructors pass straight to the superclass.
 */
package com.lanvavex.languagepractice;

import android.app.AlertDialog;
import android.content.Context;

public class InfoDialog extends AlertDialog {

	public InfoDialog(Context context, int theme) {
		super(context, theme);
	}

	protected InfoDialog(Context context) {
		super(context);
	}

}
