/*
 * Checks the sign-in screen named main. It covers the privacy warning that must be accepted,
 * signing in with a key the server accepts or refuses, the key help button, and a view link that
 * names a product and a tag. A successful sign-in stores the account through SprinterActivity and
 * puts a product list into the content view, which findList waits for.
 */
package com.welbenex.sprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.welbenex.sprinter.libraries.SprinterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends StandInTest {

    /**
     * Builds a new screen, fills both fields and clicks sign in. The check finishes later on the
     * main looper, so callers must wait for its effects.
     */
    private main signInWith(String email, String apiKey) {
        main activity = Robolectric.setupActivity(main.class);
        ((EditText) activity.findViewById(R.id.loginEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.loginApiKey)).setText(apiKey);
        activity.findViewById(R.id.loginSignIn).performClick();
        return activity;
    }

    private static ListView findList(Activity activity) {
        android.view.ViewGroup content = (android.view.ViewGroup) activity.findViewById(android.R.id.content);
        // Returns null until the content view's first child is a ListView, which is how the tests
        // detect that products have loaded.
        return content.getChildCount() > 0 && content.getChildAt(0) instanceof ListView ? (ListView) content.getChildAt(0) : null;
    }

    @Test
    public void privacyWarningMustBeAccepted() {
        // Clearing tips removes the accepted flag that the base class set, so the warning appears
        // on this start.
        context.getSharedPreferences("tips", 0).edit().clear().commit();
        main refused = Robolectric.setupActivity(main.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Refusing closes the screen. Accepting on a second start stores accepted as true.
        assertTrue(refused.isFinishing());

        Robolectric.setupActivity(main.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(context.getSharedPreferences("tips", 0).getBoolean("accepted", false));
    }

    @Test
    public void goodKeySignsInAndOpensAProduct() {
        main activity = signInWith("jane@example.com", "jane-key");
        waitFor(() -> findList(activity) != null);
        assertEquals("jane@example.com", SprinterActivity.getCurrentEmail(context));
        assertEquals("jane-key", SprinterActivity.getApiKey(context, "jane@example.com"));

        ListView list = findList(activity);
        assertEquals("Sprinter", list.getAdapter().getItem(0));
        assertEquals("Website", list.getAdapter().getItem(1));
        // Clicking position 1 must open ViewProductItems with that product's id, 11 in the seed,
        // and its name.
        list.performItemClick(null, 1, 1);
        Intent items = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewProductItems.class.getName(), items.getComponent().getClassName());
        assertEquals(11, items.getLongExtra("id", 0));
        assertEquals("Website", items.getStringExtra("name"));
    }

    @Test
    public void wrongKeyShowsTheRefusal() {
        signInWith("jane@example.com", "nope");
        // The refusal arrives asynchronously as a toast, and a refused key must leave no current
        // account behind.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid or unknown user.", ShadowToast.getTextOfLatestToast());
        assertFalse(SprinterActivity.isLoggedIn(context));
        assertNull(SprinterActivity.getCurrentEmail(context));
    }

    @Test
    public void apiKeyButtonExplains() {
        SprinterActivity.setCurrentEmail(context, "jane@example.com");
        main activity = Robolectric.setupActivity(main.class);
        activity.findViewById(R.id.loginApiKeyHelp).performClick();
        assertEquals(ApiKeyExplanation.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tagLinkOpensTheFilteredProduct() {
        // The fragment's "+" is read as a space, giving the tag "user story". The screen forwards
        // to the product list and finishes without showing sign-in.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.welbenex.sprinter://sprint.ly/product/10/#tags=user+story"));
        assertEquals(main.class.getName(), context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        main activity = Robolectric.buildActivity(main.class, link).setup().get();
        Intent items = shadowOf(activity).getNextStartedActivity();
        assertEquals(10, items.getLongExtra("id", 0));
        assertEquals("user story", items.getStringExtra("tag"));
        assertTrue(activity.isFinishing());
    }
}
