package com.welbenex.sprinter;

import android.os.Bundle;

import com.welbenex.sprinter.libraries.SprinterActivity;

/**
 * Explains how to find the API key out
 */
public class ApiKeyExplanation extends SprinterActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This screen only shows static text and starts nothing that loads, so the progress
		// indicator is hidden.
		super.onCreate(savedInstanceState);

		// Set the layout
		setContentView(R.layout.activity_api_key_explanation);

        // Disable the progress bar
        this.setSupportProgressBarIndeterminateVisibility(false);
	}
}
