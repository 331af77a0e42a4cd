// Stand-in for Google Play services (no Play services app here): see README.md.
package com.google.android.gms.common;

import android.content.Context;

/** This stand-in is the device's Play services, so they are always available. */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
