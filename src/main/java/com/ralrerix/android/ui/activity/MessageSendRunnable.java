/*
 * Sends handler message 2 carrying the loaded DocumentView. ReportRenderRunnable stores this as
 * the render runnable and either runs it at once or leaves it stored.
 */
package com.ralrerix.android.ui.activity;

import android.os.Message;

class MessageSendRunnable implements Runnable {
    final ReportRenderRunnable parent;

    MessageSendRunnable(ReportRenderRunnable parent) {
        this.parent = parent;
    }

    public void run() {
        Message message = DocumentViewerActivity.getHandler(this.parent.parent.activity).obtainMessage(2);
        message.obj = this.parent.parent.view;
        DocumentViewerActivity.getHandler(this.parent.parent.activity).sendMessage(message);
    }
}
