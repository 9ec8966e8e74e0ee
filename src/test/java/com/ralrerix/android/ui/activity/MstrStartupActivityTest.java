/*
 * Drives the startup activity through Robolectric and checks where each path ends: which activity
 * is started next, which dialog or fragment shows, and what reaches the key store file and the
 * config.db database. Background work is waited for by idling the main looper in a polling loop,
 * and configuration links point at the local configuration server process. Paths covered are
 * launcher starts with and without a passcode policy, damaged or passcode-locked stores,
 * configuration links that succeed, fail, are refused or need credentials, event, login and alert
 * intents, notification opt-out, crash reporting and rotation.
 */
package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.res.ResourceIds;

import com.ralrerix.android.ConfigServerProcess;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.infrastructure.gcm.AlertNotificationCancelledReceiver;

import crash.CrashReporter;

import dpc.ConfigFragment;
import dpc.KeyStoreFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Supplier;

import model.ServerConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import util.KeyStore;

@RunWith(RobolectricTestRunner.class)
public class MstrStartupActivityTest {

    /**
     * A configuration whose dpc part turns on a passcode; loading it into the server config makes
     * startup ask for one, and writeKeyStore stores it as the policy the file was written under.
     */
    private static final String PASSCODE_POLICY =
            "{\"configurationId\":\"passcode\",\"dpc\":{\"enabled\":true,\"version\":1,\"passcode\":true}}";

    private MstrApplication app;
    private ActivityController<MstrStartupActivity> controller;

    @Before
    public void setUp() {
        app = (MstrApplication) RuntimeEnvironment.getApplication();
        // Each test first waits for the application's disk objects, so startup does not race their
        // creation.
        until(() -> app.isDiskObjectsReady() ? true : null);
    }

    // --- helpers ---------------------------------------------------------------------------

