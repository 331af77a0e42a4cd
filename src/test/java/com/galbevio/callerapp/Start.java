package com.galbevio.callerapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.android.providers.contacts.ContactsProvider;
import com.galbevio.pub.prvinis.R;
import com.galbevio.svc.GalbevioCustomerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

/**
 * Starts the app as a phone would, with Robolectric as the host: run as
 * {@code mvn -q test -Dtest=Start}. It prints the page that MainActivity loads once the service is
 * bound, then the caller page that the service's location fix brings. The tests share its set-up.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static final String[] ALL_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE};
    public static final String OWNER = "Anna Berger";
    public static final String PHONE = "+43 660 1234567";
    public static final String DEVICE_ID = "356938035643809";
    public static final String ANDROID_ID = "9774d56d682e549c";

    /** The service that the last launch created. */
    public static GalbevioCustomerService service;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    public static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * The phone: its owner's profile and contacts, its ids, the granted permissions and, unless
     * null, a last known GPS fix.
     */
    public static void device(String ownerContact, Location lastFix, String... permissions) {
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class,
                ContactsContract.AUTHORITY);
        ContentValues profile = new ContentValues();
        profile.put(ContactsContract.Profile.DISPLAY_NAME, OWNER);
        contacts.insert(ContactsContract.Profile.CONTENT_URI, profile);
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ownerContact);
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, PHONE);
        contacts.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);

        ShadowTelephonyManager telephony =
                shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setDeviceId(DEVICE_ID);
        telephony.setReadPhoneStatePermission(
                Arrays.asList(permissions).contains(Manifest.permission.READ_PHONE_STATE));
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID,
                ANDROID_ID);
        shadowOf(app()).grantPermissions(permissions);
        if (lastFix != null) {
            shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, lastFix);
        }
    }

    /**
     * Creates the service, lets MainActivity's bindService reach it, launches MainActivity and
     * runs what was posted to the main looper.
     */
    public static ActivityController<MainActivity> launch() {
        service = Robolectric.buildService(GalbevioCustomerService.class).create().get();
        Intent intent = new Intent(app(), GalbevioCustomerService.class);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service.onBind(intent));
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** As Android does for a singleTask activity, hands it the intent that the service started. */
    public static void showHome(ActivityController<MainActivity> controller) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent != null && intent.hasExtra("showHome")) {
            controller.newIntent(intent);
        }
    }

    public static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.main_web));
    }

    @Test
    public void start() {
        device(OWNER, fix(48.2082, 16.3738), ALL_PERMISSIONS);
        ActivityController<MainActivity> controller = launch();
        print(controller.get());
        showHome(controller);
        print(controller.get());
    }

    private static void print(MainActivity activity) {
        System.out.println(web(activity).getLastLoadedUrl() + " "
                + web(activity).getLastAdditionalHttpHeaders());
    }
}
