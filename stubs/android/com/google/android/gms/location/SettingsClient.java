// Stand-in for Google Play services' location API (the host program is not on this machine);
// location hands on to Android's LocationManager.
// The settings are met when the GPS provider is on; otherwise the resolution opens the location
// settings screen.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
    private final LocationManager manager;

    SettingsClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        if (!manager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
            return Task.forException(new ApiException(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, "No GPS provider"));
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            return Task.forException(new ResolvableApiException("GPS is off",
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        return Task.forResult(new LocationSettingsResponse());
    }
}
