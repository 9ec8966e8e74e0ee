/*
 * A FrameLayout wraps a WebView that loads a single-sign-on origin and watches later navigations
 * for one the callback accepts as completing sign-in. open() stores the origin returned by
 * UrlWhitelist and configures the WebView with clients from the application's WebClientFactory. It
 * then sets the callback and posts the load. Each intercepted request, and each navigation outside
 * the app's own scheme, goes to checkSso, which tests the URL with the callback on a shared
 * executor and on success calls onSsoComplete, then clears the callback. Page events drive a
 * loading indicator and a progress wheel, HTTP auth prompts a credentials dialog, and SSL errors
 * and client-certificate requests are refused.
 */
package com.ralrerix.android.ui.activity;

import common.Feature;
import common.FeatureCheck;
import common.IntentLauncher;
import common.TraceLog;
import app.util.UrlWhitelist;

import app.res.AppResourceIds;
import resources.DimenIds;
import app.res.ResourceIds;

import concurrency.ExecutorRegistry;
import logging.DebugLogger;
import feedback.LoadingIndicator;
import viewstate.ViewUtils;
import web.WebSettingsHelper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.network.ErrorHandlers;
import com.ralrerix.android.network.WebClientFactory;
import com.ralrerix.android.network.WebViewHandlers;
import com.ralrerix.android.ui.view.ProgressWheel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class SsoWebView extends FrameLayout implements WebViewHandlers.ClientHandler, ErrorHandlers.AuthHandler, WebViewHandlers.ChromeHandler {
    private Callback callback;
    private AlertDialog credentialsDialog;
    private String origin;
    /**
     * Only the latest submitted check is held, so only that one can be cancelled when a newer URL
     * arrives.
     */
    private Future ssoFuture;
    private WebView webView;
    private boolean firstLoad = true;

    // The first request seen is the initial load and is not checked; later ones are checked off the UI thread.
    private void checkSso(final String url) {
        if (this.firstLoad) {
            this.firstLoad = false;
            return;
        }
        ExecutorService executor = ExecutorRegistry.getExecutor("check_sso_executors_tag");
        // cancel(false) does not interrupt, so it only drops a check that has not started yet; one
        // already running still finishes.
        if (this.ssoFuture != null && !this.ssoFuture.isDone()) {
            this.ssoFuture.cancel(false);
        }
        this.ssoFuture = executor.submit(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread. about:blank never counts as completion, and a null
                // callback means none was set or completion was already reported.
                if ("about:blank".equals(url) || SsoWebView.this.callback == null || !SsoWebView.this.callback.shouldHandleUrl(SsoWebView.this, url)) {
                    return;
                }
                SsoWebView.this.callback.onSsoComplete(SsoWebView.this, url);
                // Clearing the callback makes later checks and onReceivedError return early.
                // onSsoComplete itself is called on the executor thread, not the UI thread.
                SsoWebView.this.callback = null;
            }
        });
    }

    private void configureWebView() {
        this.webView = findViewById(ResourceIds.webView);
        WebSettings settings = this.webView.getSettings();
        try {
            // If applying the helper flag throws, the exception is logged and configuration
            // carries on with the remaining settings.
            WebSettingsHelper.applyFlag(settings, true);
        } catch (Exception e) {
            DebugLogger.logException(e);
        }
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setTextZoom(100);
        // The origin is tagged on the WebView and handed to the client factory here, so it must
        // already be set; open() assigns it before calling start().
        this.webView.setTag(ResourceIds.originTag, this.origin);
        this.webView.clearFormData();
        WebClientFactory webClientFactory = MstrApplication.getInstance().getWebClientFactory();
        // This view serves as both handlers for the WebViewClient and as the handler for the
        // chrome client, so the overridden callbacks below receive its events.
        this.webView.setWebViewClient(webClientFactory.createWebViewClient(this.origin, this, this));
        this.webView.setWebChromeClient(webClientFactory.createChromeClient(this));
    }

    private void prepareLayout() {
    }

    public interface Callback {
        boolean shouldHandleUrl(SsoWebView view, String url);

        void onError(WebView webView, int errorCode, String description, String failingUrl);

        void onSsoComplete(SsoWebView view, String url);
    }

    public SsoWebView(Context context) {
        this(context, null);
    }

    public String getOrigin() {
        return this.origin;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        ViewUtils.clearLoading(this, null);
        TraceLog.log("SSO", "onPageFinished");
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        ViewUtils.setLoading(this, null);
        TraceLog.log("SSO", "onPageStarted");
    }

    @Override
    public void onProgressChanged(WebView webView, int progress) {
        ProgressWheel progressWheel = webView.findViewById(ResourceIds.progressWheel);
        // The wheel only moves forward. For example, a report of 40 after 60 leaves it at 60. If
        // no wheel is found inside the WebView, nothing happens.
        if (progressWheel == null || progress <= progressWheel.getProgress()) {
            return;
        }
        progressWheel.setProgress(progress);
    }

    @Override
    public void onReceivedClientCertRequest(WebView webView, ClientCertRequest request) {
        request.cancel();
        Log.e("SSO", "onReceivedClientCertRequest");
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        // The field is read once into a local, so the null check and the call use the same
        // reference even if the executor thread clears the field between them.
        Callback callback = this.callback;
        if (callback == null) {
            return;
        }
        callback.onError(webView, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView webView, final HttpAuthHandler handler, String host, String realm) {
        final View dialogView = LayoutInflater.from(getContext()).inflate(ResourceIds.httpAuthDialog, null);
        final TextView textView = dialogView.findViewById(ResourceIds.userNameInput);
        final View loginButton = dialogView.findViewById(ResourceIds.loginButton);
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Login stays enabled only while the user name is non-empty; the password may be
                // empty.
                loginButton.setEnabled(editable.length() != 0);
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String userName = textView.getText().toString();
                String password = ((TextView) dialogView.findViewById(ResourceIds.passwordInput)).getText().toString();
                // The password is read from its own input at click time, and both values are
                // passed to the handler before the dialog closes.
                handler.proceed(userName, password);
                SsoWebView.this.credentialsDialog.dismiss();
            }
        });
        dialogView.findViewById(ResourceIds.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.cancel();
                SsoWebView.this.credentialsDialog.dismiss();
            }
        });
        // Because the dialog is not cancelable, it closes only through login or cancel, and each
        // of those answers the handler first.
        this.credentialsDialog = new AlertDialog.Builder(getContext()).setView(dialogView).setCancelable(false).create();
        int height = (int) getContext().getResources().getDimension(DimenIds.authDialogHeight);
        int width = (int) getContext().getResources().getDimension(DimenIds.authDialogWidth);
        this.credentialsDialog.show();
        // The dimension values are truncated to whole pixels, and the size is applied after show()
        // so the window already exists.
        this.credentialsDialog.getWindow().setLayout(width, height);
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // Every SSL error cancels the load, whatever its kind.
        sslErrorHandler.cancel();
        Log.e("SSO", "onReceivedSslError");
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        TraceLog.log("SSO", "shouldInterceptRequest url=" + url);
        checkSso(url);
        // Returning null lets the WebView load the request normally; the URL is only observed for
        // the SSO check.
        return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String source, String url) {
        TraceLog.log("SSO", "onShouldOverrideUrlLoading url=" + url);
        // Matches URLs that start with the app's own scheme plus "://". Such URLs are never loaded
        // here: they go to the system as a VIEW intent, or a message is shown when the feature is
        // off.
        if (url != null && url.startsWith(getContext().getString(AppResourceIds.urlScheme) + "://")) {
            if (FeatureCheck.isEnabled(Feature.UsherAuthentication)) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                IntentLauncher.launch(getContext(), intent);
            } else {
                LoadingIndicator.make(getContext(), AppResourceIds.usherAuthenticationDisabled, Toast.LENGTH_SHORT).show();
            }
            // Returning true stops the WebView from loading the app-scheme URL itself, whether or
            // not the intent was launched.
            return true;
        } else {
            checkSso(url);
            // Returning false lets the WebView load the URL.
            return false;
        }
    }

    public void start() {
        configureWebView();
        prepareLayout();
    }

    public void loadOrigin(String url) {
        // The URL loaded is the value returned by UrlWhitelist, not the raw argument. webView must
        // already be set by start(), or this line throws NullPointerException.
        this.origin = UrlWhitelist.INSTANCE.checkUrl(url);
        this.webView.post(new Runnable() {
            @Override
            public void run() {
                // The field is read when the posted task runs, so it uses the origin as it is
                // then.
                SsoWebView.this.webView.loadUrl(SsoWebView.this.origin);
            }
        });
    }

    /**
     * The origin is known before start() configures the WebView with it. The callback is set
     * before the load is posted, so it is in place for the first page events.
     */
    public void open(String url, Callback callback) {
        this.origin = UrlWhitelist.INSTANCE.checkUrl(url);
        start();
        setCallback(callback);
        loadOrigin(url);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public SsoWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // The inflated layout must contain the WebView, which start() looks up later.
        inflate(getContext(), ResourceIds.ssoWebView, this);
    }
}
