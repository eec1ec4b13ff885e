/*
 * Wraps the Google Play services fused location client for one Context, starting and stopping
 * continuous location updates and fetching the last known position. The client is created once in
 * the constructor and shared by all three methods. The LocationCallback given to
 * _AddLocationUpdatesListener must be the same object later passed to _StopLocationUpdates to end
 * those updates. Callers need coarse or fine location permission before the two annotated methods,
 * or a SecurityException is thrown.
 */
package au.lorronia;

import android.Manifest;
import android.content.Context;
import android.location.Location;

import androidx.annotation.RequiresPermission;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class GPSConfig
{

    private final FusedLocationProviderClient locationClient;
    private final Context __context;

    /**
     * Receives 1 with a null exception on success, and 0 with the exception on failure.
     */
    public interface IGPSConfigStatus
    {
        void _OnStatusChanged(byte pLocationCode, Exception pExcep);
    }

    public GPSConfig(Context pContext)
    {
        this.__context = pContext;
        this.locationClient = LocationServices.getFusedLocationProviderClient(this.__context);
    }

    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public void _AddLocationUpdatesListener(LocationRequest pRequest,
                                            LocationCallback pCallback,
                                            IGPSConfigStatus pStatusInterface)
            throws SecurityException
    {
        // The null looper makes the client deliver results on the calling thread's looper, so this
        // must be called from a thread that has one, such as the main thread.
        Task<Void> updates = this.locationClient.requestLocationUpdates(pRequest, pCallback, null);

        // Without a status interface the request is still made; only its outcome goes unreported.
        if (pStatusInterface != null)
        {
            // Exactly one of the two listeners fires.
            updates.addOnSuccessListener(pResult -> pStatusInterface._OnStatusChanged((byte) 1, null))
                    .addOnFailureListener(pException ->
                    {
                        pStatusInterface._OnStatusChanged((byte) 0, pException);
                    });
        }
    }

    public void _StopLocationUpdates(LocationCallback pCallback)
    {
        this.locationClient.removeLocationUpdates(pCallback);
    }

    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public void _GetPosition(OnCompleteListener<Location> pCompleteListener) throws SecurityException
    {
        // The task can succeed with a null Location when no position is cached yet, so the
        // listener has to check both isSuccessful and the result for null.
        locationClient.getLastLocation().addOnCompleteListener(pCompleteListener);
    }

}