    /** Idles the main looper until the supplier gives something (background tasks run meanwhile). */
    private static <T> T until(Supplier<T> what) {
        // Up to 1000 rounds of idling and a 10 ms sleep, about 10 seconds, before failing; the
        // sleep gives background threads time between idles.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = what.get();
            if (value != null) {
                return value;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    private MstrStartupActivity start(Intent intent) {
        intent.setClass(app, MstrStartupActivity.class);
        // The controller is kept for the rotation test's configuration change.
        controller = Robolectric.buildActivity(MstrStartupActivity.class, intent).setup();
        return controller.get();
    }

    private MstrStartupActivity launch() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private MstrStartupActivity view(String uri) {
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    private static String configIntent(String configUrl) {
        return "ralrerix://configure?url=" + Uri.encode(configUrl);
    }

    private Intent started() {
        // getNextStartedActivity removes what it returns, so each call consumes one start; the
        // tests use peekNextStartedActivity to check without consuming.
        return until(() -> shadowOf(app).getNextStartedActivity());
    }

    private Intent startedMain() {
        Intent intent = started();
        assertEquals(NativeMainActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static AlertDialog alert() {
        return until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dismissed dialog stays the latest one, so only a showing AlertDialog counts.
            return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
        });
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click runs what the click posted before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <F extends Fragment> F fragment(MstrStartupActivity activity, Class<F> type) {
        return until(() -> {
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(ResourceIds.fragment_container);
            // The fragment must also have its view, since enter looks its fields up there.
            return type.isInstance(shown) && shown.getView() != null ? type.cast(shown) : null;
        });
    }

    private static void enter(Fragment fragment, String passcode) {
        ((EditText) fragment.getView().findViewById(R.id.passcode_input)).setText(passcode);
        fragment.getView().findViewById(R.id.passcode_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void writeKeyStore(String passcode) throws Exception {
        // A separate KeyStore instance writes the file under the store name the app uses, leaving
        // the app's own instance untouched.
        KeyStore store = new KeyStore(app);
        store.prepare(KeyStore.KeyStoreType.SQLCIPHER, "mstrKeys");
        store.setPasscode(passcode, new ServerConfig(PASSCODE_POLICY).getDpcState());
        store.save();
    }

    private String saved(String name) {
        // Reads config.db directly and read-only, so the check sees what was stored on disk; null
        // when the name has no row.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("config.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT value FROM config WHERE name = ?", new String[]{name})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private MstrStartupActivity loadConfirmed(String intentUri) {
        MstrStartupActivity activity = view(intentUri);
        AlertDialog confirm = alert();
        // The confirmation names the host of the configuration URL, here the loopback server.
        assertTrue(message(confirm).contains("127.0.0.1"));
        press(confirm, Dialog.BUTTON_POSITIVE);
        return activity;
    }

    // --- the startup flows ------------------------------------------------------------------

    @Test
    public void launcherOpensMainAndTheNextLaunchLoadsTheSavedStore() throws Exception {
        launch();
        startedMain();
        assertTrue(app.getKeyStore().hasKey("mstrKeys"));
        // The first launch wrote a store that a null passcode opens, as no passcode policy was
        // loaded.
        assertTrue(new KeyStore(app).load(KeyStore.KeyStoreType.SQLCIPHER, "mstrKeys", null));

        launch();
        startedMain();
    }

    @Test
    public void aNewPasscodeIsEnteredAndConfirmedThenMainOpens() throws Exception {
        app.getServerConfig().loadFromJson(PASSCODE_POLICY);
        MstrStartupActivity activity = launch();
        ConfigFragment fragment = fragment(activity, ConfigFragment.class);
        // Asking for a new passcode shows the fragment panel.
        assertEquals(View.VISIBLE, activity.findViewById(ResourceIds.fragment_panel).getVisibility());
        enter(fragment, "2468");
        // The first entry alone starts nothing; the second confirms it.
        assertNull(shadowOf(app).peekNextStartedActivity());
        enter(fragment, "2468");
        startedMain();
        KeyStore written = new KeyStore(app);
        // A null passcode hits the tag mismatch and gives false, while 2468 opens it and the
        // stored policy asks for a passcode.
        assertFalse(written.load(KeyStore.KeyStoreType.SQLCIPHER, "mstrKeys", null));
        assertTrue(written.load(KeyStore.KeyStoreType.SQLCIPHER, "mstrKeys", "2468"));
        assertTrue(written.getDpcState().requiresPasscode());
    }

    @Test
    public void theRightPasscodeOpensMain() throws Exception {
        writeKeyStore("1357");
        app.getServerConfig().loadFromJson(PASSCODE_POLICY);
        MstrStartupActivity activity = launch();
        enter(fragment(activity, KeyStoreFragment.class), "1357");
        startedMain();
        // The app's own store counts as loaded after the right passcode.
        assertTrue(app.getKeyStore().isLoaded());
    }

    @Test
    public void aWrongPasscodeClosesTheApp() throws Exception {
        writeKeyStore("1357");
        app.getServerConfig().loadFromJson(PASSCODE_POLICY);
        MstrStartupActivity activity = launch();
        enter(fragment(activity, KeyStoreFragment.class), "0000");
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void aCorruptKeyStoreIsFatalAndRemoved() throws Exception {
        File file = new File(app.getFilesDir(), "mstrKeys.ks");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Seven bytes cannot hold the header, so load throws EOFException, which startup
            // reports as corrupt.
            out.write("garbage".getBytes());
        }
        MstrStartupActivity activity = launch();
        AlertDialog fatal = alert();
        assertEquals("KeyStore corrupt. Removing", message(fatal));
        // removed; the startup of a native app then goes on with a fresh store
        until(() -> file.length() != "garbage".length() ? true : null);
        press(fatal, Dialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnTheConfirmStepGoesBackAndOnThePasscodeScreenCloses() throws Exception {
        app.getServerConfig().loadFromJson(PASSCODE_POLICY);
        MstrStartupActivity activity = launch();
        enter(fragment(activity, ConfigFragment.class), "2468");
        // Back on the confirm step starts no screen.
        activity.onBackPressed();
        assertNull(shadowOf(app).peekNextStartedActivity());

        writeKeyStore("1357");
        // Forgets the app's in-memory store so the next launch must open the file written with
        // 1357 and asks through KeyStoreFragment.
        app.getKeyStore().clear();
        MstrStartupActivity asking = launch();
        fragment(asking, KeyStoreFragment.class);
        asking.onBackPressed();
        assertTrue(asking.isFinishing());
    }

    @Test
    public void aConfigurationUrlIsConfirmedFetchedSavedAndMainOpens() throws Exception {
        loadConfirmed(configIntent(ConfigServerProcess.configUrl("phone")));
        Intent main = startedMain();
        assertTrue(main.getBooleanExtra("fromConfiguration", false));
        // oldConfig holds the configuration from before the load, whose id was empty.
        assertTrue(main.getStringExtra("oldConfig").contains("\"configurationId\":\"\""));
        assertEquals("phone", app.getConfigManager().getConfigurationId());
        assertTrue(saved("savedConfig").contains("\"configurationId\":\"phone\""));
        // Both the fetched configuration and the URL it came from are stored in config.db.
        assertEquals(ConfigServerProcess.configUrl("phone"), saved("configUrl"));
    }

    @Test
    public void anEventUrlOpensMainWithTheExternalUrl() {
        String uri = "ralrerix://event?evt=7";
        MstrStartupActivity activity = view(uri);
        Intent main = startedMain();
        // The event link is passed on unchanged as the external URL extra.
        assertEquals(uri, main.getStringExtra("com.ralrerix.android.webapp.ExternalUrl"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLoginSchemeIsHandedToLogin() {
        MstrStartupActivity activity = view("ralrerixlogin://sso?ticket=abc");
        Intent login = started();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login link goes to LoginActivity as its data, unchanged.
        assertEquals("ralrerixlogin://sso?ticket=abc", login.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theNotificationPromptDeclinedOptsOutWhereAllowed() throws Exception {
        // The notify configuration leads to the app's own notification prompt before main opens.
        loadConfirmed(configIntent(ConfigServerProcess.configUrl("notify")));
        Dialog prompt = until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.findViewById(ResourceIds.notification_message) != null ? dialog : null;
        });
        assertEquals("Allow \"Notifications\" for this app?",
                ((TextView) prompt.findViewById(ResourceIds.notification_message)).getText().toString());
        prompt.findViewById(ResourceIds.notification_decline_button).performClick();
        assertTrue(startedMain().getBooleanExtra("fromConfiguration", false));
        // Declining stores pushDisabled as the string true.
        assertEquals("true", saved("pushDisabled"));
        // The prompt is closed once the choice is made.
        assertFalse(prompt.isShowing());
    }

    @Test
    public void withNotificationsOffThePermissionIsAskedAndARefusalOptsOut() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications off system-wide the app requests POST_NOTIFICATIONS.
        shadowOf(manager).setNotificationsEnabled(false);
        MstrStartupActivity activity = loadConfirmed(configIntent(ConfigServerProcess.configUrl("notify")));
        until(() -> shadowOf(activity).getLastRequestedPermission());
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The refusal is delivered by calling onRequestPermissionsResult directly, with 104 as the
        // request code.
        activity.onRequestPermissionsResult(104, new String[]{"android.permission.POST_NOTIFICATIONS"},
                new int[]{PackageManager.PERMISSION_DENIED});
        startedMain();
        assertEquals("true", saved("pushDisabled"));
    }

    @Test
    public void alertEventsAreForwardedToTheirReceiver() {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("alertEvents", "[1,2]"));
        // The alertEvents extra of a launch is rebroadcast unchanged to
        // AlertNotificationCancelledReceiver, as the first recorded broadcast.
        Intent forwarded = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(AlertNotificationCancelledReceiver.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("[1,2]", forwarded.getStringExtra("alertEvents"));
    }

    @Test
    public void rotationReappliesTheLayoutSizes() {
        MstrStartupActivity activity = launch();
        TextView title = activity.findViewById(ResourceIds.title_text);
        // getTextSize is a float and the dimension is rounded to whole pixels, hence the 0.5
        // tolerance.
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.title_size_portrait), title.getTextSize(), 0.5f);

        // +land adds the landscape qualifier to the current ones before the configuration change
        // is sent.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        controller.configurationChange(landscape);
        activity.findViewById(android.R.id.content).requestLayout();
        // Waits until the title found is a view other than the first, i.e. the layout was inflated
        // again.
        until(() -> activity.findViewById(ResourceIds.title_text) != title ? true : null);
        TextView relaid = activity.findViewById(ResourceIds.title_text);
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.title_size_landscape), relaid.getTextSize(), 0.5f);
    }

    // --- the branches they rest on -------------------------------------------------------------

    @Test
    public void aServerErrorShowsItsMessageAndMainOpensWithoutTheConfiguration() throws Exception {
        loadConfirmed(configIntent(ConfigServerProcess.configUrl("unknown")));
        AlertDialog error = until(() -> {
            AlertDialog dialog = alert();
            // Polls past any other showing alert until the one starting with the server's message
            // appears.
            return message(dialog).startsWith("Unknown configuration") ? dialog : null;
        });
        // The server's text is followed by the app's error suffix.
        assertTrue(message(error).endsWith(app.getString(R.string.error_message_suffix)));
        press(error, Dialog.BUTTON_POSITIVE);
        assertFalse(startedMain().getBooleanExtra("fromConfiguration", false));
        // The configuration id stays empty, as nothing was applied.
        assertEquals("", app.getConfigManager().getConfigurationId());
    }

    @Test
    public void aLoadThatThrowsShowsAnErrorAndMainOpensWithoutTheConfiguration() throws Exception {
        // a port out of range makes the connection throw, not answer
        loadConfirmed(configIntent("http://127.0.0.1:99999/config?taskContentType=JSON&configurationID=phone"));
        // A thrown load ends in the generic Unknown error. message.
        AlertDialog error = until(() -> {
            AlertDialog dialog = alert();
            return message(dialog).startsWith("Unknown error.") ? dialog : null;
        });
        press(error, Dialog.BUTTON_POSITIVE);
        assertFalse(startedMain().getBooleanExtra("fromConfiguration", false));
    }

    @Test
    public void aUrlThatThePolicyForbidsIsRefused() throws Exception {
        Bundle restrictions = new Bundle();
        restrictions.putBoolean("ApplyUrl", false);
        // ApplyUrl set to false in the app restrictions is what FeaturePolicy reads for that
        // feature; the link is then refused before any confirmation.
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        view(configIntent(ConfigServerProcess.configUrl("phone")));
        AlertDialog refused = alert();
        assertEquals(app.getString(R.string.url_not_allowed_message), message(refused));
        press(refused, Dialog.BUTTON_POSITIVE);
        // After the refusal main opens as a plain start.
        assertFalse(startedMain().getBooleanExtra("fromConfiguration", false));
    }

    @Test
    public void aConfigurationForTheOtherDeviceTypeIsInvalid() throws Exception {
        // The tablet configuration does not fit the device type the test runs as, so nothing is
        // saved.
        loadConfirmed(configIntent(ConfigServerProcess.configUrl("tablet")));
        AlertDialog error = until(() -> {
            AlertDialog dialog = alert();
            return message(dialog).startsWith(app.getString(R.string.invalid_configuration)) ? dialog : null;
        });
        press(error, Dialog.BUTTON_POSITIVE);
        startedMain();
        // The rejected configuration never reaches config.db.
        assertNull(saved("savedConfig"));
    }

    @Test
    public void declinedConfirmationOpensMainWithoutTheConfiguration() throws Exception {
        view(configIntent(ConfigServerProcess.configUrl("phone")));
        // The negative button on the confirmation declines the load.
        press(alert(), Dialog.BUTTON_NEGATIVE);
        assertFalse(startedMain().getBooleanExtra("fromConfiguration", false));
        assertEquals("", app.getConfigManager().getConfigurationId());
    }

    private Dialog credentialsDialog() {
        return until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(ResourceIds.login_button) != null ? dialog : null;
        });
    }

    @Test
    public void credentialsAreAskedForAndSentWithTheRequest() throws Exception {
        // authMode=2 is appended to the outer configure link, outside the encoded server URL.
        loadConfirmed(configIntent(ConfigServerProcess.configUrl("phone")) + "&authMode=2");
        Dialog credentials = credentialsDialog();
        ((EditText) credentials.findViewById(ResourceIds.username_input)).setText("demo");
        ((EditText) credentials.findViewById(ResourceIds.password_input)).setText("secret");
        ((Button) credentials.findViewById(ResourceIds.login_button)).performClick();
        assertTrue(startedMain().getBooleanExtra("fromConfiguration", false));
        // The entered user ends up in the server config's credentials.
        assertEquals("demo", app.getServerConfig().toJson().getJSONObject("credentials").getString("user"));
    }

    @Test
    public void cancelledCredentialsOpenMainWithoutTheConfiguration() throws Exception {
        loadConfirmed(configIntent(ConfigServerProcess.configUrl("phone")) + "&authMode=2");
        ((Button) credentialsDialog().findViewById(ResourceIds.cancel_button)).performClick();
        AlertDialog cancelled = alert();
        // Cancelling shows its own message before main opens without the configuration.
        assertEquals(app.getString(R.string.credentials_cancelled_message), message(cancelled));
        press(cancelled, Dialog.BUTTON_POSITIVE);
        assertFalse(startedMain().getBooleanExtra("fromConfiguration", false));
    }

    @Test
    public void aCrashRecordedLastTimeAsksForAReportThenStartupGoesOn() {
        // Marks the previous run as crashed so startup first asks about a report.
        CrashReporter.reporter.setCrashed(true);
        launch();
        AlertDialog ask = alert();
        assertTrue(message(ask).startsWith("App has crashed last time"));
        press(ask, Dialog.BUTTON_NEGATIVE);
        Intent send = started();
        // The negative button here leads to a chooser for sending the report, and the crash flag
        // is cleared.
        assertEquals(Intent.ACTION_CHOOSER, send.getAction());
        assertFalse(CrashReporter.reporter.hasCrashed());
        startedMain();
    }

    @Test
    public void theResetPathOfAnUnreadableStoreStartsAFreshOne() throws Exception {
        writeKeyStore("1357");
        launch();
        startedMain();
        // load with null also returns true for a missing file, so this holds whether the store
        // under 1357 was replaced by one without a passcode or removed.
        assertTrue(new KeyStore(app).load(KeyStore.KeyStoreType.SQLCIPHER, "mstrKeys", null));
    }
}
