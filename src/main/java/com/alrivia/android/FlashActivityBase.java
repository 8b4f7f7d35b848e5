/*
 * Lets the user choose flash on or off with two radio buttons and returns that choice to the
 * activity that started it. On resume, it checks the button that matches the boolean EXTRA_FLASH
 * in the launching intent. A click on either button puts the new value under EXTRA_FLASH in a
 * RESULT_OK intent and finishes. onButton and offButton must already be non-null when onCreate
 * runs, because listeners are attached there.
 */
package com.alrivia.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

public class FlashActivityBase extends Activity implements  View.OnClickListener	{
	public static final int    REQUEST_TOGGLE_FLASH = 1;
	public static final String ACTION_TOGGLE_FLASH = "com.alrivia.android.TOGGLE_FLASH";
	public static final String EXTRA_FLASH         = "com.alrivia.android.extra.FLASH";

	protected RadioButton onButton;
	protected RadioButton offButton;


	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onButton.setOnClickListener(this);
        offButton.setOnClickListener(this);
    }

	@Override
	protected void onResume() {
		super.onResume();

		Intent     intent = getIntent();
		Bundle     extras = intent.getExtras();
		// Bundle.getBoolean returns false when the key is absent, so a launch without extras or
		// without EXTRA_FLASH checks the off button.
		boolean    flash  = extras != null && extras.getBoolean(EXTRA_FLASH);

        if (flash) {
        	onButton.setChecked(true);
        } else {
        	offButton.setChecked(true);
        }
	}

	@Override
    protected void onPause() {
		super.onPause();
    }

	@Override
    protected void onDestroy() {
    	super.onDestroy();
    }

	@Override
	public void onClick(View v) {
		Intent  intent = new Intent();
    	Bundle  extras = new Bundle();

        // Views are matched by identity, so a click from any other view sets no result and leaves
        // the activity open.
        if (v == onButton) {
        	extras.putBoolean(EXTRA_FLASH, true);
        	intent.putExtras(extras);
        	setResult(RESULT_OK, intent);
        	finish();
        } else if (v == offButton) {
        	extras.putBoolean(EXTRA_FLASH, false);
        	intent.putExtras(extras);
        	setResult(RESULT_OK, intent);
        	finish();
        }
	}
}
