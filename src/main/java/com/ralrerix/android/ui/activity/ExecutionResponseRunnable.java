/*
 * Processes the server's reply to a document execution request. It clears the active request,
 * records a valid pendingDocument on the view and, on success, uses the execution id, status and
 * selected layout to choose between two paths. One opens the document view directly; the other
 * re-executes by execution id for a specific layout. Failures go to the activity's error handler
 * with the server's message and code, and unparsable JSON shows a generic response error.
 */
package com.ralrerix.android.ui.activity;

import com.ralrerix.android.infrastructure.StringUtils;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import logging.AppLogger;
import logging.DebugLogger;
import logging.LogTag;

import res.Strings;

import app.util.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

class ExecutionResponseRunnable implements Runnable {
    final ExecuteDocumentCallback callback;
    final String response;
    final boolean success;

    ExecutionResponseRunnable(ExecuteDocumentCallback callback, String response, boolean success) {
        this.callback = callback;
        this.response = response;
        this.success = success;
    }

    @MSTRLogInclude(tag = MSTRLogFeature.RSDExecution)
    public void run() {
        // Because this is cleared first, the request stops being tracked even if parsing then
        // fails.
        DocumentViewerActivity.setActiveRequest(this.callback.parent.activity, null);

        try {
            AppLogger.logRequest(LogTag.NETWORK, "Server Execution Request");
            JSONObject json = JsonParser.parse(this.response);
            String pendingDocument = json.optString("pendingDocument", "0");
            if (StringUtils.isValidId(pendingDocument)) {
                this.callback.parent.view.setPendingDocument(pendingDocument);
            }

            if (this.success) {
                String executionId = json.optString("id");
                // An id made only of zeros, such as "000", marks the result as served from the
                // device cache; that flag is only logged.
                boolean fromCache = executionId.matches("0+");
                DebugLogger.log(String.format(" Document \"%s\" is loaded from device cache: %s", DocumentViewerActivity.getCurrentDocumentView(this.callback.parent.activity).getCurrentDocumentId(), fromCache ? "true" : "false"));
                int status = json.optInt("status");
                int layoutIndex = this.callback.parent.view.getSelectedLayoutIndex();
                // A selected layout index of -1 or less means no layout is selected.
                boolean hasLayout = layoutIndex > -1;
                boolean hasResults = this.callback.parent.view.getReportModel() != null && this.callback.parent.view.getReportModel().isLoaded() && this.callback.parent.view.getReportModel().hasResults();
                ExecuteDocumentRunnable request = this.callback.parent;
                // Without a layout, a refresh also needs a loaded model that has results; with a
                // layout, shouldRefreshLayout alone decides. Arrivals from back and from prompts
                // are passed as one flag.
                boolean refreshWithResults = !hasLayout && DocumentViewerActivity.shouldRefreshLayout(request.activity, request.fromBack || request.fromPrompt, request.view.getReportModel(), status) && hasResults;
                boolean refreshLayout = hasLayout && DocumentViewerActivity.shouldRefreshLayout(request.activity, request.fromBack || request.fromPrompt, request.view.getReportModel(), status);
                if (!refreshWithResults && !refreshLayout) {
                    DocumentViewerActivity.openDocumentView(request.activity, request.view, executionId, status, true, request.view.getDocumentName());
                } else if (layoutIndex == 0) {
                    DocumentViewerActivity.openDocumentView(request.activity, request.view, executionId, status, true, request.view.getDocumentName());
                } else {
                    request.view.setExecutionId(executionId);
                    // Here layoutIndex is either at least 1 (refreshLayout) or -1 or less
                    // (refreshWithResults), so noLayout is true only in the second case.
                    boolean noLayout = layoutIndex <= 0;
                    DocumentViewerActivity.executeDocumentById(request.activity, executionId, false, noLayout, layoutIndex, false);
                }
            } else {
                this.callback.parent.activity.handleError(json.optString("message"), json.optInt("code", 0), true);
            }
        } catch (JSONException e) {
            DocumentViewerActivity activity = this.callback.parent.activity;
            activity.showErrorMessage(activity.getString(Strings.responseError), false);
            DebugLogger.logException(e);
        }

    }
}
