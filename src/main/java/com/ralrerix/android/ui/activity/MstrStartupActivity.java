/*
 * Runs the startup screen: once the application's disk objects are ready, it checks the encryption
 * key store and the configuration state, then routes the launch intent to the main activity.
 * StartupKeyCheckTask picks a StartupState in the background, and showStartupScreen renders it.
 * GET_OLD and GET_NEW show fragments whose results come back through onDpcStateComplete, which
 * moves the state on and renders again, while NO_GUI runs a task that calls routeStartupIntent.
 * Configuration URLs pass through a confirmation dialog, an optional credential dialog and
 * ConfigLoadTask before main is launched. Fields such as startupState, mainIntent and
 * configChanged are written both from these background tasks and from UI callbacks.
 */
package com.ralrerix.android.ui.activity;

import res.AnimIds;
import app.res.AppResourceIds;
import res.BoolIds;
import res.DimenIds;
import app.res.ResourceIds;
import util.AppLog;
import util.ConnectivityUtils;
import app.util.FontScaleReset;
import app.util.JsonParser;
import util.KeyStore;
import util.KeyStore.KeyStoreType;
import app.util.SdkVersion;
import util.UriUtils;
import util.UrlFeature;

import debug.DebugLogger;
import debug.StartupMonitor;

import config.ConfigManager;
import config.ConfigStore;

import model.ConfigSettings;
import model.DpcState;
import model.ServerConfig;

import dpc.ConfigFragment;
import dpc.DpcStateHost;
import dpc.KeyStoreFragment;

import toast.LoadingIndicator;

import dialog.ConfirmDialogs;

import crash.CrashReporter;

import concurrent.ExecutorProvider;

import viewutil.ViewUtils;

import logs.LogUtils;

import theming.ActivityHelper;

import broadcast.LocalBroadcasts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.gcm.AlertNotificationCancelledReceiver;
import com.ralrerix.android.network.ConfigFetcher;
import com.ralrerix.android.network.ConfigRequestParams;
import com.ralrerix.android.network.ConnectionManager;
import com.ralrerix.android.network.DpcResetter;
import com.ralrerix.android.network.NetworkManager;
import com.ralrerix.android.ui.view.StartupLoadingView;
import com.ralrerix.android.utils.AppUpgradeReceiver;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import net.sqlcipher.database.SQLiteException;

import org.json.JSONException;
import org.json.JSONObject;

public class MstrStartupActivity extends AppCompatActivity implements DpcStateHost.Listener {

    private static final String LOG_TAG = "MstrStartup";

    /**
     * NO_GUI shows no fragment and leads to intent routing, GET_OLD shows the KeyStoreFragment and
     * GET_NEW shows the ConfigFragment. CONFIRM_NEW is entered after the config fragment reports
     * once, and showStartupScreen renders nothing for it.
     */
    private enum StartupState {NO_GUI, GET_OLD, GET_NEW, CONFIRM_NEW}

    /**
     * The same store type is used to prepare and to load the key store, and it is also passed to
     * the KeyStoreFragment.
     */
    private static final KeyStoreType STORE_TYPE = KeyStoreType.SQLCIPHER;

    /**
     * Matched in onRequestPermissionsResult to pick out the notification permission answer.
     */
    private static final int REQUEST_CODE_NOTIFICATION_PERMISSION = 104;

    /**
     * Both fragments are cached so that rendering the same state again reuses one instance;
     * resetStartupUi clears both, and the non-reuse path clears newFragment.
     */
    private KeyStoreFragment oldFragment;
    private ConfigFragment newFragment;

    /**
     * Written on the background thread by StartupKeyCheckTask and read in its onPostExecute by
     * showStartupScreen.
     */
    private StartupState startupState = StartupState.NO_GUI;
    /**
     * Also assigned by ConfirmUrlRunnable through setErrorDialog; resetStartupUi dismisses it if
     * it is showing.
     */
    private AlertDialog errorDialog;
    /**
     * Created on first use by the missing-URL runnable and reused on later calls.
     */
    private AlertDialog urlDialog;

    /**
     * Set by the back key; finishWithMainLaunch and handleExternalUrl then skip starting the main
     * activity.
     */
    private boolean exiting;
    /**
     * True when DPC is enabled but the key store has no "mstrKeys" entry; computed in
     * beginStartupFlow and read by loadMobileConfiguration.
     */
    private boolean keysMissing = false;
    /**
     * Result of hasConfigIdChanged, set in initFromApp and handleNewIntent; it decides whether
     * NO_GUI rendering starts routing and whether a loaded configuration is reset.
     */
    private boolean configChanged;
    /**
     * Set when chooseStartupState finds that an upgrade is needed; while set, the back key shows a
     * please-wait toast and does not leave.
     */
    private boolean configUpdating;

    /**
     * Compared in onConfigurationChanged so that only orientation changes rebuild the layout.
     */
    private int lastOrientation;

    /**
     * The current routing task. routeStartupIntent compares the task it was given against this
     * field to drop runs that have since been replaced.
     */
    private AsyncTask<Void, Void, Void> startupTask;
    private BroadcastReceiver configReadyReceiver;
    private BroadcastReceiver mainReadyReceiver;

    /**
     * String form of the server config as it was before a URL is applied; launchMainActivity sends
     * it to main as "oldConfig".
     */
    String previousConfig;
    private ConfigManager configManager;
    private KeyStore keyStore;
    String schemeName;
    /**
     * Captured at routing time; for normal launches its extras and action are copied into
     * mainIntent.
     */
    private Intent launchIntent;
    /**
     * Once built, a later routing pass goes straight to finishWithMainLaunch; resetStartupUi
     * clears it so that a new intent rebuilds it.
     */
    private Intent mainIntent;

    /**
     * Only a non-empty value counts: "evt=3" gives true, while "evt=" or no evt at all gives
     * false.
     */
    private boolean hasEventParam(Uri uri) {
        String eventString = UriUtils.getQueryParam(uri, "evt");
        return !TextUtils.isEmpty(eventString);
    }

    /**
     * An intent is a config intent when its data scheme matches the config_scheme resource, read
     * in onCreate; before that, schemeName is null and this returns false.
     */
    private boolean isConfigIntent(Intent intent) {
        return intentHasScheme(intent, schemeName);
    }

    /**
     * Only view intents count. The outer URI's "url" parameter is parsed again as a URI, and its
     * configurationID is compared with the current one: for example, an id of B against a current
     * id of A gives true. Any exception is logged and leaves the result false. configManager must
     * already be set, as initFromApp and handleNewIntent ensure.
     */
    private boolean hasConfigIdChanged() {
        boolean configIdChanged = false;
        if (isViewIntent()) {
            Uri uri = UriUtils.parseUri(getIntent().getDataString());
            String configURI = UriUtils.getQueryParam(uri, "url");

            if (configURI == null) {
                return false;
            }

            try {
                Uri parsedConfigUri = Uri.parse(configURI);
                String configID = UriUtils.getQueryParam(parsedConfigUri, "configurationID");
                // A missing configurationID gives null, which never equals the current id, so such
                // a URL counts as changed.
                configIdChanged = !configManager.getConfigurationId().equals(configID);
                if (configIdChanged) {
                    AppLog.info(LOG_TAG, "Old configID=" + configManager.getConfigurationId());
                    AppLog.info(LOG_TAG, "New configID=" + configID);
                }
            } catch (Exception se) {
                Log.w(LOG_TAG, "URISyntaxException: \n", se);
            }
        }
        return configIdChanged;
    }

