/*
 * Calls MstrStartupActivity.proceedWithConfigUri when the dialog button is clicked. It passes the
 * activity, URL and URI that the held ConfirmUrlRunnable holds at that moment.
 */
package com.ralrerix.android.ui.activity;

import android.content.DialogInterface;

/** The configuration URL is confirmed: it is loaded. */
class ConfirmUrlAcceptListener implements DialogInterface.OnClickListener {
    private final ConfirmUrlRunnable runnable;

    ConfirmUrlAcceptListener(ConfirmUrlRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MstrStartupActivity.proceedWithConfigUri(runnable.activity, runnable.url, runnable.uri);
    }
}
