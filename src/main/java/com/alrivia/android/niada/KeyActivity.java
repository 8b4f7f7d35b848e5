package com.alrivia.android.niada;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.alrivia.android.KeyActivityBase;

public class KeyActivity extends KeyActivityBase {
	public static final String ACTION_KEY_VIN = "com.alrivia.android.niada.KEY_VIN";

    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Set the view.
		setContentView(R.layout.key);

		// Assign views.
		vinEditText = (EditText)findViewById(R.id.vin_edit_text);
		vinGoButton = (Button)findViewById(R.id.vin_go_button);
		vinCancelButton = (Button)findViewById(R.id.vin_cancel_button);

		// Add listeners to implement button presses.
		vinGoButton.setOnClickListener(this);
		vinCancelButton.setOnClickListener(this);

		// Always call parent onCreate.
        super.onCreate(savedInstanceState);
	}
}
