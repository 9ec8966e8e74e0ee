/*
 * Posts message code 11, carrying the DocumentHandler's data, to the activity's handler and then
 * tells DocumentController the document has loaded; both steps are skipped while the activity is
 * finishing.
 */
package com.ralrerix.android.ui.activity;

import android.os.Message;

import com.ralrerix.android.ui.controller.DocumentController;

class DocumentLoadedMessenger implements Runnable {
    final DocumentHandler handler;

    DocumentLoadedMessenger(DocumentHandler handler) {
        this.handler = handler;
    }

    public void run() {
        if (!this.handler.activity.isFinishing()) {
            Message message = DocumentViewerActivity.getHandler(this.handler.activity).obtainMessage();
            message.what = 11;
            message.obj = this.handler.data;
            DocumentViewerActivity.getHandler(this.handler.activity).sendMessage(message);
            DocumentController.notifyDocumentLoaded(this.handler.activity);
        }

    }
}
