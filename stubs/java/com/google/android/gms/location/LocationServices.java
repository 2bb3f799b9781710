// Stand-in for Play services' location API: on a device it talks to the Play services app, which no
// machine here has; this one hands on to Android's own LocationManager (see FusedLocationProviderClient).
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
