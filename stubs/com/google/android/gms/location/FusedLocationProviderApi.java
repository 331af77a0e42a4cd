// Stand-in for Google Play services (no Play services app here): see README.md.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands on to Android's LocationManager: a high accuracy request uses the GPS provider, any other
 * the network provider.
 */
public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> requests =
            new HashMap<>();

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Fused location here is the GPS provider's. */
    public Location getLastLocation(GoogleApiClient client) {
        return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public LocationAvailability getLocationAvailability(GoogleApiClient client) {
        return new LocationAvailability(
                locationManager(client).isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    /**
     * Fixes arrive on the main looper, at most request.numUpdates of them. A new request of the
     * same listener replaces its last one.
     */
    public void requestLocationUpdates(GoogleApiClient client, final LocationRequest request,
                                       final LocationListener listener) {
        removeLocationUpdates(client, listener);
        final LocationManager manager = locationManager(client);
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        android.location.LocationListener forward = new android.location.LocationListener() {

            private int updates;

            @Override
            public void onLocationChanged(Location location) {
                if (++updates >= request.numUpdates) {
                    manager.removeUpdates(this);
                    requests.remove(listener, this);
                }
                listener.onLocationChanged(location);
            }
        };
        requests.put(listener, forward);
        manager.requestLocationUpdates(provider, request.interval, 0f, forward,
                Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = requests.remove(listener);
        if (forward != null) {
            locationManager(client).removeUpdates(forward);
        }
    }
}
