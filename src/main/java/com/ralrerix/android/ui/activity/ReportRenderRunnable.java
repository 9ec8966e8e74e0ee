/*
 * Runs on the UI thread to render a parsed ReportResult into the DocumentView that requested it,
 * but only while that view is still current and the activity is not finishing. It reconciles
 * prompts between the result and the view and resolves the layout state. It then either hands off
 * to DocumentRotation for a new layout or stores a MessageSendRunnable as the activity's render
 * runnable. Finally it marks loading complete, refreshes orientation where no device rotation is
 * involved, and may mark the view dirty and apply the document size.
 */
package com.ralrerix.android.ui.activity;

import com.ralrerix.android.ui.controller.DocumentRotation;
import com.ralrerix.android.ui.controller.DocumentController;

import results.ReportResult;

import perf.PerfTracker;

class ReportRenderRunnable implements Runnable {
    final DocumentLoadRunnable parent;
    final ReportResult result;
    final PerfTracker tracker;

    ReportRenderRunnable(DocumentLoadRunnable parent, ReportResult result, PerfTracker tracker) {
        this.parent = parent;
        this.result = result;
        this.tracker = tracker;
    }

    public void run() {
        if (this.parent.view == DocumentViewerActivity.getCurrentDocumentView(this.parent.activity) && !this.parent.activity.isFinishing()) {
            // A result with no prompts takes them from the view's layout adapter when one exists;
            // otherwise any prompts the result has replace the view's.
            if (this.parent.view.getLayoutAdapter() != null && this.result.getPrompts() == null) {
                this.result.updatePrompts(this.parent.view.getLayoutAdapter());
            } else if (this.result.getPrompts() != null) {
                this.parent.view.setPrompts(this.result.getPrompts());
            }

            this.parent.view.renderPending = false;
            boolean waitForLayout;
            int layoutState = this.parent.view.resolveLayout(false, this.parent.activity);
            // Layout state 1 sets renderPending on the view, state 2 holds back the render
            // message, and any other value leaves both clear.
            switch(layoutState) {
                case 1:
                    this.parent.view.renderPending = true;
                    waitForLayout = false;
                    break;
                case 2:
                    waitForLayout = true;
                    break;
                default:
                    waitForLayout = false;
            }

            DocumentRotation.RotateType rotateType = DocumentRotation.getRotateType(this.parent.activity, this.result);
            if (rotateType == DocumentRotation.RotateType.EnumRotateTypeRenderNewLayout) {
                DocumentRotation.rotate(this.parent.activity, this.result, 6, 0);
            } else {
                this.tracker.start(PerfTracker.TraceStage.MODELCREATION, null);
                this.tracker.setTitle(this.result.getTitle());
                DocumentViewerActivity.setRenderRunnable(this.parent.activity, new MessageSendRunnable(this));
                // The stored runnable is run and cleared at once unless a device rotation is under
                // way or the layout state was 2; in those cases it stays stored on the activity.
                if (rotateType != DocumentRotation.RotateType.EnumRotateTypeRotateDevice && !waitForLayout) {
                    DocumentViewerActivity.getRenderRunnable(this.parent.activity).run();
                    DocumentViewerActivity.setRenderRunnable(this.parent.activity, null);
                }
            }

            DocumentController.setLoadingComplete(this.parent.activity, true);
            if (rotateType != DocumentRotation.RotateType.EnumRotateTypeRotateDevice) {
                DocumentController.refreshOrientation(this.parent.activity);
            }

            // With report info, this fires for an uninitialized interactive document or whenever a
            // render is pending.
            if (this.parent.view.getReportInfo() != null && (!this.parent.view.isInitialized() && this.parent.view.getReportInfo().isInteractive() || DocumentViewerActivity.isRenderPending(this.parent.activity))) {
                this.parent.view.setDirty(true);
                DocumentViewerActivity.applyDocumentSize(this.parent.activity, this.parent.view.getReportInfo().getDocumentRef(), DocumentViewerActivity.isRenderPending(this.parent.activity));
            }
        }

    }
}
