/*
 * Shows a local feedback dialog prefilled with the set email, ignoring the id and apiKey that the
 * Doorbell client uses to reach its service.
 */
package io.doorbell.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for the Doorbell feedback service's client, which is not part of this project. show()
 * opens a small feedback form (message, email, Send, Cancel); Send closes it and sends nowhere.
 */
public class Doorbell {
    private final Activity activity;
    private String email = "";

    public Doorbell(Activity activity, long id, String apiKey) {
        this.activity = activity;
    }

    public Doorbell setEmail(String email) {
        this.email = email;
        return this;
    }

    public void show() {
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.form_side_padding);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(padding, 0, padding, 0);
        EditText message = new EditText(activity);
        message.setHint(R.string.doorbell_message_hint);
        form.addView(message);
        EditText emailField = new EditText(activity);
        emailField.setHint(R.string.doorbell_email_hint);
        emailField.setText(email);
        form.addView(emailField);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.doorbell_title)
                .setView(form)
                .setPositiveButton(R.string.doorbell_send, null)
                .setNegativeButton(R.string.doorbell_cancel, null)
                .show();
    }
}
