package com.welbenex.sprinter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import com.welbenex.sprinter.libraries.SprinterActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored accounts, the current one marked. Tapping one makes it current and returns
 * RESULT_OK; a long press removes it.
 */
public class Preferences extends SprinterActivity {
	private static final int ADD_ACCOUNT = 1;
	private final ArrayList<String> emails = new ArrayList<String>();
	private ArrayAdapter<String> accounts;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferences);
		this.setSupportProgressBarIndeterminateVisibility(false);

		accounts = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.preferencesAccounts);
		list.setAdapter(accounts);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setCurrentEmail(emails.get(position));
				setResult(RESULT_OK);
				finish();
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(Preferences.this)
						.setTitle(emails.get(position))
						.setMessage(R.string.remove_account)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								removeAccount(emails.get(position));
								showAccounts();
							}
						})
						.setNegativeButton(R.string.no, null)
						.show();
				return true;
			}
		});
		showAccounts();

		Switch analytics = (Switch) findViewById(R.id.preferencesAnalytics);
		analytics.setChecked(allowDataCollection(this));
		analytics.setEnabled(analytics.isChecked());
		analytics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				disableAnalytics(Preferences.this);
				button.setEnabled(false);
			}
		});
	}

	private void showAccounts() {
		emails.clear();
		accounts.clear();
		String current = getCurrentEmail();
		try {
			String stored = getSharedPreferences(SprinterActivity.ACCOUNTS, 0).getString("accounts", "{}");
			Iterator<String> keys = new JSONObject(stored).keys();
			while (keys.hasNext()) {
				String email = keys.next();
				emails.add(email);
				accounts.add(email.equalsIgnoreCase(current) ? email + " ✓" : email);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addAccount(View v) {
		Intent signIn = new Intent(this, main.class);
		signIn.putExtra("return", true);
		startActivityForResult(signIn, ADD_ACCOUNT);
	}

	public void logout(View v) {
		logout(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		showAccounts();
	}
}
