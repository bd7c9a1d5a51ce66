package com.welbenex.sprinter;

import android.os.Bundle;
import android.webkit.WebView;

import com.welbenex.sprinter.libraries.SprinterActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the attachment passed as the JSON extra "attachment": its name as the title, the file at
 * its href below.
 */
public class ViewAttachments extends SprinterActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView web = new WebView(this);
		setContentView(web);

		try {
			JSONObject attachment = new JSONObject(getIntent().getStringExtra("attachment"));
			setTitle(attachment.getString("name"));
			web.loadUrl(attachment.getString("href"));
		} catch (JSONException e) {
			e.printStackTrace();
			showToast("Could not open the attachment");
			finish();
		}
	}
}
