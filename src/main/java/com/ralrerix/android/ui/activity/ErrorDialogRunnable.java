/*
 * Shows a modal alert on the UI thread when a loaded result cannot be rendered, using the result's
 * title, a fixed not-renderable message and an OK button. Touching outside the dialog does not
 * dismiss it; OK presses go to DialogOkListener and key events go to DialogKeyListener.
 */
package com.ralrerix.android.ui.activity;

import android.app.AlertDialog;

import res.Strings;

import results.ReportResult;

class ErrorDialogRunnable implements Runnable {
    final DocumentLoadRunnable parent;
    final ReportResult result;

    ErrorDialogRunnable(DocumentLoadRunnable parent, ReportResult result) {
        this.parent = parent;
        this.result = result;
    }

    public void run() {
        AlertDialog dialog = (new AlertDialog.Builder(this.parent.activity)).create();
        dialog.setTitle(this.result.getTitle());
        dialog.setMessage(this.parent.activity.getString(Strings.documentNotRenderable));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, this.parent.activity.getString(Strings.ok), new DialogOkListener(this));
        dialog.setOnKeyListener(new DialogKeyListener(this, dialog));
        dialog.show();
    }
}
