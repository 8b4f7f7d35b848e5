/*
 * Lets the user type a VIN. Go returns the typed text under Intent.EXTRA_TEXT in a RESULT_OK intent
 * and finishes; Cancel finishes with no result. Subclasses assign the views and register this
 * activity as the buttons' listener.
 */
package com.alrivia.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class KeyActivityBase extends Activity implements View.OnClickListener {
	protected EditText vinEditText;
	protected Button   vinGoButton;
	protected Button   vinCancelButton;

	@Override
	public void onClick(View v) {
		if (v == vinGoButton) {
			Intent intent = new Intent();
			intent.putExtra(Intent.EXTRA_TEXT, vinEditText.getText().toString());
			setResult(RESULT_OK, intent);
			finish();
		} else if (v == vinCancelButton) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
