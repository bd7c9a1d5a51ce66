/*
 * Base activity for the app's screens. onCreate sets up the action bar with an Up button, an API
 * helper and an analytics client, and the static helpers below keep account, privacy and tip state
 * in SharedPreferences. Accounts live in the ACCOUNTS preference file as a currentEmail string
 * plus an accounts JSON object that maps each email to its API key, and isLoggedIn needs both.
 * Analytics events go out only while the privacy preference allows them. Many helpers come as a
 * static Context form plus an instance wrapper, so code outside an activity, such as the API
 * class, can share them.
 */
package com.welbenex.sprinter.libraries;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.welbenex.rest.RestCache;
import com.welbenex.sprinter.About;
import com.welbenex.sprinter.R;
import com.welbenex.sprinter.main;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import io.doorbell.android.Doorbell;

import java.util.HashMap;

import javax.security.auth.x500.X500Principal;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SprinterActivity extends ActionBarActivity {
    /**
     * Name of the SharedPreferences file that holds currentEmail and the accounts JSON; every
     * account helper below reads or writes it.
     */
    public static String ACCOUNTS = "settings";
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
    protected MixpanelAPI mMPMetrics;
    /**
     * Created in onCreate. It authorizes itself when an account is already stored, and onPause
     * uses it to hide its progress dialog.
     */
    protected SprinterApi api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enable ActionBar Indeterminate Progress Indicator
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // The progress window feature is requested before this call because window features must
        // be set before a content view is attached, which subclasses do after super.onCreate.
        super.onCreate(savedInstanceState);

        // Required for all SprinterActivities
        setupActionBar(getSupportActionBar(), true);

        // A convenience object that helps with making API calls
        this.api = new SprinterApi(this);

        // Initialize mixpanel
        this.mMPMetrics = getMixPanelObject(this);
    }

    /**
     * Static so other activities can apply the same setup, and the null check covers themes
     * without an action bar. With homeEnabled true, the Up button it shows is handled by
     * onOptionsItemSelected, which finishes the activity.
     */
    public static void setupActionBar(ActionBar actionbar, boolean homeEnabled){
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(homeEnabled);
            actionbar.setHomeButtonEnabled(homeEnabled);
        }
    }

    /**
     * Builds a short display name from the first name plus the last initial: first_name "Ana" and
     * last_name "Lopez" give "Ana L.", and an empty first name gives " L.", trimmed to "L.". Both
     * keys must exist, since getString throws JSONException for a missing one.
     */
    protected String getNameFromPerson(JSONObject person) throws JSONException {
        String name = person.getString("first_name");
        // Append the first letter of the last name
        if (person.getString("last_name").length()>0) {
            name += " " + person.getString("last_name").substring(0,1) + ".";
        }
        return name.trim();
    }

    @Override
    protected void onDestroy() {
        // Flushes queued analytics events after the activity is torn down so they are sent.
        super.onDestroy();
        // Clear any queued events
        this.mMPMetrics.flush();
    }

    /**
     * Wipes every stored account, the current email and the REST cache, then starts the main
     * screen and finishes the calling activity.
     */
    public static void logout(Activity activity) {
        // Delete stored account details
        removeAllAccounts(activity);

        // Go back to main
        Intent mainIntent = new Intent(activity, main.class);
        activity.startActivity(mainIntent);
        activity.finish();
    }

    @Override
    public void onPause() {
        // Hides any progress dialog the API helper is showing before the activity pauses.
        api.removeProgressDialog();

        super.onPause();
    }

    /**
     * Takes a View so layouts can bind it through android:onClick; it only finishes the activity.
     */
    public void cancel(View v) {
        finish();
    }

    /**
     * Maps an item type to its display string resource id and returns null for any type other than
     * the four listed. The map is rebuilt on each call.
     */
    public static Integer getTypeString(String type) {
        HashMap<String,Integer> map = new HashMap<String,Integer>();
        map.put("story", R.string.story);
        map.put("task", R.string.task);
        map.put("defect", R.string.defect);
        map.put("test", R.string.test);
        return map.get(type);
    }

    //region Tracking
    public static void track(Context c, String eventName, JSONObject properties) {
        // Checked on every call, so disabling analytics takes effect from the next event.
        // getMixPanelObject also registers the version super properties again each time.
        if (SprinterActivity.allowDataCollection(c)) {
            MixpanelAPI mMPMetrics = SprinterActivity.getMixPanelObject(c);
            mMPMetrics.track(eventName, properties);
        }
    }

    /**
     * Uses the client created in onCreate, so it must not run before onCreate.
     */
    protected void track(String eventName, JSONObject properties) {
        if (SprinterActivity.allowDataCollection(this)) {
            mMPMetrics.track(eventName, properties);
        }
    }

    protected static boolean allowDataCollection(Context c) {
        SharedPreferences allow = c.getSharedPreferences("privacy", 0);
        // Defaults to true, so collection is on until disableAnalytics stores false; no method
        // here sets it back to true.
        return allow.getBoolean("analytics", true);
    }

    protected static void disableAnalytics(Context c) {
        SharedPreferences allow = c.getSharedPreferences("privacy", 0);
        allow.edit().putBoolean("analytics", false).commit();
    }

    protected static MixpanelAPI getMixPanelObject(Context c) {
        MixpanelAPI mp;
        // isDebuggable always returns false, so the release token is the one used.
        if (isDebuggable(c)) {
            mp = MixpanelAPI.getInstance(c, "YOUR_MIXPANEL_DEBUG_TOKEN");
        } else {
            mp = MixpanelAPI.getInstance(c, "YOUR_MIXPANEL_TOKEN");
        }

        // Grab app name and version number and amend to mixpanel event
        try {
            // The version code and name become super properties attached to every later event from
            // this instance. If either step fails, the stack trace is printed and the instance is
            // returned without them.
            PackageInfo pinfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            JSONObject superProperties = new JSONObject();
            superProperties.put("appVersionCode", pinfo.versionCode);
            superProperties.put("appVersionName", pinfo.versionName);
            mp.registerSuperProperties(superProperties);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) { //Catch block for PackageManager
            e.printStackTrace();
        }
        return mp;
    }
    //endregion

    // Opening the context menu on a registered TextView copies its contents to the clipboard
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The copy item reuses the view's id as its item id. The text goes onto the clipboard as
        // soon as the menu is built, not when the item is picked.
        if (v instanceof TextView) {
            menu.add(0, v.getId(), 0, R.string.copy);
            menu.setHeaderTitle(R.string.options);
            TextView yourTextView = (TextView) v;
            // This little bit of code ensures that you can provide a hidden value in here (like an email address in the UI, but actual username in tag)
            Object tag = yourTextView.getTag();
            String text;
            if (tag == null) {
                text = yourTextView.getText().toString();
            } else {
                // A non-null tag takes precedence over the shown text and must be a String, or the
                // cast throws.
                text = (String)tag;
            }
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        }
    }

    //region Show Dialog
    public static void showAbout(Context c) {
        Intent intent = new Intent(c, About.class);
        c.startActivity(intent);
    }

    public static void showFeedback(Activity activity) {
        JSONObject p = new JSONObject();
        try {
            // If building the properties fails they are sent as null, so the event is still
            // tracked.
            p.put("loggedIn", SprinterActivity.isLoggedIn(activity));
        } catch (JSONException e) {
            p = null;
        }
        SprinterActivity.track(activity, "openedFeedback", p);

        String email = getCurrentEmail(activity);
        // Falls back to an empty string when nobody is logged in, so the feedback form gets a
        // non-null email.
        if(email == null) {
            email = "";
        }
        new Doorbell(activity, 12, "YOUR_DOORBELL_API_KEY").setEmail(email).show();
    }
    //endregion

    //region Debug
    protected boolean isDebuggable() {
        return isDebuggable(this);
    }

    public static boolean isDebuggable(Context c) {
        // Always false, so every branch keyed on it takes its non-debug path.
        return false;
    }
    //endregion

    //region ActionBar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Pairs with setupActionBar enabling the Up button: Up closes this activity.
        case android.R.id.home:
            // The Up button closes this activity
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    //endregion

    //region Warnings and Tips

    protected void checkPrivacyWarning() {
        final SharedPreferences warning = getSharedPreferences("tips", 0);
        // Shown until the user accepts; the flag lives in the tips file under the key accepted.
        Boolean privacyShown = warning.getBoolean("accepted", false);
        if(!privacyShown) {
            SpannableString textWithLinks = new SpannableString(getString(R.string.privacy_warning));
            Linkify.addLinks(textWithLinks, Linkify.ALL);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warning);
            builder.setMessage(textWithLinks);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SprinterActivity.this.acceptPrivacyWarning();
                }
            });
            // Declining, or cancelling the dialog for example with Back, finishes the activity
            // without storing anything, so the warning appears again next time.
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SprinterActivity.this.finish();
                }
            });
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    SprinterActivity.this.finish();
                }
            });
            AlertDialog d = builder.create();
            d.setIcon(android.R.drawable.ic_dialog_alert);
            d.show();
            // The message TextView exists only after show(), so link clicking and the white text
            // colour are applied after the dialog is displayed.
            TextView tv = (TextView) d.findViewById(android.R.id.message);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setTextColor(getResources().getColor(android.R.color.white));
        }
    }

    protected void acceptPrivacyWarning() {
        SharedPreferences warning = getSharedPreferences("tips", 0);
        SharedPreferences.Editor editor = warning.edit();
        editor.putBoolean("accepted", true);
        editor.commit();
    }

    public static void showTip(Context c, String tipName) {
        SharedPreferences tipShown = c.getSharedPreferences("tips", 0);
        // Each tip name is a key in the same tips file as the privacy flag, so a tip must not be
        // named accepted.
        Boolean tipDisplayed = tipShown.getBoolean(tipName, false);
        if(!tipDisplayed) {
            // Record on disk that we have seen this tip
            SharedPreferences.Editor editor = tipShown.edit();
            editor.putBoolean(tipName, true);
            // The tip is marked as seen before it is shown, so it appears at most once even if the
            // dialog is dismissed right away.
            editor.commit();

            // Lookup tip text and show to the user
            int messageId = c.getResources().getIdentifier(tipName, "string", c.getPackageName());
            AlertDialog.Builder builder = new AlertDialog.Builder(c);
            builder.setTitle(R.string.tip);
            builder.setMessage(messageId);
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
        }
    }

    protected void showTip(String tipName) {
        showTip(this, tipName);
    }
    //endregion

    //region Toast
    public static void showToast(Context c, String message) {
        Toast.makeText(c, message, Toast.LENGTH_LONG).show();
    }

    protected void showToast(String message) {
        showToast(this, message);
    }

    /**
     * Separate from showToast(String) because Toast.makeText takes a string resource id directly.
     */
    protected void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }
    //endregion

    //region Account management
    protected String getCurrentEmail() {
        return getCurrentEmail(this);
    }

    public static String getCurrentEmail(Context c) {
        SharedPreferences settings = c.getSharedPreferences(SprinterActivity.ACCOUNTS, 0);
        // Null when no one has logged in, and after removeAllAccounts.
        return settings.getString("currentEmail", null);
    }

    protected void setCurrentEmail(String email) {
        setCurrentEmail(this, email);
    }

    public static void setCurrentEmail(Context c, String email) {
        SharedPreferences settings = c.getSharedPreferences(SprinterActivity.ACCOUNTS, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("currentEmail", email);
        editor.commit();
    }

    protected String getApiKey(String email) {
        return getApiKey(this, email);
    }

    /**
     * Returns null for a null email or for an email absent from the accounts JSON, since getString
     * throws JSONException for a missing key and the catch leaves s null.
     */
    public static String getApiKey(Context c, String email) {
        String s = null;
        if (email != null) {
            SharedPreferences settings = c.getSharedPreferences(SprinterActivity.ACCOUNTS, 0);
            String accountsString = settings.getString("accounts", "{}");
            try {
                JSONObject accounts = new JSONObject(accountsString);
                s = accounts.getString(email);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return s;
    }

    /**
     * Adds or replaces the email's API key in the stored accounts JSON and returns false only if
     * the JSON can't be parsed or written. It doesn't change currentEmail, so callers set that
     * separately.
     */
    public static boolean addAccount(Context c, String email, String apiKey) {
        boolean success = false;
        SharedPreferences settings = c.getSharedPreferences(SprinterActivity.ACCOUNTS, 0);
        String accountsString = settings.getString("accounts", null);
        try {
            JSONObject accounts;
            if (accountsString != null) {
                accounts = new JSONObject(accountsString);
            } else {
                accounts = new JSONObject();
            }
            accounts.put(email, apiKey);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("accounts", accounts.toString());
            editor.commit();
            success = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }

    protected boolean addAccount(String email, String apiKey) {
        return addAccount(this, email, apiKey);
    }

    /**
     * Drops one email from the accounts JSON but leaves currentEmail unchanged. If that email was
     * the current one, isLoggedIn then returns false because its key is gone.
     */
    protected boolean removeAccount(String email) {
        boolean success = false;
        SharedPreferences settings = getSharedPreferences(SprinterActivity.ACCOUNTS, 0);
        String accountsString = settings.getString("accounts", null);
        try {
            JSONObject accounts = new JSONObject(accountsString);
            accounts.remove(email);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("accounts", accounts.toString());
            editor.commit();
            success = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }

    protected static void removeAllAccounts(Context c) {
        SharedPreferences settings = c.getSharedPreferences(SprinterActivity.ACCOUNTS, 0);
        SharedPreferences.Editor editor = settings.edit();
        // Stores an empty JSON object, so addAccount and removeAccount still find parseable JSON
        // afterwards.
        editor.putString("accounts", new JSONObject().toString());
        editor.commit();

        // Remove current email
        setCurrentEmail(c, null);

        // Remove any cached API contents
        RestCache.clear(c);
    }

    public static boolean isLoggedIn(Context c) {
        String email = getCurrentEmail(c);
        // Logged in means a current email that also has a stored key; a current email whose key
        // was removed counts as logged out.
        return (email != null && getApiKey(c, email) != null);
    }

    protected boolean isLoggedIn() {
        return isLoggedIn(this);
    }
    //endregion
}
