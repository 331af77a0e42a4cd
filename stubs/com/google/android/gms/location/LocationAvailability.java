// Stand-in for Google Play services (no Play services app here): see README.md.
package com.google.android.gms.location;

public class LocationAvailability {

    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
