package com.welbenex.sprinter;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The product's items assigned to the signed-in user. On closing, the lists go back to
 * ViewProductItems as the extra "data".
 */
public class ViewMyProductItems extends ViewProductItems {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			cursorFilter = new JSONObject().put("assigned_to", new JSONObject().put("email", getCurrentEmail()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void finish() {
		Intent result = new Intent();
		result.putExtra("data", data.toString());
		setResult(RESULT_OK, result);
		super.finish();
	}
}
