// Stand-in for Google Play services' location API (the host program is not on this machine);
// location hands on to Android's LocationManager.
package com.google.android.gms.location;

public class LocationRequest {
    private long interval = 60000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
