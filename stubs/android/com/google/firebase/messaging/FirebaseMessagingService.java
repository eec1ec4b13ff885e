// Stand-in for Firebase Cloud Messaging's service base (the messaging host program and its server
// are not on this machine). Whoever plays the host starts the service and hands it tokens and
// messages through these callbacks.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
