/*
 * Turns incoming push data into a system notification that opens MainActivity.
 * OnNotificationReceived does nothing unless a user ID is stored; otherwise it parses the "info"
 * entry into a list of strings and passes it to BuildNotification. Element 0 of that list picks
 * the message kind, which sets the title, the text and the notification id. The same list travels
 * as an extra in the tap intent.
 */
package service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import au.lorronia.EMJsonParser;
import au.lorronia.EMLocalRequest;
import au.lorronia.EMNotifications;
import au.quatetia.EMDebug;
import au.galdavo.EMNotificationListener;

import com.raldezo.delivery.BuildConfig;
import com.raldezo.delivery.R;

import data.GeneralInfo;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ui.MainActivity;

public class NotificationListener extends EMNotificationListener
{
    public static final String _TAG_MESSAGE = "NOTIFICATION_DELIVERY_ASSISTANT";
    /**
     * Id shared by every code-1 reminder; code 2 uses 11 and any other code uses 0.
     */
    int _NOTIFICATION_ID = 7;

    @Override
    public void onCreate() {
        super.onCreate();
        EMDebug._W(getClass().getName(), "************************ on Create - Notification Listener ***************");
    }

    @Override
    protected void OnNotificationReceived(Map<String, String> data)
    {
        EMLocalRequest._Setup( getApplicationContext() );
        // With no stored user ID, nothing is parsed or shown.
        if ( GeneralInfo.GetUserID( getApplicationContext() ) == null ) return;
        String infoMessage = data.get( "info" );
        ByteArrayInputStream stream = new ByteArrayInputStream( infoMessage.getBytes() );
        // The "info" string is parsed by EMJsonParser from its bytes; the result is cast straight
        // to a list of strings.
        Object resData = new EMJsonParser(null).ParseStream(stream);
        BuildNotification( (List<String>)resData );
    }

    // Code 1: reminder of pending/scheduled orders; code 2: order waiting to be rated
    private void BuildNotification(List<String> messageInfo)
    {
        int NOTIFICATION_ID = 0;
        // Element 0 holds the code as text, for example "1", and is parsed to an int.
        int messageCode = Integer.parseInt( messageInfo.get( 0 ) );
        String notificationTitle = "";
        String notificationText = "";

        if ( messageCode == 1 )
        {
            NOTIFICATION_ID = _NOTIFICATION_ID;
            // Element 2 is the pending count and element 1 the scheduled count. For example, 3
            // pending and 1 scheduled give "Tienes 3 Pedidos pendientes \n y 1 Pedido Programado".
            int oPenddings = Integer.parseInt( messageInfo.get( 2 ) );
            notificationText = "Tienes ";
            // The plural "s" is added only for counts above 1. If both counts are 0, the text
            // stays "Tienes ".
            if (oPenddings > 0) {
                String ss = oPenddings > 1 ? "s" : "";
                notificationText =  "Tienes " + oPenddings + " Pedido" + ss + " pendiente" + ss;
            }
            int oScheduled = Integer.parseInt( messageInfo.get( 1 ) );
            if (oScheduled > 0) {
                String ss = "";
                if (oPenddings > 0) notificationText += " \n y ";
                if (oScheduled > 1) ss = "s";
                notificationText += oScheduled + " Pedido" + ss + " Programado" + ss;
            }

            notificationTitle = "Recordatorio";
        }
        else
        if ( messageCode == 2 )
        {
            NOTIFICATION_ID = 11;
            notificationTitle = "Calificar pedido";
            notificationText = "Tienes un pedido por calificar";
        }

        Intent _LaunchIntent = new Intent(this, MainActivity.class);
        _LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The list is copied into an ArrayList because putStringArrayListExtra takes that type, so
        // MainActivity receives every element.
        _LaunchIntent.putStringArrayListExtra( "messageInfo", new ArrayList<String>(messageInfo));
        // One request code per notification id. FLAG_UPDATE_CURRENT swaps in the newest extras, so a
        // tap carries the latest messageInfo of its own kind.
        PendingIntent pendingIntent = PendingIntent.getActivity( getApplicationContext(), NOTIFICATION_ID, _LaunchIntent , PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder _builder = EMNotifications._GetNotificationBuilderV3(this, BuildConfig._NOTIFICATIONS.get("High") );
        _builder.setSmallIcon( R.mipmap.ic_launcher)
                .setLargeIcon(GetImageDrawable())
                .setContentTitle(notificationTitle)
                .setContentText( notificationText )
                .setAutoCancel(true)
                .setVibrate(new long[]{500, 500, 500})
                .setContentIntent(pendingIntent);
        // A failure to post is printed and swallowed, so it does not propagate out of the receive
        // callback.
        try {
            EMNotifications._LaunchNotification(NOTIFICATION_ID, _TAG_MESSAGE , this, _builder.build() );
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Decodes the launcher icon afresh on each call, for use as the large icon.
     */
    private Bitmap GetImageDrawable() {
        return BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
    }
}
