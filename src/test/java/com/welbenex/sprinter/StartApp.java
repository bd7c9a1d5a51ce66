/*
 * Boots main against a seeded SprintlyServer under native graphics so that drawing yields real
 * pixels. It prints the visible texts of the window and of the latest dialog, if any, then writes
 * the window as a PNG. Unlike the screen tests, it sets no tip or privacy flags, so start-up
 * dialogs appear as a new user would see them.
 */
package com.welbenex.sprinter;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import sprintly.SprintlyServer;

/**
 * The start command (see README): boots main against the Sprintly stand-in, prints the texts on
 * the screen and saves a picture of it as target/main.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        SprintlyServer server = new SprintlyServer("stubs/sprintly/seed.json");
        System.setProperty("sprinter.api", server.apiUrl());
        System.out.println("Sprintly stand-in at " + server.apiUrl());

        main activity = Robolectric.setupActivity(main.class);
        // Idling lets queued work, such as a dialog shown on start, appear before anything is
        // printed.
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        print(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            print(dialog.getWindow().getDecorView());
        }

        // The bitmap takes the decor view's laid-out size, so it must follow setup. ARGB_8888
        // keeps full colour, and PNG is lossless, so the quality value 100 has no effect.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target directory must already exist. Try-with-resources closes the file even if
        // compress throws.
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/main.png");
        server.stop();
    }

    private static void print(View v) {
        if (v instanceof TextView && v.isShown()) {
            TextView t = (TextView) v;
            // Empty fields print their hint in brackets so that blank inputs still show their
            // purpose.
            System.out.println("  " + (t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]"));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
