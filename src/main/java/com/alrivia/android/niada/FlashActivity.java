package com.alrivia.android.niada;

import android.os.Bundle;
import android.widget.RadioButton;

import com.alrivia.android.FlashActivityBase;

public class FlashActivity extends FlashActivityBase {
	public static final String ACTION_TOGGLE_FLASH = "com.alrivia.android.niada.TOGGLE_FLASH";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Set the view.
		setContentView(R.layout.flash);

		// Assign views.
		onButton = (RadioButton)findViewById(R.id.flash_button_on);
		offButton = (RadioButton)findViewById(R.id.flash_button_off);
		
		// Always call parent onCreate.
        super.onCreate(savedInstanceState);
	}
}
