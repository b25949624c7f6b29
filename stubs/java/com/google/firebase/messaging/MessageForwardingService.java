/*
 * Stand-in for the forwarding service of Firebase's Unity SDK (not served here): it takes the
 * forwarded RECEIVE intent and logs what it carries, where the real one hands it to the game.
 */
package com.google.firebase.messaging;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class MessageForwardingService extends IntentService {
    private static final String TAG = "FIREBASE_FORWARDING";

    public MessageForwardingService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "received " + intent.getAction() + " data " + intent.getData() + " extras " + intent.getExtras());
    }
}
