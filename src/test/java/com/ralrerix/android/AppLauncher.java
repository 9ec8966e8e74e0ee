/*
 * Prints rather than asserts: for each start it shows the visible view tree after setup, the
 * message of every alert it accepts, and the first activity the app starts or that none was. The
 * second start goes through the app's configure link carrying the encoded server URL.
 */
package com.ralrerix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrerix.android.ui.activity.MstrStartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under its host, Robolectric, and prints what the startup screen shows and which
 * screen it opens: once from the launcher, once from a configuration URL served by the
 * configuration server replacement (stubs/ConfigServer.java), whose confirmation is accepted.
 * Its name matches no Surefire default pattern: run it alone with  mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        // Starts the server process on first use; Uri.encode keeps the inner URL's own ? and &
        // from splitting the outer query.
        String configUrl = ConfigServerProcess.configUrl("phone");
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("ralrerix://configure?url=" + Uri.encode(configUrl))));
    }

    private static void start(Intent intent) throws Exception {
        System.out.println("=== start: " + intent);
        // An explicit class, so the launcher or view action need not resolve through the manifest.
        Intent launched = intent.setClass(RuntimeEnvironment.getApplication(), MstrStartupActivity.class);
        ActivityController<MstrStartupActivity> controller = Robolectric.buildActivity(MstrStartupActivity.class, launched).setup();
        Activity activity = controller.get();
        dump(activity.getWindow().getDecorView(), "");
        Intent next = null;
        // At most 500 rounds of idling and a 20 ms sleep, about 10 seconds, letting background
        // work finish; the loop ends once a start is recorded.
        for (int i = 0; i < 500 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // isShowing stops an already dismissed dialog, which getLatestDialog still returns,
            // from being clicked again; the positive button accepts confirmations and error alerts
            // alike.
            if (dialog instanceof android.app.AlertDialog && dialog.isShowing()) {
                TextView message = dialog.findViewById(android.R.id.message);
                System.out.println("dialog: " + (message != null ? message.getText() : "") + "  -> pressing OK/Confirm");
                ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            }
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Thread.sleep(20);
        }
        System.out.println(next == null ? "opened no screen" : "opened " + next.getComponent().getShortClassName() + " with " + next.getExtras());
        // Tearing down lets the next start begin with a new activity.
        controller.pause().stop().destroy();
    }

    private static void dump(View v, String indent) {
        // A view that is not visible is skipped along with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
