/*
 * Creates notification channels from string maps, picks a Notification.Builder that fits the
 * running Android version, and posts finished notifications through the system
 * NotificationManager. _InitNotificationChannels hands each inner map to _CreateChannel, which
 * reads the keys "_CHANNEL", "_NAME", "_IMPORTANCE", "_SOUND" and "_DESCRIPTION".
 * _GetNotificationBuilderV3 reads "_CHANNEL" or "_PRIORITY" from the same kind of map, so one map
 * can both create a channel and build notifications for it.
 */
package au.lorronia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import au.quatetia.EMDebug;

import java.util.Map;

public class EMNotifications
{

    /**
     * Built from the fully qualified class name, so the value cannot collide with constants built
     * the same way in other classes.
     */
    public static final String _FG_NOTIFICATION = EMNotifications.class.getName() + "_FG_NOTIFICATION";

    public static void _InitNotificationChannels(Map<String, Map<String, String>> pChannelsInfo, Context pContext)
    {
        // Only the values are used; the outer keys serve just to reach them, in whatever order the
        // map's key set yields.
        for (String tmpkey : pChannelsInfo.keySet())
        {
            _CreateChannel(pChannelsInfo.get(tmpkey), pContext);
        }
    }

    public static void _CreateChannel(Map<String, String> pChannelInfo, Context pContext)
    {
        // Channels exist only from API 26 (O), so older versions return before the map is read at
        // all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationManager notificationManager = (NotificationManager)pContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;

        // "_IMPORTANCE" must hold an integer string, such as "3" for
        // NotificationManager.IMPORTANCE_DEFAULT; a missing or non-numeric value makes parseInt
        // throw.
        NotificationChannel tmpchannel = new NotificationChannel(
                pChannelInfo.get("_CHANNEL"),
                pChannelInfo.get("_NAME"),
                Integer.parseInt(pChannelInfo.get("_IMPORTANCE")));

        String tmpSound = pChannelInfo.get("_SOUND");
        Uri tmpUriSound = tmpSound != null ?
                Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                        pContext.getPackageName() + "/raw/" + tmpSound) : null;

        AudioAttributes attr = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();

        tmpchannel.setSound(tmpUriSound, attr);

        tmpchannel.setDescription(pChannelInfo.get("_DESCRIPTION"));
        tmpchannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        EMDebug._D(EMNotifications.class.getName(), "Creating channel ", tmpchannel.getId());
        // Android keeps the sound and importance an existing channel id was first created with, so
        // calling this again with new values does not change them.
        notificationManager.createNotificationChannel(tmpchannel);
    }

    @Deprecated
    public static Notification.Builder _GetNotificationBuilder(Context pContext, String pChannel)
    {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Before O the builder carries the default notification sound itself and pChannel is
        // ignored; from O the channel's settings decide the sound.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return new Notification.Builder(pContext).setSound(defaultSoundUri);
        }
        else
        {
            return new Notification.Builder(pContext, pChannel);
        }
    }

    public static Notification.Builder _GetNotificationBuilderV3(Context pContext, Map<String, String> pChannelInfo)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            Notification.Builder tmpbld = new Notification.Builder(pContext);
            // Before O there are no channels, so the per-notification priority stands in for
            // importance; "_PRIORITY" must parse as an integer, such as "1" for
            // Notification.PRIORITY_HIGH.
            tmpbld.setPriority(Integer.parseInt(pChannelInfo.get("_PRIORITY")));
            return tmpbld;
        }
        else
        {
            return new Notification.Builder(pContext, pChannelInfo.get("_CHANNEL"));
        }
    }

    public static void _LaunchNotification(int pNotid, String tag, Context pContext, Notification pNotification)
    {
        NotificationManager notificationManager = (NotificationManager)pContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
        {
            EMDebug._E(EMNotifications.class.getName(), "No NotificationManager found!");
            return;
        }

        // A tag and id pair names one notification, so posting again with the same pair replaces
        // it; a null tag uses the id alone.
        if (tag != null)
            notificationManager.notify(tag, pNotid, pNotification);
        else
            notificationManager.notify(pNotid, pNotification);
    }

}
