/*
 * Exercises the preferences screen with two stored accounts, the later one current. The account
 * list marks the current account with a trailing check mark. Tapping another account switches to
 * it and returns RESULT_OK, and long-pressing asks to remove one. The analytics switch and the
 * log-out button write shared settings at once.
 */
package com.welbenex.sprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Switch;

import com.welbenex.sprinter.libraries.SprinterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class PreferencesTest extends StandInTest {

    /**
     * Signing in twice stores both accounts and leaves the later one current, so the list has two
     * entries.
     */
    private Preferences open() {
        signIn("bob@example.com", "bob-key");
        signIn("jane@example.com", "jane-key");
        return Robolectric.setupActivity(Preferences.class);
    }

    @Test
    public void switchingAccountReturnsOk() {
        Preferences preferences = open();
        ListView accounts = (ListView) preferences.findViewById(R.id.preferencesAccounts);
        assertEquals("bob@example.com", accounts.getAdapter().getItem(0));
        assertEquals("jane@example.com ✓", accounts.getAdapter().getItem(1));
        accounts.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(preferences).getResultCode());
        assertEquals("bob@example.com", SprinterActivity.getCurrentEmail(context));
    }

    @Test
    public void removeLogOutAndAnalytics() {
        Preferences preferences = open();
        ListView accounts = (ListView) preferences.findViewById(R.id.preferencesAccounts);
        // The long-click listener is called directly for position 0 and the confirm is pressed.
        // The looper is then idled so removal and the list refresh run before the count is read.
        accounts.getOnItemLongClickListener().onItemLongClick(accounts, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, accounts.getAdapter().getCount());
        assertNull(SprinterActivity.getApiKey(context, "bob@example.com"));

        ((Switch) preferences.findViewById(R.id.preferencesAnalytics)).setChecked(false);
        // Unchecking writes false under analytics in the privacy preferences immediately, with no
        // save step.
        assertFalse(context.getSharedPreferences("privacy", 0).getBoolean("analytics", true));

        preferences.findViewById(R.id.preferencesLogout).performClick();
        assertFalse(SprinterActivity.isLoggedIn(context));
        // Log out clears the session, starts main and finishes preferences.
        assertEquals(main.class.getName(), shadowOf(preferences).getNextStartedActivity().getComponent().getClassName());
        assertTrue(preferences.isFinishing());
    }
}
