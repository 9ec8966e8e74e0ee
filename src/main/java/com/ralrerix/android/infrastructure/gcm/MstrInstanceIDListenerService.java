/*
 * Handles each new Firebase messaging token by queuing work for RegistrationIntentService with the
 * refreshToken extra set to true.
 */
package com.ralrerix.android.infrastructure.gcm;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MstrInstanceIDListenerService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // The superclass handling runs before the refresh work is queued.
        super.onNewToken(token);
        // Ask the registration service to refresh the token.
        Intent intent = new Intent();
        intent.putExtra("refreshToken", true);
        RegistrationIntentService.enqueueWork(this, intent);
    }
}
