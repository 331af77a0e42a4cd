/*
 * Robolectric tests of GalbevioCustomerService. They cover the request headers it builds from the
 * phone's ids, permissions and contacts. They also cover how its GPS requests follow granted
 * permissions, the provider's state, single fixes and destruction. Each test prepares the phone
 * with Start.device before any service is created. Tests that launch the activity follow a fix
 * through Start.showHome to the caller page.
 */
package com.galbevio.svc;

import static com.galbevio.callerapp.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.galbevio.callerapp.MainActivity;
import com.galbevio.pub.prvinis.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GalbevioCustomerServiceTest {

    /**
     * A new service is created on each call, so its headers reflect the phone as device left it.
     */
    private static Map<String, String> headers() {
        return Robolectric.buildService(GalbevioCustomerService.class).create().get()
                .getRequestParams();
    }

    /**
     * Only requests still registered are counted, so the count drops after a single fix is
     * delivered or the service is destroyed.
     */
    private static int gpsRequests() {
        return shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).size();
    }

    @Test
    public void headersCarryDeviceCompanyAndOwnersContact() {
        device(OWNER, null, ALL_PERMISSIONS);

        Map<String, String> headers = headers();

        assertEquals(DEVICE_ID, headers.get("deviceid"));
        assertEquals("company-1", headers.get("companyid"));
        assertEquals(OWNER, headers.get("customerName"));
        assertEquals(PHONE, headers.get("customerPhone"));
    }

    @Test
    public void withoutContactsAndPhoneStatePermissionsOnlyAndroidIdAndCompanyAreSent() {
        device(OWNER, null, Manifest.permission.ACCESS_FINE_LOCATION);

        Map<String, String> headers = headers();

        // With only fine location granted, the device id falls back to ANDROID_ID and neither name
        // nor phone is sent, leaving exactly two headers.
        assertEquals(ANDROID_ID, headers.get("deviceid"));
        assertEquals("company-1", headers.get("companyid"));
        assertEquals(2, headers.size());
    }

    @Test
    public void ownerWithoutContactGivesNameButNoPhone() {
        // The profile name is still OWNER, but the only phone row belongs to another name, so the
        // owner's number is not found and customerPhone is left out.
        device("Somebody Else", null, ALL_PERMISSIONS);

        Map<String, String> headers = headers();

        assertEquals(OWNER, headers.get("customerName"));
        assertFalse(headers.containsKey("customerPhone"));
    }

    @Test
    public void lastKnownFixBringsTheCallerPage() {
        device(OWNER, fix(48.2082, 16.3738), ALL_PERMISSIONS);
        ActivityController<MainActivity> controller = launch();

        // The service starts the activity with a showHome extra, and delivering it loads the
        // caller page with the fix's 48.2082 and 16.3738 and the phone header.
        showHome(controller);

        assertEquals("http://localhost:8080/customer/caller.elb?latitude=48.2082&longitude=16.3738"
                + "&lang=en", web(controller.get()).getLastLoadedUrl());
        assertEquals(PHONE, web(controller.get()).getLastAdditionalHttpHeaders().get("customerPhone"));
    }

    @Test
    public void newSingleFixBringsTheCallerPageAndFindCurrentLocationAsksAgain() {
        device(OWNER, null, ALL_PERMISSIONS);
        ActivityController<MainActivity> controller = launch();
        assertNull(shadowOf(app()).getNextStartedActivity());

        // The fix arrives on the main looper, hence the idle. A single fix then leaves 0 requests,
        // and findCurrentLocation registers exactly one new one.
        shadowOf(locationManager()).simulateLocation(fix(47.8, 13.04));
        shadowOf(Looper.getMainLooper()).idle();
        showHome(controller);

        assertTrue(web(controller.get()).getLastLoadedUrl().startsWith(
                "http://localhost:8080/customer/caller.elb?latitude=47.8&longitude=13.04&lang="));
        assertEquals(0, gpsRequests());
        controller.get().findCurrentLocation();
        assertEquals(1, gpsRequests());
    }

    @Test
    public void locationOffWarnsAndStillAsks() {
        device(OWNER, null, ALL_PERMISSIONS);
        // With GPS off, the service shows activate_gps as a toast but still registers a GPS
        // request.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        launch();

        assertEquals(app().getString(R.string.activate_gps), ShadowToast.getTextOfLatestToast());
        assertTrue(gpsRequests() > 0);
    }

    @Test
    public void destroyedServiceStopsItsFixesAndConnection() {
        device(OWNER, null, ALL_PERMISSIONS);
        // A service created without an activity connects once the main looper runs, and then holds
        // one GPS request.
        ServiceController<GalbevioCustomerService> connected =
                Robolectric.buildService(GalbevioCustomerService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, gpsRequests());

        connected.destroy();
        // The second service is destroyed before its connection answers, so the idle registers
        // nothing for it, and destroying the first removes its request, leaving 0.
        Robolectric.buildService(GalbevioCustomerService.class).create().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, gpsRequests());
    }

    @Test
    public void startAsksForPermissionsAndOnlyAGrantedFineLocationAsksForAFix() {
        // Nothing is granted, so launch requests four permissions with code 123, and a simulated
        // fix registers no request.
        device(OWNER, null);
        MainActivity activity = launch().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(123, request.requestCode);
        assertEquals(4, request.requestedPermissions.length);
        shadowOf(locationManager()).simulateLocation(fix(47.8, 13.04));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, gpsRequests());

        // An empty result, as from a cancelled dialog, and a denial both leave 0 requests; only a
        // granted result, after the shadow really grants the permissions, registers one.
        activity.onRequestPermissionsResult(123, request.requestedPermissions, new int[0]);
        activity.onRequestPermissionsResult(123, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, gpsRequests());

        shadowOf(app()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(123, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, gpsRequests());
    }
}
