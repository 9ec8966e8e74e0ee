/*
 * Handles the reply to a get-prompts request for the activity's current document view. An empty
 * reply, or one without prompts, marks prompts as not required and requests the document data if
 * the view has no report info yet. Otherwise it applies any locale format, stores the parsed
 * prompts on the view and its report info, and records an analytics event for each value or
 * attribute-element prompt when the view has a prompt source. It then posts PromptsUpdateRunnable
 * to the main thread. Failures and exceptions are reported through showErrorMessage.
 */
package com.ralrerix.android.ui.activity;

import app.util.LocaleConfig;

import logging.AppLogger;
import logging.LogTag;

import model.ModelFactory;

import prompts.BasePrompt;
import prompts.PromptDocument;

import threading.MainThreadExecutor;

import com.ralrerix.android.network.ResponseCallback;
import com.ralrerix.android.ui.controller.DocumentController;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

class PromptsResponseHandler implements ResponseCallback {
    final DocumentViewerActivity activity;
    final boolean isRefresh;
    final String requestArgs;
    final boolean promptIfNeeded;
    final boolean answerDirectly;

    PromptsResponseHandler(DocumentViewerActivity activity, boolean isRefresh, String requestArgs, boolean promptIfNeeded, boolean answerDirectly) {
        this.activity = activity;
        this.isRefresh = isRefresh;
        this.requestArgs = requestArgs;
        this.promptIfNeeded = promptIfNeeded;
        this.answerDirectly = answerDirectly;
    }

    public void returnResponse(String response, boolean success) {
        // The active request is cleared before anything here can throw.
        DocumentViewerActivity.setActiveRequest(this.activity, null);

        try {
            // Refresh requests skip the network log entry.
            if (!this.isRefresh) {
                AppLogger.logRequest(LogTag.NETWORK, "Get Prompts Request");
            }

            if (success) {
                // Answering is set on every successful reply, including the empty ones that return
                // early.
                DocumentViewerActivity.getCurrentDocumentView(this.activity).setAnswering(true);
                // Null, zero-length and "{}" bodies are all treated as having no prompts.
                if (response == null || response.length() == 0 || response.equals("{}")) {
                    DocumentViewerActivity.getCurrentDocumentView(this.activity).setPromptsRequired(false);
                    if (DocumentViewerActivity.getCurrentDocumentView(this.activity).getReportInfo() == null) {
                        DocumentViewerActivity.requestDocumentData(this.activity, DocumentViewerActivity.getCurrentDocumentView(this.activity), this.requestArgs, null);
                    }

                    return;
                }

                JSONObject json = new JSONObject(response);
                // When the reply carries lcl_format_xml, that format is registered under the lcl
                // locale number, which optInt reads as 0 if it is absent.
                if (json.has("lcl_format_xml")) {
                    LocaleConfig localeConfig = LocaleConfig.getInstance();
                    int locale = json.optInt("lcl");
                    String formatXml = json.optString("lcl_format_xml");
                    localeConfig.setFormat(locale, formatXml);
                }

                PromptDocument prompts = ModelFactory.getInstance().parsePrompts(json);
                // hasRequired can be true only for non-null prompts, so inside the null-or-empty
                // branch it holds only for an empty prompt list with a positive required count.
                // That case falls through to the UI update instead of returning.
                boolean hasRequired = prompts != null && prompts.getRequiredCount() > 0;
                if (prompts == null || prompts.getCount() == 0) {
                    if (!hasRequired) {
                        DocumentViewerActivity.getCurrentDocumentView(this.activity).setPromptsRequired(false);
                        if (DocumentViewerActivity.getCurrentDocumentView(this.activity).getReportInfo() == null) {
                            DocumentViewerActivity.requestDocumentData(this.activity, DocumentViewerActivity.getCurrentDocumentView(this.activity), this.requestArgs, null);
                        }

                        return;
                    }
                } else {
                    DocumentViewerActivity.getCurrentDocumentView(this.activity).setPrompts(prompts);
                    if (DocumentViewerActivity.getCurrentDocumentView(this.activity).getReportInfo() != null) {
                        DocumentViewerActivity.getCurrentDocumentView(this.activity).getReportInfo().updatePrompts(prompts);
                    }

                    List promptList = prompts.getPrompts();
                    if (promptList != null && DocumentViewerActivity.getCurrentDocumentView(this.activity).getPromptSource() != null) {
                        Iterator iterator = promptList.iterator();

                        while(iterator.hasNext()) {
                            BasePrompt prompt = (BasePrompt)iterator.next();
                            // Only prompt types 1 and 2 are tracked; any other type is passed
                            // over.
                            switch(prompt.getType()) {
                                case 1:
                                    DocumentViewerActivity.getCurrentDocumentView(this.activity).getPromptSource();
                                    DocumentController.trackEvent(null, null, "URL API/Link Drill", null, "Answer Prompt-Value Prompt", 1L, true);
                                    break;
                                case 2:
                                    DocumentViewerActivity.getCurrentDocumentView(this.activity).getPromptSource();
                                    DocumentController.trackEvent(null, null, "URL API/Link Drill", null, "Answer Prompt-Attribute Element Prompt", 1L, true);
                            }
                        }
                    }
                }

                // The decision whether to show, answer or reject the prompts is made in
                // PromptsUpdateRunnable on the main thread.
                MainThreadExecutor.post(new PromptsUpdateRunnable(this));
            } else {
                // On failure the body is parsed for its message; if it is not valid JSON, the
                // exception lands in the catch and its own message is shown instead.
                this.activity.showErrorMessage((new JSONObject(response)).optString("message"), true);
            }
        } catch (Exception e) {
            this.activity.showErrorMessage(e.getMessage(), false);
        }

    }

    /**
     * Progress updates are ignored.
     */
    @Override
    public void onProgress(int progress) {
    }
}
