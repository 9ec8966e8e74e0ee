package com.ralrerix.android.ui.activity;

import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.R;

import util.ConnectivityUtils;

/**
 * The app's screens: an action bar with the way up, and a notice when the device is offline.
 */
public class BaseActivity extends AppCompatActivity {

    public void setupActionBarIfNecessary() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldShowOfflineIndicator() && !ConnectivityUtils.isConnected(this)) {
            Toast.makeText(this, R.string.offline_message, Toast.LENGTH_LONG).show();
        }
    }

    protected boolean shouldShowOfflineIndicator() {
        return true;
    }
}