    /**
     * A null intent, a null scheme or missing data all give false; the comparison uses
     * String.equals and is case-sensitive.
     */
    private boolean intentHasScheme(Intent intent, String scheme) {
        if (intent == null || scheme == null) {
            return false;
        }
        if (intent.getData() == null) {
            return false;
        }
        return scheme.equals(intent.getData().getScheme());
    }

    /**
     * The "resettingFromSettings" extra is removed once onDpcStateComplete finishes in
     * CONFIRM_NEW.
     */
    private boolean isResettingFromSettings() {
        return getIntent().hasExtra("resettingFromSettings");
    }

    private boolean isResettingAfterExpiry() {
        return getIntent().hasExtra("resettingAfterExpiry");
    }

    /**
     * Both buttons share this handler. Decline turns off push only when the config allows opting
     * out, and either button dismisses the dialog and launches main as a config update.
     */
    private void handleNotificationChoice(final ConfigSettings configSettings, final AlertDialog dialog, View v) {
        if (v.getId() == ResourceIds.notification_decline_button) {
            if ((configSettings != null) && (configSettings.isPushOptOutAllowed())) {
                getAppInstance().getConfigStore().disablePushNotifications();
            }
        }
        dialog.dismiss();
        launchMainActivity(true);
    }

    /**
     * Runs on the startup task's background thread. It unlocks the config store when the key store
     * is initialized, and reuses an existing mainIntent if there is one. Otherwise it sorts the
     * launch intent: config intents carrying an evt event become external URLs, view intents go to
     * URL confirmation, and other intents launch main directly. Config intents are stopped with
     * the missing-URL dialog when the matching feature is disabled.
     */
    private void routeStartupIntent(AsyncTask<Void, Void, Void> task) {
        if (keyStore.isInitialized()) {
            ensureStoreUnlocked();
        }
        getAppInstance().setLaunching(false);
        if (mainIntent != null) {
            finishWithMainLaunch();
            return;
        }
        launchIntent = getIntent();
        // ExternalUrl controls evt links and ApplyUrl controls configuration links; for config
        // intents whose data cannot be parsed, both must be enabled.
        boolean externalUrlAllowed = MstrApplication.getInstance().getFeaturePolicy().isEnabled(UrlFeature.ExternalUrl);
        boolean applyUrlAllowed = MstrApplication.getInstance().getFeaturePolicy().isEnabled(UrlFeature.ApplyUrl);

        // The "ConfigurationURLFromRestrictions" extra turns both features on for this launch.
        boolean isTestMode = launchIntent.getBooleanExtra("ConfigurationURLFromRestrictions", false);
        if (isTestMode) {
            externalUrlAllowed = true;
            applyUrlAllowed = true;
        }
        // Shown whenever a feature blocks the URL; its OK button launches main without a config
        // update.
        Runnable missingUrlRunnable = new Runnable() {
            @Override
            public void run() {
                if (urlDialog == null) {
                    urlDialog = new AlertDialog.Builder(MstrStartupActivity.this).create();
                    urlDialog.setMessage(getResources().getString(AppResourceIds.url_not_allowed_message));
                    urlDialog.setButton(
                            AlertDialog.BUTTON_POSITIVE,
                            getResources().getString(AppResourceIds.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    launchMainActivity(false);
                                }
                            }
                    );
                    urlDialog.setCanceledOnTouchOutside(false);
                }
                urlDialog.show();
            }
        };

