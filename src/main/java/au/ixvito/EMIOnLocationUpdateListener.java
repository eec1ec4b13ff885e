/*
 * Receives each location result batch from a position tracker service.
 */
package au.ixvito;

import com.google.android.gms.location.LocationResult;

public interface EMIOnLocationUpdateListener {
    void OnLocationUpdate(LocationResult loc);
}
