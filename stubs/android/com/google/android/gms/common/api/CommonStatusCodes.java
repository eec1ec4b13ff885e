// Stand-in for Google Play services' status codes (the host program is not on this machine).
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int RESOLUTION_REQUIRED = 6;
}
