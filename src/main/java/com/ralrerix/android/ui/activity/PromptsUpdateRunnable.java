/*
 * Decides on the main thread what follows a prompts reply. On a refresh it rebuilds the options
 * menu and shows the prompts only when promptIfNeeded is set and resolveLayout returns 1.
 * Otherwise, if the layout adapter holds at least its required count, it either answers the
 * prompts directly or shows them, unless resolveLayout returns 2. A missing adapter, or one below
 * its required count, shows an incomplete-prompts error.
 */
package com.ralrerix.android.ui.activity;

import res.Strings;

class PromptsUpdateRunnable implements Runnable {
    final PromptsResponseHandler handler;

    PromptsUpdateRunnable(PromptsResponseHandler handler) {
        this.handler = handler;
    }

    public void run() {
        if (this.handler.isRefresh) {
            this.handler.activity.invalidateOptionsMenu();
            if (this.handler.promptIfNeeded && DocumentViewerActivity.getCurrentDocumentView(this.handler.activity).resolveLayout(true, this.handler.activity) == 1) {
                DocumentViewerActivity.showPrompts(this.handler.activity);
            }

        } else if (DocumentViewerActivity.getCurrentDocumentView(this.handler.activity).getLayoutAdapter() != null && DocumentViewerActivity.getCurrentDocumentView(this.handler.activity).getLayoutAdapter().getCount() >= DocumentViewerActivity.getCurrentDocumentView(this.handler.activity).getLayoutAdapter().getRequiredCount()) {
            if (this.handler.answerDirectly) {
                this.handler.activity.answerPrompts(false);
                return;
            }

            if (DocumentViewerActivity.getCurrentDocumentView(this.handler.activity).resolveLayout(true, this.handler.activity) == 2) {
                return;
            }

            DocumentViewerActivity.showPrompts(this.handler.activity);
        } else {
            DocumentViewerActivity activity = this.handler.activity;
            activity.showErrorMessage(activity.getString(Strings.promptsIncomplete), true);
        }
    }
}
