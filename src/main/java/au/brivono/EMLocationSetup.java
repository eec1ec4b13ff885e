/*
 * Checks that the device's location settings meet a required LocationRequest through the Play
 * services settings client. When they do not, it shows the system resolution dialog, and it
 * reports readiness both to a per-call requester and to a fixed status listener. A permission
 * grant starts a check. The hosting activity must pass its activity result to
 * _CheckLocationPermissions, which clears the dialog flag set while the prompt is up and reports
 * acceptance. Location updates and single positions go through a GPSConfig that
 * _AddLocationListener creates and later calls reuse. Both of those paths log and return when
 * fine-location permission is missing.
 */
package au.brivono;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.app.ActivityCompat;

import au.alrevo.EMGPSListener;
import au.alrevo.EMIPermissionStatusListener;
import au.lorronia.GPSConfig;
import au.quatetia.EMDebug;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class EMLocationSetup implements EMIPermissionStatusListener
{
    /**
     * _AddLocationListener and _GetCurrentPosition check this permission before they touch
     * location services.
     */
    public final static String                             _PERMISSION_ID                  = Manifest.permission.ACCESS_FINE_LOCATION;


    /**
     * Request code given to startResolutionForResult; _CheckLocationPermissions acts only on
     * results that carry it.
     */
    private final static int                               _REQUEST_CHECK_SETTINGS         = 0x2;
    /**
     * When null, every settings check reports ready at once and _AddLocationListener registers
     * nothing.
     */
    private final        LocationRequest                   __requiredGPSConfig;
    private final        Activity                          __activity;
    /**
     * Stays null until _AddLocationListener creates it; _StopLocationUpdates and
     * _GetCurrentPosition reuse it once set.
     */
    private              GPSConfig                         __gpsConfig;
    /**
     * True from the launch of the resolution dialog until the activity result arrives, so repeated
     * checks don't stack dialogs.
     */
    private              boolean                           __showingDialog                 = false;
    private final        EMGPSListener.EMGPSStatusListener __gpsStatusListener;

    public EMLocationSetup(Activity p_Activity, LocationRequest p_gpsConfig, EMGPSListener.EMGPSStatusListener p_Listener)
    {
        __activity = p_Activity;
        __requiredGPSConfig = p_gpsConfig;
        __gpsStatusListener = p_Listener;
    }

    /**
     * The granted flag is ignored, and the check runs with no requester, so only the status
     * listener hears the outcome.
     */
    @Override
    public void _OnPermissionGranted(String p_Permission, boolean granted)
    {
        this._CheckLocationConfig(null);
    }

    @Override
    public void _OnPermissionRejected(String p_Permission)
    {

    }

    /**
     * On satisfied settings both callbacks get true. On RESOLUTION_REQUIRED only the requester
     * gets false, and the listener waits for the activity result. On SETTINGS_CHANGE_UNAVAILABLE
     * both get false. Any other status code notifies neither.
     */
    public void _CheckLocationConfig(final EMGPSListener p_Requester)
    {
        if(this.__requiredGPSConfig == null)
        {
            if(p_Requester != null)
                p_Requester.OnGPSReady(true);

            if(this.__gpsStatusListener != null)
                 this.__gpsStatusListener.OnGPSReady(true);

            return;
        }

        // While the dialog is up the call returns without any callback; the listener learns the
        // outcome through _CheckLocationPermissions.
        if(this.__showingDialog)
            return;

        LocationSettingsRequest.Builder    l_RequestBuilder = new LocationSettingsRequest.Builder().addLocationRequest(this.__requiredGPSConfig);
        SettingsClient l_Client                             = LocationServices.getSettingsClient(this.__activity.getApplicationContext());
        Task<LocationSettingsResponse>     l_CheckTask      = l_Client.checkLocationSettings(l_RequestBuilder.build());

        l_CheckTask.addOnCompleteListener(task ->
        {
            try
            {
                // getResult with ApiException.class rethrows a failed task's ApiException so its
                // status code can be examined below.
                LocationSettingsResponse response = task.getResult(ApiException.class);
                // All location settings are satisfied. The client can initialize location
                // requests here.
                if(this.__gpsStatusListener != null)
                    this.__gpsStatusListener.OnGPSReady(true);

                if(p_Requester != null)
                    p_Requester.OnGPSReady(true);

            }
            catch (ApiException exception)
            {
                switch (exception.getStatusCode())
                {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        try
                        {
                            // Cast to a resolvable exception.
                            ResolvableApiException resolvable = (ResolvableApiException) exception;
                            // The flag is set before the launch, and both catch branches clear it
                            // so that a failed launch doesn't block later checks.
                            this.__showingDialog = true;

                            // The requester hears false now and gets no later call if the user
                            // accepts; only the status listener is told then.
                            if(p_Requester != null)
                                p_Requester.OnGPSReady(false);

                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            resolvable.startResolutionForResult(this.__activity, _REQUEST_CHECK_SETTINGS);

                        } catch (IntentSender.SendIntentException e)
                        {
                            // No dialog is showing, so a later check may ask again.
                            this.__showingDialog = false;
                        } catch (ClassCastException e)
                        {
                            // An exception that reports RESOLUTION_REQUIRED but cannot be cast is
                            // handled like a failed launch.
                            this.__showingDialog = false;
                        }

                        break;
                    // The user cannot fix these settings, so both callbacks receive false.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:

                        if(p_Requester != null)
                            p_Requester.OnGPSReady(false);

                        if(this.__gpsStatusListener != null)
                            this.__gpsStatusListener.OnGPSReady(false);
                        break;
                }
            }
        });
    }

    /**
     * Takes the activity result arguments unchanged. The flag is cleared for every request code,
     * including unrelated ones. Only RESULT_OK with _REQUEST_CHECK_SETTINGS tells the listener
     * true; a cancelled dialog leaves the listener without any call.
     */
    public void _CheckLocationPermissions(int requestCode, int resultCode, Intent data)
    {
        this.__showingDialog = false;

        switch (requestCode)
        {
            case _REQUEST_CHECK_SETTINGS:
                final boolean conf = (resultCode == Activity.RESULT_OK);
                EMDebug._W(this.getClass().getName(), "onActivityResult: requested GPS settings: Result:" + conf);
                if(conf && this.__gpsStatusListener != null)
                    this.__gpsStatusListener.OnGPSReady(true);

                break;
        }
    }

    /**
     * Registers p_Callback for updates under the required request. GPSConfig is created only when
     * such a request exists.
     */
    public final void _AddLocationListener(final LocationCallback p_Callback)
    {
        if(this.__gpsConfig == null)
        {
            if(this.__requiredGPSConfig != null)
                this.__gpsConfig = new GPSConfig(this.__activity.getApplicationContext());
            else
            {
                // Without a location request there is nothing to register.
                EMDebug._W(this.getClass().getName(), "No existe configuracion");
                return;
            }
        }

        // This check comes after GPSConfig is created, so a later call made with permission reuses
        // that same instance.
        if(ActivityCompat.checkSelfPermission(this.__activity.getApplicationContext(), _PERMISSION_ID) != PackageManager.PERMISSION_GRANTED)
        {
            EMDebug._W(this.getClass().getName(), "Sin permisos");
            return;
        }

        EMDebug._W(this.getClass().getName(), "Registering location listener");
        this.__gpsConfig._AddLocationUpdatesListener(this.__requiredGPSConfig, p_Callback, ((locationCode, exception) ->
        {

        }));
    }

    /**
     * If no listener was ever added, there is no GPSConfig and the call only logs.
     */
    public final void  _StopLocationUpdates(LocationCallback p_Callback)
    {
        if(this.__gpsConfig != null)
        {
            EMDebug._W(this.getClass().getName(), "Stopping location listener");
            this.__gpsConfig._StopLocationUpdates(p_Callback);
        }
        else
            EMDebug._W(this.getClass().getName(), "null config");
    }

    /**
     * Without permission the callback is never invoked. The shared GPSConfig is used when it
     * exists; otherwise a one-off instance serves the request.
     */
    public final void _GetCurrentPosition(OnCompleteListener<Location> p_Callback)
    {
        if(ActivityCompat.checkSelfPermission(this.__activity.getApplicationContext(), _PERMISSION_ID) != PackageManager.PERMISSION_GRANTED)
        {
            EMDebug._W(this.getClass().getName(), "Sin permisos");
            return;
        }

        if(this.__gpsConfig != null)
            this.__gpsConfig._GetPosition(p_Callback);
        else
        {
            // The one-off instance is not stored, so a later _AddLocationListener still creates
            // its own.
            GPSConfig   l_GPSConfig = new GPSConfig(this.__activity.getApplicationContext());
            l_GPSConfig._GetPosition(p_Callback);
        }
    }

}
