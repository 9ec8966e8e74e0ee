/*
 * Runs as a JobIntentService job that, when the intent asks for a refresh, blocks on the Firebase
 * Messaging token task and saves the token in default shared preferences under pushToken.
 */
package com.ralrerix.android.infrastructure.gcm;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Registers the app's push token: on "refreshToken" it asks the messaging client for the current
 * token and keeps it for the app.
 */
public class RegistrationIntentService extends JobIntentService {

    static final int JOB_ID = 1001;
    static final String PUSH_TOKEN = "pushToken";

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, RegistrationIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (!intent.getBooleanExtra("refreshToken", false)) {
            return;
        }
        try {
            // Tasks.await blocks, which is acceptable because onHandleWork runs on a background
            // thread; any failure is only logged and leaves the stored token unchanged.
            String token = Tasks.await(FirebaseMessaging.getInstance().getToken());
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PUSH_TOKEN, token).apply();
        } catch (Exception e) {
            Log.w("RegistrationService", "Could not get the push token", e);
        }
    }
}
