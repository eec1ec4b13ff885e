// Stand-in for Google Play services' location API (the host program is not on this machine);
// location hands on to Android's LocationManager.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
