/*
 * Checks three screens reached from the about page, each built by Robolectric after the base class
 * has started a seeded SprintlyServer. The API key explanation must show its string, the Twitter
 * button must fire a view intent for the handle, and the feedback form must open already filled
 * with the current account's email.
 */
package com.welbenex.sprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class AboutTest extends StandInTest {
    @Test
    public void apiKeyExplanationShowsItsText() {
        ApiKeyExplanation activity = Robolectric.setupActivity(ApiKeyExplanation.class);
        assertNotNull(findText(activity.getWindow().getDecorView(), activity.getString(R.string.api_key_explanation)));
    }

    @Test
    public void twitterButtonOpensTheHandle() {
        About about = Robolectric.setupActivity(About.class);
        Button twitter = (Button) about.findViewById(R.id.aboutTwitter);
        twitter.performClick();
        Intent started = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://twitter.com/" + twitter.getText().toString().substring(1), started.getDataString());
    }

    @Test
    public void feedbackFillsTheCurrentEmail() {
        signIn("jane@example.com", "jane-key");
        About about = Robolectric.setupActivity(About.class);
        about.findViewById(R.id.aboutFeedback).performClick();
        // The form is posted through the main looper, so the looper is idled before the latest
        // dialog is read.
        ShadowLooper.idleMainLooper();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(findText(form.getWindow().getDecorView(), "jane@example.com"));
    }
}
