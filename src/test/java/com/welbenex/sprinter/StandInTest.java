/*
 * Gives every screen test a new SprintlyServer loaded from the seed file, publishes its URL in the
 * sprinter.api system property and keeps the Robolectric application as context. Helpers sign in
 * without the UI, poll the main looper until a condition holds and search a view tree for visible
 * text. waitFor and findText are static so other tests' static helpers can use them.
 */
package com.welbenex.sprinter;

import static org.junit.Assert.fail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welbenex.sprinter.libraries.SprinterActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import sprintly.SprintlyServer;

/**
 * Runs each test against a fresh Sprintly stand-in, with the privacy warning and tips seen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected SprintlyServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = new SprintlyServer("stubs/sprintly/seed.json");
        System.setProperty("sprinter.api", server.apiUrl());
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("tips", 0).edit().putBoolean("accepted", true)
                .putBoolean("tip_add_item_swipe", true).putBoolean("tip_copy_text", true)
                .putBoolean("tip_view_items_swipe", true).commit();
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the property keeps one test's server URL from reaching the next test.
        System.clearProperty("sprinter.api");
    }

    /**
     * Stores the account and makes it current. A second call with another email adds a second
     * account and switches to it.
     */
    protected void signIn(String email, String apiKey) {
        SprinterActivity.addAccount(context, email, apiKey);
        SprinterActivity.setCurrentEmail(context, email);
    }

    /** Runs the main thread until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // Each pass idles the main looper, checks the condition, then sleeps 10 ms so server
        // replies can arrive. Because the check comes before the deadline test, a condition
        // already true returns on the first pass.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The first text view under v whose text contains the text, else null. */
    public static TextView findText(View v, String text) {
        // Only shown views count, so text in gone, invisible or detached views is skipped. The
        // match is a substring, and the search is depth-first.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
