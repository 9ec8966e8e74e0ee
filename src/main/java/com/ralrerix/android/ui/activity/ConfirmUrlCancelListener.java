/*
 * When the dialog is cancelled, calls MstrStartupActivity.proceedWithoutConfigUri with only the
 * activity of the held ConfirmUrlRunnable, read when the cancel arrives.
 */
package com.ralrerix.android.ui.activity;

import android.content.DialogInterface;

/** The confirmation is cancelled: main opens without the configuration. */
class ConfirmUrlCancelListener implements DialogInterface.OnCancelListener {
    private final ConfirmUrlRunnable runnable;

    ConfirmUrlCancelListener(ConfirmUrlRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        MstrStartupActivity.proceedWithoutConfigUri(runnable.activity);
    }
}
