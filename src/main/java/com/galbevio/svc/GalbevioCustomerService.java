/*
 * Runs as both a started and a bound service that tracks the device location through the fused
 * location API and holds the data sent with each page request. onCreate connects the API client
 * when Play services is available, reads companyId from manifest meta-data and looks up the
 * owner's name and phone in contacts. Each new location is stored, then MainActivity is relaunched
 * with a showHome extra so it loads the caller page. The activity reaches the service through
 * LocalBinder to read lastLocation and the request parameters, and it can overwrite lastLocation.
 */
package com.galbevio.svc;

import android.Manifest;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galbevio.callerapp.MainActivity;
import com.galbevio.device.DeviceInfo;
import com.galbevio.pub.prvinis.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.HashMap;
import java.util.Map;

public class GalbevioCustomerService extends Service implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private LocalBinder binder = new LocalBinder();
    private Location lastLocation;
    private GoogleApiClient apiClient;
    /**
     * Volatile because API client callbacks write it, while activity code reads it, including from
     * JavaScript bridge threads.
     */
    private volatile boolean connected;
    private String companyId;
    private String customerName;
    private String customerPhone;

    public class LocalBinder extends Binder {

        public GalbevioCustomerService getService() {
            return GalbevioCustomerService.this;
        }
    }

    /**
     * Reads the display name of the owner's profile, then the phone number of the first contact
     * with exactly that display name. Skipped when a name is already set; without contacts
     * permission the SecurityException leaves both fields unchanged.
     */
    private void loadCustomerInfo() {
        try {
            if (TextUtils.isEmpty(customerName)) {
                ContentResolver contentResolver = getContentResolver();

                Cursor userC = contentResolver.query(ContactsContract.Profile.CONTENT_URI,
                        new String[]{ContactsContract.Profile.DISPLAY_NAME},
                        null, null, null);

                if (userC.moveToFirst()) {
                    customerName = userC.getString(userC
                            .getColumnIndex(ContactsContract.Profile.DISPLAY_NAME));
                }
                userC.close();
                System.out.println("************************");
                if (!TextUtils.isEmpty(customerName)) {
                    Cursor cursor = contentResolver
                            .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,

                                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                                            + "=?",
                                    new String[]{customerName}, null);
                    if (cursor.moveToFirst()) {
                        customerPhone = cursor
                                .getString(cursor
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                    cursor.close();
                }

            }
        } catch (SecurityException e) {
            Log.w(MainActivity.class.getSimpleName(),
                    "We cannot get user information");
        }
    }

    /**
     * Null until a location arrives or setLastLocation is called.
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        connected = false;
    }

    public void setLastLocation(Location location) {
        lastLocation = location;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        connected = true;
        if ((ActivityCompat
                .checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                &&
                (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            if (lastLocation == null) {
                requestLocationUpdates();
            } else {
                onLocationChanged(lastLocation);
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        connected = false;
    }

    public void onProviderChanged(String provider) {
    }

    /**
     * Asks for a single high-accuracy location (setNumUpdates(1)), so the listener fires at most
     * once per request. Does nothing before onConnected or after a suspension or failure. Shows
     * the activate_gps toast when no location is available, but still registers the request.
     */
    public void requestLocationUpdates() {
        // Create the LocationRequest object
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setNumUpdates(1);
        locationRequest.setInterval(2000L);
        locationRequest.setFastestInterval(2000L);

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if (connected) {
            try {
                if (!LocationServices.FusedLocationApi.getLocationAvailability(apiClient)
                        .isLocationAvailable()) {
                    Toast.makeText(this, R.string.activate_gps, Toast.LENGTH_LONG).show();
                }
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        apiClient, locationRequest, this);
            } catch (SecurityException e) {
                // location permission not granted
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // MainActivity reads showHome only in onNewIntent. FLAG_ACTIVITY_NEW_TASK is needed
        // because this starts an activity from a service context.
        lastLocation = location;
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("showHome", true);
        startActivity(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Without Play services, apiClient stays null and connected stays false, so location requests
     * do nothing. If the meta-data lookup throws, the service stops itself before loading customer
     * info.
     */
    @Override
    public void onCreate() {
        Log.v(GalbevioCustomerService.class.getSimpleName(), "onCreate cab customer service");
        super.onCreate();
        if (DeviceInfo.isPlayServicesAvailable(this)) {
            apiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
                    .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
            apiClient.connect();
        }

        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo ai = pm
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            companyId = bundle.getString("companyId");
        } catch (Exception e) {
            stopSelf();
            return;
        }

        loadCustomerInfo();
    }

    @Override
    public void onDestroy() {
        Log.v(GalbevioCustomerService.class.getSimpleName(), "onDestroy cab customer service");
        if (apiClient != null) {
            // Updates are removed only while the client reports connected; the client is then
            // disconnected either way.
            if (connected) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
            apiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Builds a new map that the activity sends as extra HTTP headers. deviceid and companyid are
     * always put, even when null; customerName and customerPhone are added only when non-empty.
     */
    public Map<String, String> getRequestParams() {
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("deviceid", DeviceInfo.getDeviceId(this));
        requestParams.put("companyid", companyId);
        if (!TextUtils.isEmpty(customerName))
            requestParams.put("customerName", customerName);

        if (!TextUtils.isEmpty(customerPhone))
            requestParams.put("customerPhone", customerPhone);

        return requestParams;
    }
}
