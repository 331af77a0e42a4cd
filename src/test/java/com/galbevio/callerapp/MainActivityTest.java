/*
 * Robolectric tests of MainActivity. Each test sets up the phone with Start's device helper and
 * then launches through launch, which also stores the created service in Start.service. The tests
 * then drive the activity's script calls, the back key, its WebViewClient and the crash handler.
 * They check the WebView shadow's last loaded URL and headers, notifications, toasts and started
 * intents. device must run before launch so that the ids, contacts and permissions already exist
 * when the service and the activity are created.
 */
package com.galbevio.callerapp;

import static com.galbevio.callerapp.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galbevio.crash.CrashHandler;
import com.galbevio.pub.prvinis.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every expected URL is built on this root, and the assertions compare whole URLs, so a
     * different host or port in the app fails all of them.
     */
    private static final String BASE = "http://localhost:8080";

    /**
     * Launches on a phone with the owner's contact and every permission granted, but with no last
     * known fix.
     */
    private MainActivity start() {
        device(OWNER, null, ALL_PERMISSIONS);
        return launch().get();
    }

    /**
     * Only the WebView's last load is recorded, so each call must directly follow the action whose
     * page it checks; the device id and company headers must come with every load.
     */
    private static void assertLoaded(MainActivity activity, String url) {
        assertEquals(url, web(activity).getLastLoadedUrl());
        Map<String, String> headers = web(activity).getLastAdditionalHttpHeaders();
        assertEquals(DEVICE_ID, headers.get("deviceid"));
        assertEquals("company-1", headers.get("companyid"));
    }

    @Test
    public void startLoadsMainPageWithHeadersSetsCrashHandlerAndAsksForFix() {
        MainActivity activity = start();

        assertLoaded(activity, BASE + "/customer/main.elb");
        assertEquals(OWNER, web(activity).getLastAdditionalHttpHeaders().get("customerName"));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // A pending GPS request right after launch shows that a fix was asked for even though no
        // last known location exists.
        assertFalse(shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER)
                .isEmpty());
    }

    @Test
    public void scriptCallsLoadTheirPagesWithLangAndHeaders() {
        MainActivity activity = start();

        // Each script call appends lang last; open passes its id first, so open("17") gives
        // favId=17&lang=en.
        activity.favorites();
        assertLoaded(activity, BASE + "/customer/favorites.elb?lang=en");
        activity.myDrives();
        assertLoaded(activity, BASE + "/customer/index.elb?lang=en");
        activity.open("17");
        assertLoaded(activity, BASE + "/customer/caller.elb?favId=17&lang=en");
        activity.qr();
        assertLoaded(activity, BASE + "/customer/qr.elb?lang=en");
    }

    @Test
    public void backGoesFromAPageToTheCallerPageAtTheSetLocationThenLeaves() {
        MainActivity activity = start();
        activity.favorites();
        // The stored point is what the back key uses for the caller page; without it back just
        // finishes, as the next test shows.
        activity.setNewLocation(47.07, 15.44);

        // The first back leaves favorites for the caller page at 47.07 and 15.44 and keeps the
        // activity; the second back, made on the caller page itself, finishes it.
        activity.onBackPressed();
        assertLoaded(activity, BASE + "/customer/caller.elb?latitude=47.07&longitude=15.44&lang=en");
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithoutLocationLeaves() {
        MainActivity activity = start();
        activity.favorites();

        activity.onBackPressed();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWhileTheServiceIsDisconnectedLeaves() {
        MainActivity activity = start();
        activity.favorites();
        activity.setNewLocation(47.07, 15.44);

        // Robolectric keeps every bound ServiceConnection, so disconnecting all of them imitates
        // the service going away; back must then finish even though a location is stored.
        for (ServiceConnection connection : shadowOf(app()).getBoundServiceConnections()) {
            connection.onServiceDisconnected(null);
        }
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void appLinksStayOtherLinksOpenOutsideAndUnhandledOnesAreOnlyLogged() {
        MainActivity activity = start();
        WebView webView = (WebView) activity.findViewById(R.id.main_web);
        WebViewClient client = web(activity).getWebViewClient();
        // Drops any intent started during launch, so that the next read sees only the one for the
        // external link.
        shadowOf(app()).getNextStartedActivity();

        // A link under BASE returns false, so the WebView loads it itself; a link to another host
        // returns true and is handed on as a VIEW intent with that URI.
        assertFalse(client.shouldOverrideUrlLoading(webView, BASE + "/customer/qr.elb"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://maps.example.org/route"));
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://maps.example.org/route"), view.getData());

        // With checkActivities on, Robolectric throws when no activity resolves an intent, yet the
        // unknown scheme must still return true without the exception reaching the caller.
        shadowOf(app()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "unknown-scheme:x"));
    }

    /**
     * The two requests differ only in their URL and main-frame flag: a page for the main frame, an
     * image otherwise.
     */
    private static WebResourceRequest request(final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(BASE + (mainFrame ? "/customer/qr.elb" : "/customer/logo.png"));
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
    }

    @Test
    public void pageLoadErrorShowsNoConnectionButAFailedImageKeepsThePage() {
        MainActivity activity = start();
        WebView webView = (WebView) activity.findViewById(R.id.main_web);
        WebViewClient client = web(activity).getWebViewClient();

        // A failed subresource, here with a null error, must leave the page in place, so no data
        // has been loaded.
        client.onReceivedError(webView, request(false), null);
        assertNull(web(activity).getLastLoadDataWithBaseURL());

        // A failed host lookup for the main frame replaces the page through loadDataWithBaseURL
        // with HTML containing the no_connection text.
        client.onReceivedError(webView, request(true), new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        assertTrue(web(activity).getLastLoadDataWithBaseURL().data
                .contains(activity.getString(R.string.no_connection)));
    }

    @Test
    public void driverArrivalPostsNotificationThatOpensTheAppAndToasts() {
        MainActivity activity = start();

        activity.triggerGeofence(5, "Max");

        // The notification is expected under id 3. Its title is drive_request with the driver's
        // name, its text and the toast are driver_is_arrived, and its content intent opens
        // MainActivity.
        Notification notification = shadowOf((NotificationManager) activity
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        assertEquals(activity.getString(R.string.drive_request, "Max"),
                notification.extras.getString(Notification.EXTRA_TITLE));
        String arrived = activity.getString(R.string.driver_is_arrived, "Max");
        assertEquals(arrived, notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent)
                .getSavedIntent().getComponent().getClassName());
        assertEquals(arrived, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatedActivityKeepsAndReloadsItsPage() {
        device(OWNER, null, ALL_PERMISSIONS);
        ActivityController<MainActivity> controller = launch();
        controller.get().qr();

        // recreate destroys and rebuilds the activity, and idling runs what the new instance
        // posted; it must reload the qr page with its headers and still answer script calls.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        assertLoaded(controller.get(), BASE + "/customer/qr.elb?lang=en");
        controller.get().favorites();
        assertLoaded(controller.get(), BASE + "/customer/favorites.elb?lang=en");
    }

    @Test
    public void uncaughtExceptionStopsServiceFinishesAndKillsProcess() {
        MainActivity activity = start();

        // Calls the installed handler directly with an unstarted thread. ShadowProcess records the
        // kill instead of ending the test JVM, and Start.service is the instance the handler
        // should have stopped.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(new Thread("worker"), new IllegalStateException("boom"));

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
