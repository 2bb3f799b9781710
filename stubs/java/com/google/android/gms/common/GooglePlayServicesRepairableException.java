// Stand-in for Play services' "repairable" exception (see AdvertisingIdClient).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
