/*
 * Provides the base for background workers. _Exec optionally holds a partial wake lock and a Wi-Fi
 * lock, then calls onCreate, which by default runs this object on a new thread. A subclass calls
 * OnWorking to broadcast that it is running. Every end, whether from _Kill or from the subclass
 * itself, goes through onDestroy. onDestroy interrupts the thread, releases the locks and
 * broadcasts one final status. Each broadcast carries the identifier, the class name and, when
 * set, the name.
 */
package au.ixvito;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import au.quatetia.EMDebug;

import com.quametro.android_utilities.R;

public abstract class AUWorker<T> implements AUIWorker{

    //IMPLEMENTAR LISTENER PARA LOS BROADCAST DISPONIBLES A TRAVES DE LAS CONSTANTES
    public final static String _WORKER_RUNNING = AUWorker.class.getName() + "_WORKER_RUNNING";
    public final static String _WORKER_DEAD_OK = AUWorker.class.getName() + "_WORKER_DEAD";
    public final static String _WORKER_DEAD_FAIL = AUWorker.class.getName() + "_WORKER_DEAD_FAIL";

    private final Context __context;

    public final String _identifier;
    public final String _name;
    /**
     * The cast is unchecked, so a wrong type L fails only at the caller's assignment.
     */
    public <L extends AUWorkerEvents<T>> L _GetListener(){
        return (L) this.__eventListener;
    }
    String __listenerClass;
    protected AUWorkerEvents<T> __eventListener;
    Thread __thread;
    private PowerManager.WakeLock __wakeLock;
    private WifiManager.WifiLock __wifiLock;
    /**
     * This guards the lock release and the final broadcast, so a repeated onDestroy notifies only
     * once.
     */
    private boolean __isDead = false;

    protected boolean __working = false;
    protected Throwable __failure = null;

    /**
     * Subclasses set this in their constructor, because _Exec reads it before onCreate.
     */
    protected boolean __wakeLockNeeded = false;
    protected boolean __killSignal = false;

    public AUWorker(Context context, String identifier, String name, AUWorkerEvents eventListener){
        EMDebug._D("Starting worker " + getClass().getName() + "(" + identifier + ")");
        this.__context = context;
        this._identifier = identifier;
        this._name = name;
        this.__eventListener = eventListener;
        this.__listenerClass = this.__eventListener != null? this.__eventListener.getClass().getName() : null;
    }


    protected void onCreate(){
        this.__thread = new Thread(this, this._name);
        this.__thread.start();
    }

    public final void _Exec(){
        if(this.__wakeLockNeeded) {
            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            // The wake lock is skipped when there is no PowerManager.
            if (pm != null) {
                // The lock tag combines the app name, "::" and the identifier.
                this.__wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, this.__context.getResources().getString(R.string.app_name) + "::" + this._identifier);
                this.__wakeLock.acquire();
            }

            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            this.__wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, this.__context.getResources().getString(R.string.app_name) + "::" + this._identifier);
            this.__wifiLock.acquire();
        }
        this.onCreate();
    }

    protected void OnWorking(){
        this.__working = true;
        NotifyStatus(_WORKER_RUNNING);
    }

    public boolean _IsWorking(){
        return this.__working;
    }

    public void _Kill(){
        EMDebug._D("Kill signal received");
        this.__killSignal = true;
        this.onDestroy();
    }

    protected void onDestroy(){
        if(this.__thread != null){
            // An interrupt only signals the thread, so run has to check for it to stop.
            this.__thread.interrupt();
        }

        if(!this.__isDead){
            if(this.__wakeLock != null) {
                this.__wakeLock.release();
                this.__wakeLock = null;

                this.__wifiLock.release();
                this.__wifiLock = null;
            }

            /*Ahora que ya terminó y liberó los wake lock notifica a los demás estados*/
            this.__isDead = true;
            // An OK status needs both a _Kill and no recorded failure. A remote close without
            // _Kill, or any failure, reports FAIL.
            if(this.__failure == null && this.__killSignal)
                NotifyStatus(_WORKER_DEAD_OK);
            else
                NotifyStatus(_WORKER_DEAD_FAIL);
        }
        // The working flag is cleared on every call, even when the worker was already dead.
        this.__working = false;

    }

    protected void PrintDeadStatus(String failReason){}

    private void NotifyStatus(String status){
        Intent w = new Intent(status);
        w.putExtra("identifier", this._identifier);
        w.putExtra("class", this.getClass().getName());
        if(this._name != null){
            w.putExtra("name", this._name);
        }
        EMDebug._I(this._identifier + ": " + status);
        // The subclass hook runs before the failure broadcast is sent.
        if(status.equals(_WORKER_DEAD_FAIL)){
            this.PrintDeadStatus(status);
        }
        getApplicationContext().sendBroadcast(w);
    }

    protected Context getApplicationContext(){
        return this.__context;
    }
}
