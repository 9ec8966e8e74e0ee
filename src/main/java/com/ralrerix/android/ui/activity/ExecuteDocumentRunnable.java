/*
 * Builds and starts the server request that executes the current document. It picks a session
 * context, fills a ReportRequestParams from the DocumentView and from its own flags, and stores
 * the created request as the activity's active request. ExecuteDocumentCallback receives the
 * reply. A ReportException while building the request shows its message as an error.
 */
package com.ralrerix.android.ui.activity;

import java.util.HashMap;

import com.ralrerix.android.infrastructure.ReportException;
import com.ralrerix.android.infrastructure.ReportRequest;

import view.DocumentView;

import model.ReportModel;

import session.ReportContext;

import util.ReportInfoFactory;

class ExecuteDocumentRunnable implements Runnable {
    final DocumentViewerActivity activity;
    final DocumentView view;
    final boolean fromBack;
    final boolean forceRefresh;
    final String promptAnswer;
    final boolean fromPrompt;

    ExecuteDocumentRunnable(DocumentViewerActivity activity, DocumentView view, boolean fromBack, boolean forceRefresh, String promptAnswer, boolean fromPrompt) {
        this.activity = activity;
        this.view = view;
        this.fromBack = fromBack;
        this.forceRefresh = forceRefresh;
        this.promptAnswer = promptAnswer;
        this.fromPrompt = fromPrompt;
    }

    public void run() {
        try {
            String documentId = this.view.getDocumentId();
            ReportModel model = this.view.getReportModel();
            ReportContext context = null;
            // When there is a model, its key/value map is used to look up a matching session; no
            // model or no match falls back to the activity's session info.
            if (model != null) {
                HashMap<String, Object> map = new HashMap<>();
                model.fillMap(map);
                context = this.activity.myApp.getSessionManager().findSession(map);
            }

            if (context == null) {
                context = this.activity.getSessionInfo();
            }

            // The chosen context goes onto the activity's current document view, which is looked
            // up again rather than taken from this.view.
            DocumentViewerActivity.getCurrentDocumentView(this.activity).setContext(context);
            // Report info is created only for a new document id with no filter, so filtered or
            // already-known documents keep the report info they have.
            if (DocumentViewerActivity.isNewDocument(this.activity, documentId) && this.view.getFilter() == null) {
                this.view.setReportInfo(ReportInfoFactory.create(documentId, context.getId()));
            }

            String previousDocumentName;
            // When arriving from back with at least two views on the stack, the name comes from
            // the second-to-top view; with a stack of size 3 that is index 1. Otherwise the view's
            // own title is used.
            if (this.fromBack && DocumentViewerActivity.getDocumentStack(this.activity).size() >= 2) {
                previousDocumentName = ((DocumentView)DocumentViewerActivity.getDocumentStack(this.activity).get(DocumentViewerActivity.getDocumentStack(this.activity).size() - 2)).getDocumentTitle();
            } else {
                previousDocumentName = this.view.getDocumentTitle();
            }

            ReportRequest.ReportRequestParams params = new ReportRequest.ReportRequestParams();
            params.context = context;
            params.documentId = documentId;
            params.reportInfo = this.view.getReportInfo();
            params.filter = this.view.getFilter();
            params.messages = this.view.getRequestMessages();
            params.model = model;
            params.fromBack = this.fromBack;
            params.forceRefresh = this.forceRefresh;
            params.newDocument = DocumentViewerActivity.isNewDocument(this.activity, documentId);
            params.requestInfo = this.view.getRequestInfo();
            params.previousDocumentName = previousDocumentName;
            params.promptAnswer = this.promptAnswer;
            params.callback = new ExecuteDocumentCallback(this);
            DocumentViewerActivity.setActiveRequest(this.activity, ReportRequest.create(params));
        } catch (ReportException e) {
            this.activity.showErrorMessage(e.getMessage(), false);
        }

    }
}
