package com.welbenex.sprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welbenex.sprinter.libraries.SprinterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Test
    public void apiKeyExplanationShowsItsText() {
        ApiKeyExplanation activity = Robolectric.setupActivity(ApiKeyExplanation.class);
        assertTrue(containsText(activity, activity.getString(R.string.api_key_explanation)));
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
        SprinterActivity.addAccount(RuntimeEnvironment.getApplication(), "jane@example.com", "key");
        SprinterActivity.setCurrentEmail(RuntimeEnvironment.getApplication(), "jane@example.com");
        About about = Robolectric.setupActivity(About.class);
        about.findViewById(R.id.aboutFeedback).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        assertTrue(containsText(form.getWindow().getDecorView(), "jane@example.com"));
    }

    static boolean containsText(android.app.Activity a, String text) {
        return containsText(a.getWindow().getDecorView(), text);
    }

    static boolean containsText(android.view.View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (containsText(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
