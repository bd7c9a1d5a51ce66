package com.welbenex.sprinter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.welbenex.rest.RestCallback;
import com.welbenex.rest.RestErrorCallback;
import com.welbenex.sprinter.libraries.SprinterActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in, or lists the account's products. Started with the extra "return", it only signs in
 * and returns RESULT_OK. A tag link opens the product's items filtered by that tag.
 */
public class main extends SprinterActivity {
	private JSONArray products;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Tag links look like com.welbenex.sprinter://sprint.ly/product/<id>/#tags=<tag>
		Uri link = getIntent().getData();
		if (link != null && link.getEncodedFragment() != null && link.getEncodedFragment().startsWith("tags=")) {
			try {
				Intent items = new Intent(this, ViewProductItems.class);
				items.putExtra("id", Long.parseLong(link.getPathSegments().get(1)));
				items.putExtra("tag", URLDecoder.decode(link.getEncodedFragment().substring(5), "UTF-8"));
				startActivity(items);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			finish();
			return;
		}

		checkPrivacyWarning();
		this.setSupportProgressBarIndeterminateVisibility(false);

		if (!isLoggedIn() || getIntent().getBooleanExtra("return", false)) {
			setContentView(R.layout.activity_login);
		} else {
			api.setCallback(new RestCallback() {
				@Override
				public void success(Object obj) {
					showProducts((JSONArray) obj);
				}
			});
			api.getProducts();
		}
	}

	public void signIn(View v) {
		final String email = ((EditText) findViewById(R.id.loginEmail)).getText().toString().trim();
		final String apiKey = ((EditText) findViewById(R.id.loginApiKey)).getText().toString().trim();

		api.authorize(email, apiKey);
		api.setCallback(new RestCallback() {
			@Override
			public void success(Object obj) {
				addAccount(email, apiKey);
				setCurrentEmail(email);
				api.setErrorCallback(null);
				if (getIntent().getBooleanExtra("return", false)) {
					setResult(RESULT_OK);
					finish();
				} else {
					showProducts((JSONArray) obj);
				}
			}
		});
		api.setErrorCallback(new RestErrorCallback() {
			@Override
			public void error(String message) {
				try {
					message = new JSONObject(message).getString("message");
				} catch (JSONException e) {
					// not an answer of the API: shown as it is
				}
				showToast(message);
			}
		});
		api.setLoadingMessage(getString(R.string.signing_in));
		api.getProducts();
	}

	public void showApiKeyExplanation(View v) {
		startActivity(new Intent(this, ApiKeyExplanation.class));
	}

	private void showProducts(JSONArray products) {
		this.products = products;
		ArrayAdapter<String> names = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for (int i = 0; i < products.length(); i++) {
			names.add(products.optJSONObject(i).optString("name"));
		}
		ListView list = new ListView(this);
		list.setAdapter(names);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject product = main.this.products.optJSONObject(position);
				Intent items = new Intent(main.this, ViewProductItems.class);
				items.putExtra("id", product.optLong("id"));
				items.putExtra("name", product.optString("name"));
				startActivity(items);
			}
		});
		setContentView(list);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.preferences:
			startActivity(new Intent(this, Preferences.class));
			return true;
		case R.id.about:
			showAbout(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
