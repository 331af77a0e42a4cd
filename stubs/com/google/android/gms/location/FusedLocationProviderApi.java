// Stand-in for Google Play services (no Play services app here): see README.md.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Hands on to Android's LocationManager: a high accuracy request uses the GPS provider, any other
 * the network provider.
 */
public class FusedLocationProviderApi {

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

    /** Fixes arrive on the main looper, at most request.numUpdates of them. */
    public void requestLocationUpdates(GoogleApiClient client, final LocationRequest request,
                                       final LocationListener listener) {
        final LocationManager manager = locationManager(client);
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        manager.requestLocationUpdates(provider, request.interval, 0f,
                new android.location.LocationListener() {

                    private int updates;

                    @Override
                    public void onLocationChanged(Location location) {
                        if (++updates >= request.numUpdates) {
                            manager.removeUpdates(this);
                        }
                        listener.onLocationChanged(location);
                    }
                }, Looper.getMainLooper());
    }
}
