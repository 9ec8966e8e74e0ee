/*
 * Handles a document-data response by parsing the JSON, building a ReportResult through
 * ModelFactory and attaching a session context. It then pushes the result into the DocumentView
 * and either shows a not-renderable dialog or posts ReportRenderRunnable to the UI thread. The
 * work goes ahead only while the view is still the activity's current document view and the
 * activity is not finishing; otherwise loading is stopped. A failed response shows the server's
 * message, and unparsable JSON shows a generic response error.
 */
package com.ralrerix.android.ui.activity;

import app.util.JsonParser;

import res.Strings;

import model.ModelFactory;

import session.ReportContext;

import results.ReportResult;

import perf.PerfTracker;

import view.DocumentView;

import com.ralrerix.android.ui.controller.DocumentController;

import org.json.JSONException;
import org.json.JSONObject;

class DocumentLoadRunnable implements Runnable {
    final DocumentViewerActivity activity;
    final DocumentView view;
    final String response;
    final boolean success;
    final ReportContext context;

    DocumentLoadRunnable(DocumentViewerActivity activity, DocumentView view, String response, boolean success, ReportContext context) {
        this.activity = activity;
        this.view = view;
        this.response = response;
        this.success = success;
        this.context = context;
    }

    public void run() {
        try {
            if (this.view == DocumentViewerActivity.getCurrentDocumentView(this.activity) && !this.activity.isFinishing()) {
                JSONObject json = JsonParser.parse(this.response);
                if (this.success) {
                    PerfTracker tracker = PerfTracker.getInstance();
                    // This starts the REQUEST stage and stops MODELCREATION on the same tracker
                    // that ReportRenderRunnable later restarts for MODELCREATION.
                    tracker.start(PerfTracker.TraceStage.REQUEST, null);
                    tracker.stop(PerfTracker.TraceStage.MODELCREATION, null);
                    ReportResult result = ModelFactory.getInstance().parseResult(json);
                    ReportContext context = this.context;
                    // A context passed in takes priority; only a null one falls back to the
                    // activity's session info.
                    if (context == null) {
                        context = this.activity.getSessionInfo();
                    }

                    result.setContext(context);
                    boolean modelChanged = DocumentViewerActivity.isModelChanged(context, result);
                    this.view.setModel(result, modelChanged);
                    // A fresh execution by document id is started only when the view already has a
                    // model or a document view, the result has no prompts, and the view's data did
                    // not come from cache.
                    if ((this.view.getReportModel() != null || this.view.hasDocumentView()) && result.getPrompts() == null && !this.view.isFromCache()) {
                        DocumentViewerActivity.executeDocumentById(this.activity, result.getDocumentId(), true, false, 0, this.view.shouldHideAfterDelay());
                    }

                    this.view.setRequestMode(result.getMessages());
                    this.view.setTitle(result.getTitle());
                    DocumentViewerActivity.setDocumentTitle(this.activity, result.getTitle());
                    // Data availability and the layout-changed flag are updated only while
                    // isTitleSet reports false; layoutChanged is true just for a successful result
                    // with prompts.
                    if (!this.view.isTitleSet()) {
                        this.view.setDataAvailable(result.isSuccessful());
                        boolean layoutChanged = false;
                        if (result.isSuccessful() && result.hasPrompts()) {
                            layoutChanged = true;
                        }

                        this.view.setLayoutChanged(layoutChanged);
                    }

                    if (!result.isRenderable()) {
                        this.activity.runOnUiThread(new ErrorDialogRunnable(this, result));
                        return;
                    }

                    // A renderable result with no data stops here, with no orientation change and
                    // no render.
                    if (result.getData() == null) {
                        return;
                    }

                    // Orientation is applied from the current configuration before the render is
                    // posted.
                    this.activity.applyOrientation(this.activity.getResources().getConfiguration().orientation);
                    this.activity.runOnUiThread(new ReportRenderRunnable(this, result, tracker));
                } else {
                    this.activity.showErrorMessage(json.optString("message"), true);
                }

            } else {
                DocumentController.stopLoading(this.activity, true, false, false);
            }
        } catch (JSONException e) {
            this.activity.showErrorMessage(this.activity.getString(Strings.responseError), false);
        }
    }
}
