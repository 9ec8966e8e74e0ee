/*
 * Asks the user on the UI thread whether to apply a configuration URL, or hands the URL straight
 * to the activity when the confirm_config_url boolean resource is false. The prompt is stored as
 * the activity's error dialog through its static accessors. Its confirm, cancel and cancel-event
 * listeners each receive this runnable, so they can reach the stored activity, url and uri.
 */
package com.ralrerix.android.ui.activity;

import app.res.AppResourceIds;
import res.BoolIds;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.Gravity;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;

class ConfirmUrlRunnable implements Runnable {
    final MstrStartupActivity activity;
    final String url;
    final Uri uri;

    ConfirmUrlRunnable(MstrStartupActivity activity, String url, Uri uri) {
        this.activity = activity;
        this.url = url;
        this.uri = uri;
    }

    @Override
    public void run() {
    // When confirmation is turned off, no dialog appears and the load starts directly through
    // proceedWithConfigUri at the end.
    if (this.activity.getResources().getBoolean(BoolIds.confirm_config_url)) {
        String message;
        try {
            // Only the host part of the URL appears in the message; text that java.net.URL cannot
            // parse falls back to the generic message, which names no host.
            message = String.format(this.activity.getString(AppResourceIds.confirm_url_host_format), new URL(this.url).getHost());
        } catch (MalformedURLException exp) {
            message = this.activity.getString(AppResourceIds.confirm_url_message);
        }
        MstrStartupActivity.setErrorDialog(this.activity, new AlertDialog.Builder(this.activity).create());
        MstrStartupActivity.getErrorDialog(this.activity).setMessage(message);
        // Outside touches cannot close the prompt, so it ends only through a button or a cancel
        // event such as the back key, and each of these has its own listener.
        MstrStartupActivity.getErrorDialog(this.activity).setCanceledOnTouchOutside(false);
        MstrStartupActivity.getErrorDialog(this.activity).setButton(AlertDialog.BUTTON_POSITIVE, this.activity.getString(AppResourceIds.confirm), new ConfirmUrlAcceptListener(this));
        MstrStartupActivity.getErrorDialog(this.activity).setButton(AlertDialog.BUTTON_NEGATIVE, this.activity.getString(AppResourceIds.cancel), new ConfirmUrlDeclineListener(this));
        MstrStartupActivity.getErrorDialog(this.activity).setOnCancelListener(new ConfirmUrlCancelListener(this));
        // The message TextView exists only after show(), so the centring on the next line has to
        // come after this call.
        MstrStartupActivity.getErrorDialog(this.activity).show();
        ((TextView) MstrStartupActivity.getErrorDialog(this.activity).findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
        // Returning here keeps the load from also starting without the user's answer.
        return;
    }
    MstrStartupActivity.proceedWithConfigUri(this.activity, this.url, this.uri);
}
}
