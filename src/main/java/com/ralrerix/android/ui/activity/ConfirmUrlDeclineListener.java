/*
 * On a button click, calls MstrStartupActivity.proceedWithoutConfigUri with the held
 * ConfirmUrlRunnable's activity, whichever button index it gets.
 */
package com.ralrerix.android.ui.activity;

import android.content.DialogInterface;

/** The configuration URL is declined: main opens without it. */
class ConfirmUrlDeclineListener implements DialogInterface.OnClickListener {
    private final ConfirmUrlRunnable runnable;

    ConfirmUrlDeclineListener(ConfirmUrlRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MstrStartupActivity.proceedWithoutConfigUri(runnable.activity);
    }
}
