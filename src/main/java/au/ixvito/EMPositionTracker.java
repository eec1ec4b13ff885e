/*
 * Provides a base service for location tracking. If fine location permission is granted, onCreate
 * registers the location request supplied by the subclass with GPSConfig. One shared callback
 * forwards every result to the subclass listener, and onDestroy uses the same callback to stop the
 * updates. RequestLastPosition asks GPSConfig for a single position, which goes to
 * OnLastLocationUpdate.
 */
package au.ixvito;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.app.ActivityCompat;

import au.lorronia.GPSConfig;
import au.quatetia.EMDebug;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

public abstract class EMPositionTracker extends AUService implements GPSConfig.IGPSConfigStatus {

    protected GPSConfig __gpsConfig;

    public EMPositionTracker(){}

    @Override
    public void onCreate(){
        super.onCreate();
        // Without permission the method returns early and __gpsConfig stays null.
        if (ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            return;
        }
        EMDebug._E(getClass().getName(), "onCreate service");


        this.__gpsConfig = new GPSConfig(this.getApplicationContext());
        LocationRequest locationRequest = this.GetLocationRequest();
        // A null request means continuous updates are never registered.
        if(locationRequest != null) {
            this.__gpsConfig._AddLocationUpdatesListener(locationRequest, locationCallback, this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EMDebug._E(getClass().getName(), "onDestroy service");
        // Null when onCreate found no location permission.
        if(this.__gpsConfig != null)
            this.__gpsConfig._StopLocationUpdates(locationCallback);
    }

    protected final void RequestLastPosition(){
        if (ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            return;
        }
        // The task result goes straight to OnLastLocationUpdate, which does nothing unless a
        // subclass overrides it.
        this.__gpsConfig._GetPosition(task -> {
            OnLastLocationUpdate(task.getResult());
        });
    }

    protected abstract LocationRequest GetLocationRequest();
    protected abstract EMIOnLocationUpdateListener GetOnLocationStatusListener();
    protected void OnLastLocationUpdate(Location location){}

    @Override
    public void _OnStatusChanged(byte locationCode, Exception e) {
        EMDebug._W(getClass().getName(), "GPS collection status:" + locationCode);
        if(e != null){
            e.printStackTrace();
        }
    }

    /**
     * A single callback instance is used, so the stop call removes the same registration that
     * onCreate added.
     */
    private final LocationCallback locationCallback = new LocationCallback(){

        @Override
        public void onLocationResult(LocationResult loc) {
            // The listener is fetched again for every result.
            GetOnLocationStatusListener().OnLocationUpdate(loc);
        }
    };
}
