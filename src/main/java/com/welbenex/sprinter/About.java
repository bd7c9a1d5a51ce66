/*
 * Shows the about screen: a tapped handle button opens that Twitter profile in a browser, and
 * feedback is handed to the shared activity helper.
 */
package com.welbenex.sprinter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.welbenex.sprinter.libraries.SprinterActivity;

/**
 * Shows the about view
 */
public class About extends SprinterActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_about);

        this.setSupportProgressBarIndeterminateVisibility(false);
	}

	public void openTwitter(View v) {
		Button b = ((Button) v);

		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/" + b.getText().toString().substring(1)));
		startActivity(browserIntent);
	}

    public void feedback(View v) {
        SprinterActivity.showFeedback(this);
    }
}
