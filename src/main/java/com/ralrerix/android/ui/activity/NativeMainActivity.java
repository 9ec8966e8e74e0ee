/*
 * Replaces an activity's whole content with a plain text dump of the intent that opened it.
 * NativeMainActivity does this in onCreate, and LoginActivity calls the package-visible showIntent
 * to do the same.
 */
package com.ralrerix.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The main screen: shows what it was opened with.
 */
public class NativeMainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showIntent(this);
    }

    /** Shows the screen's intent: its action, data and extras, a line each. */
    static void showIntent(AppCompatActivity activity) {
        Intent intent = activity.getIntent();
        // The first line is the activity's simple class name, e.g. an intent with action VIEW and
        // some data adds two lines below it.
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName());
        if (intent.getAction() != null) {
            text.append("\naction: ").append(intent.getAction());
        }
        if (intent.getData() != null) {
            text.append("\ndata: ").append(intent.getData());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // Each extra becomes one key: value line in the bundle's key order. A null value
                // is appended as the text null.
                text.append('\n').append(key).append(": ").append(extras.get(key));
            }
        }
        TextView view = new TextView(activity);
        view.setText(text);
        // A new TextView built here replaces any content view the activity had.
        activity.setContentView(view);
    }
}
