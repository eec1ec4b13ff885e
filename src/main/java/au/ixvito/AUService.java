package au.ixvito;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import au.lorronia.EMGeneralInfo;
import au.lorronia.EMNotifications;
import au.quatetia.EMDebug;

import java.util.HashMap;
import java.util.Map;

/**
 * Foreground service of the app. It keeps the workers that announce themselves through the
 * AUWorker broadcasts, so the launcher can tell whether it is still needed.
 */
public class AUService extends Service
{
    private static final String __LAUNCHER = AUService.class.getName() + "._LAUNCHER";
    private static final String __ICON = AUService.class.getName() + "._ICON";
    private static final String __TEXT = AUService.class.getName() + "._TEXT";
    private static final String __CONFIG = AUService.class.getName() + "._CONFIG";
    private static final int __NOTIFICATION_ID = 1;

    private final IBinder __binder = new AUServiceBinder();
    //identificador -> clase de los workers que están corriendo
    private final Map<String, String> __workers = new HashMap<>();

    /**Inicia el servicio en primer plano
     * @param context - contexto de la aplicación
     * @param service - clase del servicio a iniciar
     * @param launcher - actividad que abre la notificación del servicio
     * @param icon - icono de la notificación
     * @param text - texto de la notificación, null para usar la descripción del canal
     * @param notificationConfig - configuración del canal de la notificación
     */
    public static void _Start(Context context, Class<? extends AUService> service, Class<?> launcher,
                              int icon, String text, HashMap<String, String> notificationConfig)
    {
        Intent intent = new Intent(context, service);
        intent.putExtra(__LAUNCHER, launcher.getName());
        intent.putExtra(__ICON, icon);
        intent.putExtra(__TEXT, text);
        intent.putExtra(__CONFIG, notificationConfig);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    private final BroadcastReceiver __workersReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String identifier = intent.getStringExtra("identifier");
            if (AUWorker._WORKER_RUNNING.equals(intent.getAction()))
                __workers.put(identifier, intent.getStringExtra("class"));
            else
                __workers.remove(identifier);
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        IntentFilter filter = new IntentFilter(AUWorker._WORKER_RUNNING);
        filter.addAction(AUWorker._WORKER_DEAD_OK);
        filter.addAction(AUWorker._WORKER_DEAD_FAIL);
        registerReceiver(__workersReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && intent.hasExtra(__CONFIG))
            startForeground(__NOTIFICATION_ID, BuildNotification(intent));

        return START_STICKY;
    }

    //Notificación del servicio: abre la actividad que lo inició
    private Notification BuildNotification(Intent intent)
    {
        Map<String, String> config = (Map<String, String>) intent.getSerializableExtra(__CONFIG);
        String text = intent.getStringExtra(__TEXT);
        Intent launch = new Intent().setClassName(this, intent.getStringExtra(__LAUNCHER));

        return EMNotifications._GetNotificationBuilderV3(this, config)
                .setSmallIcon(intent.getIntExtra(__ICON, 0))
                .setContentTitle(EMGeneralInfo._APP_NAME)
                .setContentText(text != null ? text : config.get("_DESCRIPTION"))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, launch, 0))
                .build();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return __binder;
    }

    /**@return identificador -> clase de los workers que están corriendo */
    public Map<String, String> _GetWorkers()
    {
        return __workers;
    }

    /**Termina el servicio y quita su notificación */
    public void _Stop()
    {
        EMDebug._D("Stopping app service");
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy()
    {
        unregisterReceiver(__workersReceiver);
        super.onDestroy();
    }

    public class AUServiceBinder extends Binder
    {
        public AUService getService()
        {
            return AUService.this;
        }
    }
}