        boolean launchMain = true;
        boolean configUpdate = false;
        if (isConfigIntent(launchIntent)) {
            Uri uri = UriUtils.parseUri(launchIntent.getDataString());
            if (uri != null) {
                // handleExternalUrl returns true only when it has started main and finished this
                // activity itself. An evt of "0", or one that is not a number, returns false, and
                // a normal main launch follows.
                if (hasEventParam(uri)) {
                    if (!externalUrlAllowed) {
                        runOnUiThread(missingUrlRunnable);
                        return;
                    }
                    launchMain = !handleExternalUrl(uri);
                } else if (isViewIntent()) {
                    // Drops a stale run: the given task is no longer the current startupTask, or
                    // it was cancelled because showStartupScreen replaced it.
                    if (task != startupTask || (task != null && task.isCancelled())) {
                        return;
                    }
                    // Only the instance registered in the application's weak reference goes on;
                    // any other instance finishes.
                    if (this != getAppInstance().getStartupActivityRef().get()) {
                        finish();
                        return;
                    }
                    if (!applyUrlAllowed) {
                        runOnUiThread(missingUrlRunnable);
                        return;
                    }
                    ServerConfig serverConfig = ((MstrApplication) getApplication()).getServerConfig();
                    // Recorded before the new configuration can replace it; the value is empty
                    // when there is no server config.
                    previousConfig = (serverConfig != null) ? serverConfig.toString() : "";
                    String url = UriUtils.getQueryParam(uri, "url");
                    // With a url parameter, the confirmation dialog drives the rest. Without one,
                    // configUpdate is set and main is launched with the fromConfiguration extra.
                    if (url != null && !isFinishing()) {
                        showUrlConfirmDialog(url, uri);
                        return;
                    }
                    configUpdate = true;
                }
            } else {
                // The config scheme matched but the data could not be parsed.
                if(!applyUrlAllowed || !externalUrlAllowed) {
                    runOnUiThread(missingUrlRunnable);
                    return;
                }
            }
        }
        if (launchMain) {
            launchMainActivity(configUpdate);
        }
    }

    /**
     * DpcStateHost callback from the key-store and config fragments. GET_OLD moves on only when
     * "success" is true, and otherwise finishes the whole task. GET_NEW moves to CONFIRM_NEW.
     * CONFIRM_NEW either goes back to a fresh GET_NEW, when the non-reuse extra is present, or
     * clears the reset extras and picks the next state. Every case then renders again.
     */
    @Override
    public void onDpcStateComplete(JSONObject result) {
        switch (startupState) {
            case GET_OLD:
                // A result without "success" counts as a failed key check.
                boolean oldKeyValid = result.optBoolean("success", false);
                if (oldKeyValid) {
                    if (isResettingFromSettings() || isResettingAfterExpiry()) {
                        startupState = StartupState.GET_NEW;
                    } else {
                        chooseStartupState();
                    }
                } else {
                    finishAffinity();
                }
                break;

            case GET_NEW:
                startupState = StartupState.CONFIRM_NEW;
                break;

            case CONFIRM_NEW:
                // Clearing newFragment makes showStartupScreen build a new ConfigFragment instead
                // of reusing the one already shown.
                if (hasDpcNonReuseExtra()) {
                    getIntent().removeExtra("dpcNonReuseNotSatisfied");
                    startupState = StartupState.GET_NEW;
                    newFragment = null;
                    break;
                }
                // Only one reset extra is removed per completion; "resettingFromSettings" is
                // checked first.
                if (isResettingFromSettings()) {
                    getIntent().removeExtra("resettingFromSettings");
                } else if (isResettingAfterExpiry()) {
                    getIntent().removeExtra("resettingAfterExpiry");
                }
                chooseStartupState();
                break;

            case NO_GUI:
                AppLog.warn(LOG_TAG, "Incorrect state: MstrStartupActvity.onDPCStateComplete");
                break;
        }
        // Rendering is posted to the UI thread, so the fragment transaction runs there whichever
        // thread delivered the result.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showStartupScreen();
            }
        });
    }

    /**
     * Every resource lookup in this activity, including those in applyLayoutSizes, goes through
     * FontScaleReset.resetFontScale.
     */
    @Override
    public Resources getResources() {
        return FontScaleReset.resetFontScale(super.getResources());
    }

    /**
     * In CONFIRM_NEW, back returns to GET_NEW before the default handling. During a settings reset
     * it behaves normally. During a config update or an expiry reset it only shows a toast.
     * Otherwise it cancels startup and finishes the whole task.
     */
    @Override
    public void onBackPressed() {
        LifecycleLogger.logLifecycle("onBackPressed", this);
        if (startupState == StartupState.CONFIRM_NEW) {
            setStartupState(StartupState.GET_NEW);
            super.onBackPressed();

        } else if (isResettingFromSettings()) {
            super.onBackPressed();

        } else if (configUpdating || isResettingAfterExpiry()) {

            LoadingIndicator.makeText(getApplicationContext(), AppResourceIds.please_wait_message, Toast.LENGTH_LONG).show();
        } else {
            // exiting is set before the cancel so that a routing pass already running does not
            // start main afterwards.
            exiting = true;
            if (startupTask != null) {
                startupTask.cancel(true);
            }
            super.finishAffinity();
        }
    }

    /**
     * Acts only on a real orientation change, and only while the fragment panel is not visible;
     * while a fragment is shown, the layout is left as it is. It waits for the next layout, then
     * inflates the startup layout again, reapplies sizes and restores the progress view if it had
     * been visible.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
            View statusView = findViewById(ResourceIds.fragment_panel);
            if (statusView != null && statusView.getVisibility() != View.VISIBLE) {
                boolean progressVisible = false;
                try {
                    View progress = findViewById(ResourceIds.progress_view);
                    progressVisible = (progress != null && progress.getVisibility() == View.VISIBLE);
                } catch (NoSuchFieldError e) {
                    Log.w(LOG_TAG, LogUtils.describe(e));
                }
                final View container = findViewById(android.R.id.content);
                final boolean progressWasVisible = progressVisible;
                container.addOnLayoutChangeListener(
                        new ViewUtils.LayoutChangeListener(container, new ViewUtils.LayoutChangeListener.Callback() {
                            @Override
                            public void onLayoutReady() {
                                setContentView(ResourceIds.startup_activity);
                                applyLayoutSizes();
                                if (progressWasVisible) {
                                    setProgressVisible(true);
                                }
                            }
                        }));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LifecycleLogger.logLifecycle("onCreate", this);
        super.onCreate(savedInstanceState);

        DisplayUtils.enableEdgeToEdge(this);

        MstrApplication.getInstance().getFeaturePolicy().attachActivity(MstrStartupActivity.this);
        getAppInstance().setStartupActivityRef(new WeakReference<>(MstrStartupActivity.this));

        // A launcher start in a task where this activity is not the root finishes the new instance
        // at once, and no startup work is done.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            finish();
            return;
        }

        // Intents with the login scheme are handed to LoginActivity, and this instance finishes.
        if (redirectToLogin()) {
            finish();
            return;
        }

        // schemeName will be null without this call
        schemeName = getString(AppResourceIds.config_scheme);

        // Starting point for the orientation comparison in onConfigurationChanged.
        lastOrientation = getResources().getConfiguration().orientation;
        

        ActivityHelper.applyTheme(this);

        // The layout must be set before applyLayoutSizes, which looks up its views.
        setContentView(ResourceIds.startup_activity);
         

        applyLayoutSizes();

        // Added at 1x1 pixels and given the application instance before it is attached.
        StartupLoadingView startupLoadingView = new StartupLoadingView(this, null);
        startupLoadingView.app = getAppInstance();
        addContentView(startupLoadingView, new ViewGroup.LayoutParams(1, 1));

        // When disk objects are not ready yet, initFromApp waits for the local
        // "mstrDiskObjectsReady" broadcast; the receiver stays registered until onDestroy.
        if (getAppInstance().isDiskObjectsReady()) {

            initFromApp();
        } else {

            configReadyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    initFromApp();
                }
            };
            IntentFilter filter = new IntentFilter("mstrDiskObjectsReady");
            LocalBroadcasts.getManager(this).register(configReadyReceiver, filter);
        }

        // Forwarding runs on every creation that gets this far, whether or not disk objects are
        // ready.
        forwardAlertEvents();
        getAppInstance().onStartupCreated();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcasts.getManager(this).unregister(configReadyReceiver);
        LocalBroadcasts.getManager(this).unregister(mainReadyReceiver);
    }

    @Override
    protected void onNewIntent(final Intent newIntent) {
        LifecycleLogger.logLifecycle("onNewIntent", this);
        super.onNewIntent(newIntent);

        // If we are not done initializing state
        if (!getAppInstance().isDiskObjectsReady()) {

            // the new intent is handled once the disk objects are ready
            if (mainReadyReceiver != null) {
                // Any earlier pending receiver is dropped, so only the latest intent is handled
                // once disk objects are ready.
                LocalBroadcasts.getManager(this).unregister(mainReadyReceiver);
            }

            // The receiver captures newIntent, which is applied through handleNewIntent when the
            // broadcast arrives.
            mainReadyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    handleNewIntent(newIntent);
                }
            };

            IntentFilter filter = new IntentFilter("mstrDiskObjectsReady");
            LocalBroadcasts.getManager(this).register(mainReadyReceiver, filter);
            return;
        }
        handleNewIntent(newIntent);
    }

    @Override
    protected void onPause() {
        LifecycleLogger.logLifecycle("onPause", this);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_NOTIFICATION_PERMISSION) {
            final ServerConfig serverConfig = getAppInstance().getServerConfig();
            final ConfigSettings configSettings = serverConfig != null ? serverConfig.getSettings() : null;
            // Push is turned off only when the first result is an actual denial and opt-out is
            // allowed; an empty result array leaves push as it is. Main launches as a config
            // update in every case.
            if (configSettings != null && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (configSettings.isPushOptOutAllowed()) {
                    getAppInstance().getConfigStore().disablePushNotifications();
                }
            }
            launchMainActivity(true);
        }
    }

    @Override
    protected void onRestart() {
        LifecycleLogger.logLifecycle("onRestart", this);
        super.onRestart();
    }

    @Override
    protected void onResume() {
        LifecycleLogger.logLifecycle("onResume", this);
        super.onResume();
        // Marks the application as in the foreground each time this activity resumes.
        MstrApplication.getInstance().setInBackground(false);
    }

    @Override
    protected void onStop() {
        LifecycleLogger.logLifecycle("onStop", this);
        super.onStop();
    }

    /**
     * @return whether current activity is response for handling "View" intent
     * (activation via custom URL scheme)
     */
    public boolean isViewIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        // Intents reopened from the recent-tasks list carry this flag, and they are not treated as
        // view intents, so the same URL is not applied again.
        boolean launchedFromHistory =
                ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);

        return Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
                && isConfigIntent(intent) && !launchedFromHistory;
    }

    /**
     * The application object is cast directly to MstrApplication.
     */
    private MstrApplication getAppInstance() {
        return (MstrApplication) getApplication();
    }

    /**
     * Must run after disk objects are ready, because it reads the key store and the config manager
     * from the application. configChanged has to be computed before beginStartupFlow reads it.
     */
    private void initFromApp() {
        keyStore = getAppInstance().getKeyStore();
        configManager = getAppInstance().getConfigManager();
        configChanged = hasConfigIdChanged();
        ServerConfig serverConfig = MstrApplication.getInstance().getServerConfig();
        // A server config asking for it makes all connections reset before startup continues.
        if (serverConfig != null && serverConfig.getSettings().shouldResetConnections()) {
            ConnectionManager.getInstance().resetConnections();
        }
        beginStartupFlow();
    }

    /**
     * The new intent always replaces the current one, but only a changed configurationID resets
     * the UI and restarts the flow.
     */
    private void handleNewIntent(Intent intent) {
        setIntent(intent);
        // The assignment stores the comparison in configChanged, and the same value decides the
        // branch.
        if (configChanged = hasConfigIdChanged()) {
            resetStartupUi();
            beginStartupFlow();
        }
    }

    /**
     * Returns false when evt is "0" or not an integer, leaving the normal launch to the caller.
     * For any other number, for example evt=5, it starts NativeMainActivity with the whole data
     * string unless the user is exiting, finishes this activity, and returns true.
     */
    private boolean handleExternalUrl(Uri intentUri) {
        String strEvent = UriUtils.getQueryParam(intentUri, "evt");
        try {
            // The caller has already checked that evt is not empty.
            int eventId = Integer.valueOf(strEvent);
            switch (eventId) {
                case 0:
                    return false;
            }
        } catch (NumberFormatException e) {
            DebugLogger.logException(e);
            return false;
        }

        if (!exiting) {
            Intent intent = new Intent(this, NativeMainActivity.class);
            intent.putExtra("com.ralrerix.android.webapp.ExternalUrl", getIntent().getDataString());
            startActivity(intent);
            overridePendingTransition(0, AnimIds.exit_animation);
        }
        finish();
        return true;
    }

    private boolean redirectToLogin() {
        if (!intentHasScheme(getIntent(), getString(AppResourceIds.login_scheme))) {
            return false;
        }
        Intent loginIntent = new Intent(this, LoginActivity.class);
        loginIntent.setData(getIntent().getData());
        loginIntent.putExtras(getIntent());
        // CLEAR_TOP with SINGLE_TOP reuses an existing LoginActivity on top of its task instead of
        // stacking a second one.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(loginIntent);
        return true;
    }

    /**
     * Called from routeStartupIntent only when the key store is initialized.
     */
    private void ensureStoreUnlocked() {
        unlockConfigStore();
    }

    /**
     * Does nothing when the store is already unlocked. Otherwise an invalid password throws
     * SQLiteException out of the caller's background thread. On success, the app upgrade is
     * recorded, then the store is opened, its config and theme tables are initialized, and the
     * result is committed, in that order.
     */
    private void unlockConfigStore() {
        ConfigStore config = configManager.getConfigStore();
        if (!configManager.isStoreUnlocked()) {
            if (!config.isPasswordValid()) {
                throw new SQLiteException("Password not valid");
            }

            logAppUpgrade();

            config.open();
            config.initConfigTable();
            config.initThemeTable();
            configManager.commit();
        }
    }

    private boolean hasDpcNonReuseExtra() {
        return getIntent().hasExtra("dpcNonReuseNotSatisfied");
    }

    /**
     * A back-key exit only finishes this activity without starting main.
     */
    private void finishWithMainLaunch() {
        if (!exiting && mainIntent != null) {
            startActivity(mainIntent);
            overridePendingTransition(0, AnimIds.exit_animation);
        }
        finish();
    }

    /**
     * Does nothing once the activity is finishing. It may be called from a background thread, so
     * hiding the progress view is posted to the UI thread. If a config update still needs an
     * upgrade, or the key store is not initialized, the key check runs again instead of launching.
     * mainIntent is kept, so the next routing pass starts it through finishWithMainLaunch.
     */
    private void launchMainActivity(boolean configUpdate) {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setProgressVisible(false);
            }
        });

        mainIntent = new Intent(this, NativeMainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // A config update sends the fromConfiguration flag and the previous config string;
        // otherwise the original launch intent's extras and action are passed on.
        if (configUpdate) {
            AppLog.info(LOG_TAG, "Launching main activity after reloading config...");
            mainIntent.putExtra("fromConfiguration", Boolean.TRUE);
            mainIntent.putExtra("oldConfig", previousConfig);
        } else if (launchIntent != null) {
            mainIntent.putExtras(launchIntent);
            if (launchIntent.getAction() != null) {
                mainIntent.setAction(launchIntent.getAction());
            }
        }

        if ((configUpdate && requiresConfigUpgrade()) || !keyStore.isInitialized()) {
            new StartupKeyCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            finishWithMainLaunch();
        }
    }

    private void beginStartupFlow() {
        // The keys count as missing only when DPC is enabled and the key store lacks the
        // "mstrKeys" entry.
        keysMissing = configManager.isDpcEnabled() && !keyStore.hasKey("mstrKeys");

        // With a changed config and missing keys, the current state is rendered directly without a
        // key check. From NO_GUI, as set at construction and by resetStartupUi, this goes straight
        // to routing.
        if (configChanged && keysMissing) {
            showStartupScreen();
        } else {
            new StartupKeyCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * A non-null token selects the scanned config stored in the key store, and null selects
     * ConfigManager's default config; the token itself is stored first in both cases.
     */
    private void applyServerConfig(String dpcToken) {
        keyStore.setToken(dpcToken);
        String scannedConfig = null;
        if (dpcToken != null) {
            scannedConfig = keyStore.getScannedConfig();
        }
        else {
            scannedConfig = ConfigManager.getDefaultConfig();
        }
        configManager.setScannedConfig(scannedConfig);
    }

    /**
     * Returns true when it has taken over the flow with a dialog or a permission request, whose
     * callbacks later launch main. It returns false when the caller should launch main itself, for
     * example when the activity is finishing, there is no server config, prompting is off, or the
     * device is offline.
     */
    private boolean requestNotificationsIfNeeded() {
        if (isFinishing() || isDestroyed()) {
            return false;
        }
        final ServerConfig serverConfig = getAppInstance().getServerConfig();
        if (serverConfig == null) {
            return false;
        }
        final ConfigSettings configSettings = serverConfig.getSettings();
        if (configSettings.shouldPromptForNotifications() && ConnectivityUtils.isConnected(this)) {
            // From API 33 (TIRAMISU), the runtime permission is requested when notifications are
            // off. If they are already enabled, or on older versions, only the in-app dialog is
            // shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm.areNotificationsEnabled()) {
                    showNotificationDialog(configSettings);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{"android.permission.POST_NOTIFICATIONS"},
                            REQUEST_CODE_NOTIFICATION_PERMISSION);
                }
            } else {
                showNotificationDialog(configSettings);
            }
            return true;
        }
        return false;
    }

    private void showNotificationDialog(final ConfigSettings configSettings) {

        // The settings name is wrapped in double quotes before it is inserted into the prompt
        // format.
        String message = String.format(getString(AppResourceIds.notification_prompt_format), "\"" + getString(AppResourceIds.notifications_setting_name) + "\"");

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        final View view = LayoutInflater.from(this).inflate(ResourceIds.notification_dialog, null);
        ((TextView) view.findViewById(ResourceIds.notification_message)).setText(message);
        // A single handler serves both buttons and tells them apart by view id in
        // handleNotificationChoice.
        View.OnClickListener handler = (View v) -> {
            handleNotificationChoice(configSettings, dialog, v);
        };
        view.findViewById(ResourceIds.notification_accept_button).setOnClickListener(handler);
        view.findViewById(ResourceIds.notification_decline_button).setOnClickListener(handler);
        dialog.setView(view);
        // The dialog cannot be cancelled, so one of the two buttons must be pressed.
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    /**
     * Carries the data for one configuration load. configUri is null on the path without
     * credentials, and uri holds the query parameters that loadMobileConfiguration reads.
     */
    private class ConfigLoadRequest {
        public Intent intent;
        public MstrStartupActivity activity;
        public String configUrl;
        public URI configUri;
        public Uri uri;
        public String csUrl;

        ConfigLoadRequest(Intent intent, MstrStartupActivity act, String tempConfigURL,
                          URI newConfigURL, Uri newUri, String csURL) {
            this.intent = intent;
            activity = act;
            configUrl = tempConfigURL;
            configUri = newConfigURL;
            uri = newUri;
            csUrl = csURL;
        }
    }

    /**
     * Loads a configuration in the background. Any throwable gives false and an error dialog. On
     * success, onPostExecute either hands control to the notification prompt or launches main as a
     * config update. A failure leaves main to the error dialog's buttons.
     */
    private class ConfigLoadTask extends AsyncTask<ConfigLoadRequest, Void, Boolean> {
        @Override
        protected Boolean doInBackground(ConfigLoadRequest... objs) {
            ConfigLoadRequest req = objs[0];
            boolean ret = true;
            try {
                // The network manager is reset before every load, and loadMobileConfiguration
                // initializes it again with the request's csUrl.
                NetworkManager.getInstance().reset();
                ret = loadMobileConfiguration(req);
            } catch (Throwable ex) {
                // a failure while loading is reported like an error answer
                ret = false;
                // parseErrorMessage(null) gives "Unknown error.", so any exception shows that
                // text.
                showErrorMessage(parseErrorMessage(null));
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                    // check connectivity and launch dialog if needed before launching the main activity
                    if (!requestNotificationsIfNeeded()) {
                        launchMainActivity(true);
                    }
            }
        }
    }

    private class StartupKeyCheckTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // The state is reset to NO_GUI on each run before a new one is chosen.
            setStartupState(StartupState.NO_GUI);
            // The store is prepared first so the hasKey and isLoaded checks that follow see it. No
            // "mstrKeys" key leads to the configuration state, a loaded store leads to the startup
            // state, and otherwise a load with no password is tried.
            keyStore.prepare(STORE_TYPE, "mstrKeys");
            if (!keyStore.hasKey("mstrKeys")) {
                chooseConfigState();
            } else if (keyStore.isLoaded()) {
                chooseStartupState();
            } else {
                checkKeyStorage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showStartupScreen();
        }
    }

    /**
     * Runs on ConfigLoadTask's background thread. It validates the URL, fetches and checks the
     * JSON, rejects a config made for the other device type, then loads and saves the config and
     * commits. Any error text is shown at the end.
     */
    @MSTRLogInclude(tag = MSTRLogFeature.MobileConfiguration)
    private boolean loadMobileConfiguration(ConfigLoadRequest request) throws Throwable {
        // The wspwd value is masked in the log: "wspwd=abc&x=1" is logged as "wspwd=***&x=1".
        AppLog.info(LOG_TAG, "Found request to load mobile configuration. URL="
                + request.configUrl.replaceAll("wspwd=[^&]*", "wspwd=***"));

        String errorMessage = "";
        boolean success = false;
        // The URL must parse as a URI and carry taskContentType=JSON, compared without regard to
        // case.
        if (isValidConfigUrl(request)) {
            NetworkManager.getInstance().initialize(getAppInstance(), request.csUrl);
            // Only the configuration URL is set in the request parameters; the other fields are
            // empty strings.
            ConfigRequestParams requestParams = new ConfigRequestParams("",
                    request.configUrl, "",
                    "", "");
            requestParams.isConfigRequest = true;
            ConfigFetcher fetcher = new ConfigFetcher(requestParams, this);


            String result = fetcher.fetch();

            // Success needs both a successful fetch and valid JSON; otherwise the body is read for
            // an error message.
            boolean fetched = fetcher.isSuccessful() && JsonParser.isValidJson(result);
            if (fetched) {
                DebugLogger.logInfo("Call to retrieve mobile configuration SUCCEEDED.");

                ServerConfig serverConfig = new ServerConfig(result);
                // XOR flags a mismatch only when exactly one of the two is a tablet: a tablet
                // config on a phone gives true, and a tablet config on a tablet gives false.
                boolean isConfigWrongDevice =
                        serverConfig.isTablet() ^ getAppInstance().isTablet();
                if (isConfigWrongDevice) {
                    AppLog.info(LOG_TAG, "Config device type does not match device: " +
                            "cfg.istab=" + serverConfig.isTablet() +
                            ", device=" + (getAppInstance().isTablet() ? "tablet" : "phone"));
                    errorMessage = getString(AppResourceIds.invalid_configuration);
                } else {
                    // A changed id resets the configuration, except when the keys are missing and
                    // the current config still equals the saved one. In that case only the key
                    // store is being reset and the configuration is kept.
                    if (configChanged && (!keysMissing || !getAppInstance().getConfigManager().getCurrentConfig().equals(getAppInstance().getConfigStore().getSavedConfig()))) {
                        // dont reset configuration when only keystore is getting reset.
                        configManager.resetConfiguration();
                    }

                    // Load ServerConfig object
                    ServerConfig appDelegateServerConfig = getAppInstance().getServerConfig();
                    // The JSON is loaded into the application's existing ServerConfig, not into
                    // the one built above for the device check.
                    appDelegateServerConfig.loadFromJson(result);
                    // if this url has credentials, register them
                    String authType = UriUtils.getQueryParam(request.uri, "wsam");
                    // Credentials are registered for any wsam value except "1"; without wsam, none
                    // are registered.
                    if (authType != null && !"1".equals(authType)) {
                        appDelegateServerConfig.registerCredentials(request.configUri, request.uri);
                    }

                    // Save ServerConfig to file
                    ConfigStore configStore = getAppInstance().getConfigStore();
                    // The cache is cleared before the new config is saved. The intent is marked
                    // with savedConfig, then the URL and the current time are stored, and all of
                    // it is committed.
                    configStore.getCache().clear();
                    configStore.saveConfig(appDelegateServerConfig.toJson().toString(), null);
                    getIntent().putExtra("savedConfig", true);
                    configStore.setConfigUrl(request.configUrl);
                    configStore.setLastUpdated(System.currentTimeMillis());

                    configManager.commit();
                    success = true;
                }
            } else {
                errorMessage = parseErrorMessage(result);
            }
        } else {
            errorMessage = getString(AppResourceIds.invalid_configuration);
        }

        if (!success && !TextUtils.isEmpty(errorMessage)) {
            DebugLogger.logError("Call to retrieve mobile configuration FAILED! Returned: " + errorMessage);
        }

        // Called on success as well; showErrorMessage ignores the empty message, so no dialog
        // appears then.
        showErrorMessage(errorMessage);
        return success;
    }

    /**
     * Records whether the app was upgraded, only when upgrade tracking is enabled. Any exception
     * is logged and ignored.
     */
    private void logAppUpgrade() {
        if (!ViewUtils.isUpgradeTrackingEnabled()) {
            return;
        }

        Context context = MstrApplication.getInstance();
        try {
            int versionCode = -1;
            boolean isAppUpgraded = false;

            // If this key doesn't exist, return default -1 to indicate it is not saved before.
            final String KEY_APP_VERSION_CODE = "versionCode";
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // -1 means no version code has been saved yet.
            versionCode = prefs.getInt(KEY_APP_VERSION_CODE, -1);

            // Compare the version code and save.
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);

            // With nothing saved, an upgrade is inferred from the package times; a fresh install
            // has equal first-install and last-update times, so it gives false.
            if (versionCode == -1) {
                // if there is no versionCode info, compare the firstInstallTime & lastUpdateTime
                isAppUpgraded = packageInfo.firstInstallTime < packageInfo.lastUpdateTime;
            } else {
                // A stored code of 3 against an installed code of 4 counts as an upgrade.
                isAppUpgraded = versionCode < packageInfo.versionCode;
            }
            if (isAppUpgraded) {
                boolean isNativeApp = getResources().getBoolean(BoolIds.is_native_app);
                if (isNativeApp) {
                    AppUpgradeReceiver.setAppUpgraded(context, true);
                }
            }
            // The current code is saved after an upgrade or on the first run, so the next check
            // compares against it.
            if (isAppUpgraded || versionCode == -1) {
                prefs.edit().putInt(KEY_APP_VERSION_CODE, packageInfo.versionCode).apply();
            }
        } catch (Exception e) {
            DebugLogger.logException(e);

        }
    }

    /**
     * Shows progress, then loads at once when authMode is missing or "1". Any other mode needs the
     * URL to parse and pass host validation before the credential dialog appears; a syntax error
     * is logged and the method returns.
     */
    private void handleConfigUri(String tempConfigURL, Uri uri) {
        URI newConfigURL;
        setProgressVisible(true);
        String authType = UriUtils.getQueryParam(uri, "authMode");

        String csUrl = UriUtils.getQueryParam(uri, "csUrl");
        if (authType == null || "1".equals(authType)) {
            startConfigLoad(tempConfigURL, null, uri, csUrl);
            return;
        }
        try {
            newConfigURL = new URI(tempConfigURL);
            UriUtils.validateHost(newConfigURL.getHost());
        } catch (URISyntaxException e) {
            DebugLogger.logTaggedError(LOG_TAG, "URISyntaxException: " + e.toString());
            return;
        }
        showCredentialDialog(tempConfigURL, authType, csUrl);
    }

    /**
     * These static accessors are how ConfirmUrlRunnable and its listeners reach private state and
     * methods of the activity.
     */
    static AlertDialog getErrorDialog(MstrStartupActivity activity) {
        return activity.errorDialog;
    }

    static void setErrorDialog(MstrStartupActivity activity, AlertDialog dialog) {
        activity.errorDialog = dialog;
    }

    static void proceedWithConfigUri(MstrStartupActivity activity, String url, Uri uri) {
        activity.handleConfigUri(url, uri);
    }

    /**
     * Launches main without a config update, leaving the URL unapplied.
     */
    static void proceedWithoutConfigUri(MstrStartupActivity activity) {
        activity.launchMainActivity(false);
    }

    /**
     * Asks for a user name and password in a dialog that cannot be cancelled. Login rebuilds the
     * configuration URL with the credentials and starts the load, while Cancel shows an error
     * notice whose dismissal launches main without a config update.
     */
    private void showCredentialDialog(String tempConfigURL, String authType, String csUrl) {
        final Dialog dialog = new Dialog(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        dialog.setContentView(ResourceIds.credentials_dialog);
        dialog.setTitle(AppResourceIds.credentials_title);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        class CredentialLoginListener implements View.OnClickListener {
            Dialog dialog;
            String baseUrl;
            String authMode;
            String csUrl;

            CredentialLoginListener(Dialog dialogParam, String url, String auth, String csUrl) {
                this.dialog = dialogParam;
                this.baseUrl = url;
                this.authMode = auth;
                this.csUrl = csUrl;
            }

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                try {
                    EditText usernameView = dialog.findViewById(ResourceIds.username_input);
                    EditText passwordView = dialog.findViewById(ResourceIds.password_input);
                    // Both values are URL-encoded before they are appended, so "a b&c" becomes
                    // "a+b%26c" and cannot break the query.
                    String username = URLEncoder.encode(usernameView.getText().toString(), "UTF8");
                    String password = URLEncoder.encode(passwordView.getText().toString(), "UTF8");

                    // The parameters are appended with '&', so the base URL must already carry a
                    // query string.
                    String url = new StringBuilder(baseUrl)
                            .append("&wsam=").append(authMode)
                            .append("&wsuid=").append(username)
                            .append("&wspwd=").append(password)
                            .toString();

                    URI newConfigURL = null;
                    try {
                        newConfigURL = new URI(url);
                    } catch (URISyntaxException e) {
                    }

                    if (newConfigURL != null) {
                        Uri uri = Uri.parse(url);
                        startConfigLoad(url, newConfigURL, uri, csUrl);
                    }
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        dialog.findViewById(ResourceIds.login_button).setOnClickListener(
                new CredentialLoginListener(dialog, tempConfigURL, authType, csUrl)
        );

        class ExitConfirmListener implements View.OnClickListener {
            Dialog dialog;
            Activity parent;

            ExitConfirmListener(Dialog dialogParam, Activity parentParam) {
                this.dialog = dialogParam;
                this.parent = parentParam;
            }

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Any way of closing this notice — OK, the back key or a touch outside — goes
                // through the cancel listener and launches main.
                AlertDialog alertDialog = new AlertDialog.Builder(parent).create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.setTitle(AppResourceIds.error_title);
                alertDialog.setMessage(getString(AppResourceIds.credentials_cancelled_message));

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        getString(AppResourceIds.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        launchMainActivity(false);
                    }
                });

                // The notice is skipped when the parent activity is already finishing.
                if (!parent.isFinishing()) {
                    alertDialog.show();
                }
            }
        }
        dialog.findViewById(ResourceIds.cancel_button).setOnClickListener(
                new ExitConfirmListener(dialog, this)
        );

        dialog.show();
    }

    private void setStartupState(StartupState state) {
        startupState = state;
    }

    /**
     * An upgrade need takes priority and also sets configUpdating. A settings reset asks for the
     * old key, and in any other case no screen is shown.
     */
    private void chooseStartupState() {
        if (requiresConfigUpgrade()) {
            chooseConfigState();
            // configUpdating is set after chooseConfigState has chosen the state, and it stays set
            // for the life of the activity.
            configUpdating = true;
        } else if (isResettingFromSettings()) {
            setStartupState(StartupState.GET_OLD);
        } else {
            setStartupState(StartupState.NO_GUI);
        }
    }

    /**
     * Shows the config fragment when the application has a DPC state that is not disabled.
     * Otherwise the state is NO_GUI, and a pending key reset first applies the default config.
     */
    private void chooseConfigState() {
        if ((getAppInstance() != null && getAppInstance().getDpcState() != null)
                && !getAppInstance().getDpcState().isDisabled()) {
            setStartupState(StartupState.GET_NEW);
            return;
        }
        // Both branches end in NO_GUI; only a pending reset changes the scanned config.
        if (keyStore.isResetPending()) {
            applyServerConfig(null);
            setStartupState(StartupState.NO_GUI);
        } else {
            setStartupState(StartupState.NO_GUI);
        }
    }

    /** Attempts to load keystore with given password. */
    private boolean loadKeyStore(String password) {
        boolean isKeyStoreLoaded = false;
        try {
            isKeyStoreLoaded = keyStore.load(STORE_TYPE, "mstrKeys", password);

            if (!isKeyStoreLoaded) {
                DebugLogger.logVerbose("load key storage failed, the reason might be p was wong!");
            }
        } catch (EOFException e) {
            showFatalError("KeyStore corrupt. Removing", this.getExitListener());
            keyStore.deleteStoreFile();
            keyStore.removeKey("mstrKeys");
        } catch (IOException e) {
            AppLog.error(LOG_TAG, "Failed to load keystore from disk: " + e.getMessage(), e);
        }
        return isKeyStoreLoaded;
    }

    /** Checks that the encryption keystore is valid if the config exists */
    private void checkKeyStorage() {
        if (loadKeyStore(null)) {
            chooseStartupState();
        } else {
            boolean isNativeApp = this.getResources().getBoolean(BoolIds.is_native_app);
            if (isNativeApp && !configManager.isDpcEnabled()) {
                DebugLogger.logTagged("RESTORE_DEF_CONFIG", "first key storage loading failed while dpc off, now restore the config.");
                DpcResetter.reset(this, "DEFAULT_DPC");
                keyStore.clear();
                configManager.resetConfiguration();
                // Delete ks file and reload KS
                keyStore.deleteStoreFile();
                keyStore.removeKey("mstrKeys");
                keyStore.setToken(null);
                // If the retry also fails, the state stays NO_GUI as set by StartupKeyCheckTask.
                if (loadKeyStore(null)) {
                    chooseStartupState();
                }
            } else {
                setStartupState(StartupState.GET_OLD);
            }
        }
    }

    private void setProgressVisible(boolean visible) {
        try {
            View statusView = findViewById(ResourceIds.progress_view);
            if (statusView != null) {
                // INVISIBLE rather than GONE keeps the progress view's space in the layout.
                statusView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        } catch (NoSuchFieldError e) {
            Log.w(LOG_TAG, LogUtils.describe(e));
        }

    }

    /** Shows the appropriate fragment for the current StartupState. */
    private void showStartupScreen() {
        switch (startupState) {
            case GET_OLD:
                if (oldFragment == null) {
                    oldFragment = new KeyStoreFragment();
                    Bundle arguments = new Bundle();
                    arguments.putSerializable("CurrentStoreType", STORE_TYPE);
                    oldFragment.setArguments(arguments);
                    oldFragment.setListener(this);
                }
                showFragment(oldFragment);
                break;
            case GET_NEW:
                if (newFragment == null) {
                    newFragment = new ConfigFragment();
                    Bundle arguments = new Bundle();
                    arguments.putInt("ParentViewId", ResourceIds.fragment_container);
                    newFragment.setArguments(arguments);
                    newFragment.setListener(this);
                }
                showFragment(newFragment);
                break;
            case NO_GUI:
                Bundle bundle = getIntent().getExtras();
                // A missing extras bundle counts as main not being initialized.
                if (bundle != null && bundle.getBoolean("mainAlreadyInitialized")) {
                    finish();
                } else {
                    // Without an initialized key store and without a config change, nothing starts
                    // and only a warning is logged.
                    if (keyStore.isInitialized() || configChanged) {
                        // finish any existing startup
                        if (startupTask != null) {
                            // The old task is cancelled so that its routeStartupIntent run sees it
                            // is stale and stops.
                            startupTask.cancel(true);
                        }

                        // The task passes itself to routeStartupIntent, which compares it with
                        // startupTask to drop superseded runs.
                        startupTask = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                routeStartupIntent(this);
                                return null;
                            }
                        };

                        // The startup task starts only after the crash prompt is dismissed; each
                        // button only changes the crash-report state.
                        if (CrashReporter.reporter.hasCrashed()) {
                            ConfirmDialogs.show(this,
                                    false,
                                    "CrashReport",
                                    "App has crashed last time, do you want to report this problem?",
                                    "Cancel", "Send Report",
                                    new ConfirmDialogs.PositiveHandler() {
                                        @Override
                                        public void onClick(AlertDialog dialog) {
                                            CrashReporter.reporter.setCrashed(false);
                                        }
                                    },
                                    new ConfirmDialogs.NegativeHandler() {
                                        @Override
                                        public void onClick(AlertDialog alertDialog) {
                                            CrashReporter.reporter.sendReport();
                                        }
                                    },
                                    new ConfirmDialogs.DismissHandler() {
                                        @Override
                                        public void onDismiss() {

                                            startupTask.execute();
                                        }
                                    });
                        } else {

                            startupTask.execute();
                        }
                    } else {
                        AppLog.warn(LOG_TAG, "Rendering NO_GUI without starting main!!!");
                    }
                }
                // Reached only in the NO_GUI case.
                StartupMonitor.onStartupRendered();
        }
    }

    private void showFragment(Fragment fragment) {
        // The panel is made visible first, and the fragment then replaces whatever is in the
        // container; the commit is applied asynchronously by the fragment manager.
        findViewById(ResourceIds.fragment_panel).setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .replace(ResourceIds.fragment_container, fragment)
                .commit();

    }

    private void resetStartupUi() {
        Fragment existingFragment = getSupportFragmentManager().findFragmentById(ResourceIds.fragment_container);
        if (existingFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(existingFragment).commit();
        }
        findViewById(ResourceIds.fragment_panel).setVisibility(View.INVISIBLE);
        oldFragment = null;
        newFragment = null;
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        startupState = StartupState.NO_GUI;
        // Clearing mainIntent makes the next routing pass build a fresh intent instead of
        // launching the old one.
        mainIntent = null;
    }

    private void showErrorMessage(String errorMessage) {
        if (!TextUtils.isEmpty(errorMessage)) {
            // A null or empty message shows nothing; otherwise the suffix is added on a new line.
            errorMessage += "\n" + getString(AppResourceIds.error_message_suffix);
            final String text = errorMessage;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            new ContextThemeWrapper(MstrStartupActivity.this, android.R.style.Theme_Holo_Light_Dialog));
                    builder.setTitle(AppResourceIds.error_title)
                            .setMessage(text)
                            .setPositiveButton(getString(AppResourceIds.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            launchMainActivity(false);
                                        }
                                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            launchMainActivity(false);
                        }
                    });

                    // OK and cancel both launch main without a config update; nothing is shown
                    // once the activity is finishing.
                    if (!isFinishing()) {
                        builder.show();
                    }
                }
            });
        }
    }

    /**
     * Posted to the UI thread because routeStartupIntent calls this from the startup task's
     * background thread.
     */
    private void showUrlConfirmDialog(String tempConfigURL, Uri uri) {
        this.runOnUiThread(new ConfirmUrlRunnable(this, tempConfigURL, uri));
    }



    private boolean isValidConfigUrl(ConfigLoadRequest request) {
        boolean result = false;
        try {
            new URI(request.configUrl);
            // A missing taskContentType gives false and logs an error; a URI syntax error gives
            // false without a log.
            result = "JSON".equalsIgnoreCase(UriUtils.getQueryParam(
                    Uri.parse(request.configUrl), "taskContentType"));
            if (!result) {
                Log.e(LOG_TAG, "Attempted to load illegal configuration");
            }
        } catch (URISyntaxException e) {
            result = false;
        }
        return result;
    }

    private boolean requiresConfigUpgrade() {
        DpcState storedDpcState = keyStore.getDpcState();
        DpcState appDpcState = getAppInstance().getDpcState();
        if (storedDpcState == null) {
            return true;
        }
        // A change between enabled and disabled in either direction needs an upgrade.
        if (storedDpcState.isDisabled() ^ appDpcState.isDisabled()) {
            return true;
        }
        // When both are enabled, an upgrade is needed if the stored version is lower, or if the
        // app now requires passcode, encryption or wipe and the stored state did not. For example,
        // stored version 2 without passcode against app version 2 with passcode gives true.
        if (!appDpcState.isDisabled()) {
            // The non-short-circuit & on booleans gives the same result as &&, with both sides
            // evaluated.
            if (storedDpcState.getVersion() < appDpcState.getVersion()
                    || (!storedDpcState.requiresPasscode() & appDpcState.requiresPasscode())
                    || (!storedDpcState.requiresEncryption() & appDpcState.requiresEncryption())
                    || (!storedDpcState.requiresWipe() & appDpcState.requiresWipe())) {
                return true;
            }
            return false;
        }
        return false;
    }

    private String parseErrorMessage(String s) {
        // Attempt to show error from response to user.
        String errorMessage = "Unknown error.";
        if (!TextUtils.isEmpty(s)) {
            try {
                JSONObject json = JsonParser.parse(s);
                String errorMsg = json.optString("message");
                int statusCode = json.optInt("status", 0);
                // A body with a message gives that message. No message with status 404 gives "404
                // error.". Neither, or a body that is not valid JSON, keeps "Unknown error.".
                if (TextUtils.isEmpty(errorMsg) && statusCode == 0) {
                    errorMessage = "Unknown error.";
                } else if (TextUtils.isEmpty(errorMsg)) {
                    errorMessage = statusCode + " error.";
                } else {
                    errorMessage = errorMsg;
                }
            } catch (JSONException je) {
                // No error message was parsed.
            }
        }
        return errorMessage;
    }

    private DialogInterface.OnDismissListener getExitListener() {
        return new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishAffinity();
            }
        };
    }

    private void showFatalError(String message, DialogInterface.OnDismissListener onExit) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(getString(AppResourceIds.ok), null)
                .setTitle(AppResourceIds.fatal_error_title)
                .setMessage(message);

        // The builder is prepared on the calling thread and shown on the UI thread. The dismiss
        // listener is attached after show(), and the OK button has no listener of its own, so it
        // only dismisses.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    AlertDialog alert = builder.show();
                    alert.setCanceledOnTouchOutside(true);
                    alert.setOnDismissListener(onExit);
                }
            }
        });
    }

    private void startConfigLoad(String tempConfigURL, URI newConfigURL, Uri newUri, String csUrl) {
        // Runs on ExecutorProvider's executor instead of the AsyncTask default, and carries the
        // current launchIntent.
        new ConfigLoadTask().executeOnExecutor(
                ExecutorProvider.getExecutor(), new ConfigLoadRequest(launchIntent, this, tempConfigURL, newConfigURL, newUri, csUrl));
    }

    /**
     * A string "alertEvents" extra is passed on unchanged, in an explicit broadcast to
     * AlertNotificationCancelledReceiver.
     */
    private void forwardAlertEvents() {
        Intent intent = getIntent();
        String alertEvents = intent.getStringExtra("alertEvents");
        if (alertEvents != null) {
            Intent forwardIntent = new Intent(this, AlertNotificationCancelledReceiver.class);
            forwardIntent.putExtra("alertEvents", alertEvents);
            sendBroadcast(forwardIntent);
        }
    }

    /**
     * Sets the title fonts and sizes, then sizes the top spacer and bottom margin as fractions of
     * screen height. For example, with a height of 2000 px, a bottom fraction of 0.1 gives a 200
     * px margin, and a top fraction of 0.25 less a 60 px status bar gives 440 px. A missing id
     * field is logged.
     */
    private void applyLayoutSizes() {
        try {
            // set title font size
            Resources res = getResources();
            // Title and subtitle both get the orientation-specific size in pixels.
            int titleResId = res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?

                    DimenIds.title_size_portrait : DimenIds.title_size_landscape;
            int titleTextSize = res.getDimensionPixelSize(titleResId);
            // The font is loaded from the app's assets on every call.
            Typeface face = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");

            TextView tv = findViewById(ResourceIds.title_text);
            if (tv != null) {
                tv.setTypeface(face);
                String rawString = getString(AppResourceIds.startup_title);

                tv.setText(

                        ViewUtils.formatTitle(rawString));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
            }

            tv = findViewById(ResourceIds.subtitle_text);
            if (tv != null) {
                tv.setTypeface(face);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
            }

            tv = findViewById(ResourceIds.status_text);
            if (tv != null) {
                tv.setTypeface(face);
            }

            // screen height
            int screenH;
            View containerView = findViewById(ResourceIds.bottom_container);
            View topSpacerView = findViewById(ResourceIds.top_spacer);
            // Without either view, the height-based sizing is skipped.
            if (containerView == null && topSpacerView == null) {
                // when there's no following code to apply settings,
                // we don't need below code involving screen size calculation.
                return;
            }
            // From API 35, the height comes from DisplayUtils; below that, from the resources'
            // display metrics.
            if (SdkVersion.isApi35OrAbove()) {
                screenH = DisplayUtils.getDisplayMetrics(this).heightPixels;
            } else {
                DisplayMetrics screenSize = getResources().getDisplayMetrics();
                screenH = screenSize.heightPixels;
            }

            // top/bottom size of the loading page
            float topHeightPercent, bottomHeightPercent;
            // The percent values are read as float resources, so they must be stored as floats.
            TypedValue value = new TypedValue();
            res.getValue(DimenIds.top_height_percent, value, true);
            topHeightPercent = value.getFloat();
            res.getValue(DimenIds.bottom_height_percent, value, true);
            bottomHeightPercent = value.getFloat();

            if (containerView != null) {
                ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) containerView.getLayoutParams();
                // The margin is set on the view's existing layout params object.
                params.bottomMargin = Math.round(bottomHeightPercent * screenH);
            }

            if (topSpacerView == null) return;
            int topHeight = Math.round(topHeightPercent * screenH);
            // The platform status_bar_height dimen is looked up by name; if it is not found, the
            // height stays 0 and topHeight is unchanged.
            int resourceId = getResources()
                    .getIdentifier("status_bar_height", "dimen", "android");
            int statusBarHeight = 0;
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
            topHeight -= statusBarHeight;

            LinearLayout.LayoutParams topParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, topHeight);
            topSpacerView.setLayoutParams(topParams);
        } catch (NoSuchFieldError e) {
            Log.w(LOG_TAG, LogUtils.describe(e));
        }
    }
}
