/*
 * Base Firebase messaging service whose subclasses receive incoming data payloads as a map. New
 * tokens are stored through EMTokenManager.TokenInit. Both callbacks first run
 * EMGeneralInfo._Setup with the application context.
 */
package au.galdavo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

import androidx.annotation.NonNull;

import au.lorronia.EMGeneralInfo;
import au.quatetia.EMDebug;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public abstract class EMNotificationListener extends FirebaseMessagingService
{
    @Override
    public void onNewToken(@NonNull String token)
    {
        super.onNewToken(token);
        EMGeneralInfo._Setup(this.getApplicationContext());
        EMDebug._D("onNewToken");
        EMTokenManager.TokenInit(this.getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        EMGeneralInfo._Setup(this.getApplicationContext());
        Map<String, String>     l_Data  = remoteMessage.getData();

        // Messages with an empty data map never reach the subclass.
        if(l_Data.size() > 0)
        {
            // A payload without an "info" key is serialized whole into JSON as the single "info"
            // value, so {a="1"} becomes {info="{\"a\":\"1\"}"} and subclasses can always read
            // "info".
            if(!l_Data.containsKey("info"))
            {
                Map<String, String> l_MapData = new HashMap<>();
                l_MapData.put("info", new Gson().toJson(l_Data));
                l_Data = l_MapData;
            }

            //Keep the device awake for a while to handle the notification
            PowerManager mgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
            @SuppressLint("InvalidWakeLockTag")
            PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MH24_SCREENLOCK:");
            // The timeout is in milliseconds; the lock is released after 10 seconds, and nothing
            // here releases it earlier.
            wakeLock.acquire(10000);

            this.OnNotificationReceived(l_Data);
        }
    }


    /**
     * Receives either the original map, when it already had "info", or the wrapped one-entry map.
     */
    protected abstract void OnNotificationReceived(Map<String, String> p_Data);


}
