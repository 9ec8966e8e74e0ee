/*
 * Hosts an AnnotationFragment for an image given by intent extras and exposes the title and image
 * URI through getters. onCreate reads the extras, applies any requested orientation, sets the
 * layout, and loads the default shared preferences. It then shows the welcome pager if the stored
 * flag allows and puts the fragment in its container. Cancelling the welcome dialog opens a
 * reminder whose checkbox, if ticked and confirmed, stores a flag that suppresses the welcome from
 * then on. Back presses go to the fragment, and on destroy the cached image keyed by the title is
 * released.
 */
package com.ralrerix.android.ui.annotation;

import common.ImageCache;

import app.res.AppResourceIds;
import app.res.ResourceIds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.ralrerix.android.ui.activity.BaseActivity;

import annotationui.AnnotationFragment;
import annotationui.WelcomeAdapter;

public class AnnotationActivity extends BaseActivity {
    private AnnotationFragment fragment;
    private String imageUriString;
    private SharedPreferences prefs;
    private String title;

    private boolean shouldShowWelcome() {
        // Defaults to true, so the welcome shows on every launch until disableWelcome stores
        // false.
        return this.prefs.getBoolean("showWelcomePage", true);
    }

    public void disableWelcome() {
        // commit() writes synchronously; its success result is ignored.
        this.prefs.edit().putBoolean("showWelcomePage", false).commit();
    }

    public String getTitleText() {
        return this.title;
    }

    public String getImageUriString() {
        return this.imageUriString;
    }

    public void inflateMenu(int menuRes, Menu menu) {
        getMenuInflater().inflate(menuRes, menu);
    }

    public void showWelcomeIfNeeded() {
        if (shouldShowWelcome()) {
            Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // 0.8 dims the content behind the translucent dialog to 80 percent, and the flag below
            // turns dimming on.
            dialog.getWindow().getAttributes().dimAmount = 0.8f;
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Back or an outside touch cancels the welcome dialog, which triggers the reminder
            // below.
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    AlertDialog reminderDialog = new AlertDialog.Builder(AnnotationActivity.this).create();
                    reminderDialog.setCanceledOnTouchOutside(false);
                    // The reminder cannot be cancelled or closed by an outside touch, so it closes
                    // only through its single button.
                    reminderDialog.setCancelable(false);
                    final CheckBox checkBox = new CheckBox(AnnotationActivity.this);
                    reminderDialog.setTitle(AppResourceIds.welcomeDialogTitle);
                    checkBox.setText(AppResourceIds.skipWelcomeLabel);
                    reminderDialog.setView(checkBox);
                    reminderDialog.setButton(DialogInterface.BUTTON_POSITIVE, AnnotationActivity.this.getResources().getString(AppResourceIds.positiveButtonLabel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface buttonDialog, int which) {
                            // Welcome is disabled only when the click comes from the positive
                            // button and the box is checked.
                            if (which != DialogInterface.BUTTON_POSITIVE || !checkBox.isChecked()) {
                                return;
                            }
                            AnnotationActivity.this.disableWelcome();
                        }
                    });
                    reminderDialog.show();
                }
            });
            ViewPager viewPager = new ViewPager(this);
            dialog.setContentView(viewPager);
            dialog.show();
            // The adapter is given the dialog as well as the pager, and is set after the dialog is
            // shown.
            viewPager.setAdapter(new WelcomeAdapter(this, viewPager, dialog));
        }
    }

    @Override
    public void onBackPressed() {
        // Before onCreate creates the fragment, back is ignored. After that the fragment handles
        // it and super.onBackPressed is never called, so back does not finish the activity here.
        if (this.fragment == null) {
            return;
        }
        this.fragment.handleBackPress();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.title = getIntent().getStringExtra("title");
        this.imageUriString = getIntent().getStringExtra("imageUriString");
        int requestedOrientation = getIntent().getIntExtra("requestedOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // An unspecified orientation means none was requested, so the default is kept.
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setRequestedOrientation(requestedOrientation);
        }
        setContentView(ResourceIds.annotationActivity);
        setupActionBarIfNecessary();
        // prefs must be loaded before showWelcomeIfNeeded, which reads the flag from them.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        showWelcomeIfNeeded();
        this.fragment = new AnnotationFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(ResourceIds.fragmentContainer, this.fragment);
        // The fragment replaces whatever was in the container, including any instance restored
        // from a saved state.
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release is keyed by title, which is null when the intent carried no title extra.
        ImageCache.release(this.title, this);
    }

    @Override
    protected boolean shouldShowOfflineIndicator() {
        return false;
    }
}
