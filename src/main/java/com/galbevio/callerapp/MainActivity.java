/*
 * Hosts the app's web UI in a full-screen WebView and exposes navigation and location callbacks to
 * page scripts as "Android". The activity starts GalbevioCustomerService and binds to it. Once
 * bound, it loads currentUrl, passing the service's request parameters as extra HTTP headers;
 * every later load passes them too. Each script-driven navigation builds a URL under baseUrl,
 * records it in currentUrl and loads it on the UI thread. baseUrl comes from manifest meta-data on
 * first creation and is restored, with currentUrl, from saved state afterwards. Links outside
 * baseUrl are handed to other apps.
 */
package com.galbevio.callerapp;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.galbevio.crash.CrashHandler;
import com.galbevio.pub.prvinis.R;
import com.galbevio.svc.GalbevioCustomerService;

import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private static final String LOG_TAG = "CallerAppMain";

    private final Handler handler = new Handler();
    private WebView webView;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; onBackPressed checks
     * for null before use, while the script callbacks dereference it directly.
     */
    private GalbevioCustomerService service;
    /**
     * The same instance is passed to bindService in onStart and unbindService in onStop, so each
     * start/stop pair binds and unbinds exactly once.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The first page load happens here rather than in onCreate, so script callbacks that
            // use service run only after the binding.
            service = ((GalbevioCustomerService.LocalBinder) binder).getService();
            Log.v(LOG_TAG, String.format("Service %s was connected", className));
            // Runs on every connection, so each rebind replaces the process-wide default handler
            // with one holding the current service.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(MainActivity.this,
                    service));

            // currentUrl is the main page, a restored URL or the last script navigation, so a
            // rebind after onStop/onStart reloads the same page.
            webView.loadUrl(currentUrl, service.getRequestParams());

            // Location requests need a connected API client; if it is not connected yet, the
            // service's onConnected fetches the first location itself.
            if (service.isConnected()) {
                service.requestLocationUpdates();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.v(LOG_TAG, String.format("Service %s was disconnected",
                    className));
            service = null;
        }
    };
    /**
     * Last URL this activity asked the WebView to load. Links followed inside the page do not
     * update it, so isHomePage and the saved state reflect the last navigation started from Java.
     */
    private String currentUrl;
    /**
     * Read from the "baseUrl" manifest meta-data or the saved state; every page URL is this value
     * followed by a path starting with '/'.
     */
    private String baseUrl;

    /**
     * A URL is internal when it equals baseUrl or continues it with '/', '?' or '#'. A URL that
     * only shares the prefix, such as baseUrl + "x", is external. A null URL or unset baseUrl
     * yields false, which sends the link to an external app.
     */
    private boolean isAppUrl(String url) {
        return url != null && baseUrl != null
                && (url.equals(baseUrl) || url.startsWith(baseUrl + "/")
                || url.startsWith(baseUrl + "?") || url.startsWith(baseUrl + "#"));
    }

    /**
     * A null currentUrl counts as home; otherwise the main and caller pages count, matched by
     * prefix so query strings such as ?latitude=... do not matter.
     */
    private boolean isHomePage() {
        return currentUrl == null
                || currentUrl.startsWith(baseUrl + "/customer/caller.elb")
                || currentUrl.startsWith(baseUrl + "/customer/main.elb");
    }

    /**
     * Builds the caller URL from the service's last location and the device language. For example,
     * latitude 48.2, longitude 16.37 and language de give
     * /customer/caller.elb?latitude=48.2&longitude=16.37&lang=de. Needs a bound service and a
     * non-null location when the runnable executes.
     */
    private void loadCallerPage() {
        // WebView must be used on the UI thread; posting lets this method be called from any
        // thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Location location = service.getLastLocation();
                currentUrl = baseUrl + "/customer/caller.elb?latitude=" + location.getLatitude()
                        + "&longitude=" + location.getLongitude() + "&lang="
                        + Locale.getDefault().getLanguage();
                webView.loadUrl(currentUrl, service.getRequestParams());
            }
        });
    }

    /**
     * Bridge methods are invoked off the UI thread, so the load is posted through runOnUiThread;
     * myDrives, open and qr follow the same pattern.
     */
    @JavascriptInterface
    public void favorites() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                currentUrl = baseUrl + "/customer/favorites.elb?lang="
                        + Locale.getDefault().getLanguage();
                webView.loadUrl(currentUrl, service.getRequestParams());
            }
        });
    }

    /**
     * Runs directly on the bridge thread. The service ignores the request unless its API client is
     * connected, and a resulting fix reopens this activity with showHome.
     */
    @JavascriptInterface
    public void findCurrentLocation() {
        service.requestLocationUpdates();
    }

    /**
     * The index page is not matched by isHomePage, so back from it returns to the caller page when
     * a location is known.
     */
    @JavascriptInterface
    public void myDrives() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                currentUrl = baseUrl + "/customer/index.elb?lang="
                        + Locale.getDefault().getLanguage();
                webView.loadUrl(currentUrl, service.getRequestParams());
            }
        });
    }

    /**
     * On a non-home page with a known location, back returns to the caller page instead of
     * leaving. Without the service no location is known.
     */
    @Override
    public void onBackPressed() {
        Location location = service == null ? null : service.getLastLocation();
        if (isHomePage() || location == null) {
            super.onBackPressed();
        } else {
            loadCallerPage();
        }
    }

    /**
     * Restores baseUrl and currentUrl, or on first creation reads baseUrl from meta-data and
     * finishes if that lookup throws, for example a NullPointerException when the app has no
     * meta-data bundle. No page is loaded here; that waits for the service connection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            baseUrl = savedInstanceState.getString("baseUrl");
            currentUrl = savedInstanceState.getString("currentUrl");
        } else {
            try {
                PackageManager pm = getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(getPackageName(),
                        PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                baseUrl = bundle.getString("baseUrl");
            } catch (Exception e) {
                finish();
                return;
            }
        }

        // startService keeps the service alive independently of the bind and unbind done in
        // onStart and onStop.
        if (service == null) {
            startService(new Intent(this, GalbevioCustomerService.class));
        }

        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.main_web);
        // Hides the status and navigation bars; with IMMERSIVE_STICKY a swipe reveals them briefly
        // before they hide again.
        webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        webView.getSettings().setJavaScriptEnabled(true);
        // Makes every @JavascriptInterface method of this activity callable from page scripts as
        // window.Android.
        webView.addJavascriptInterface(this, "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load internal links itself. External links go
                // to an ACTION_VIEW intent, and returning true cancels the in-WebView load even
                // when no app can open them.
                if (isAppUrl(url)) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.w(LOG_TAG, "No application found to open " + url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!"about:blank".equals(url)) {
                    super.onPageFinished(view, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                super.onReceivedError(view, req, err);
                // Only a failed main-frame load replaces the page, so a failed image or script
                // leaves the page as it is; the replacement is a short HTML message built from the
                // no_connection string.
                if (req.isForMainFrame()) {
                    view.loadDataWithBaseURL("not_needed", "<font style=\"color: black;\">"
                            + MainActivity.this.getResources().getString(R.string.no_connection)
                            + "</font>", "text/html", "utf-8", "not_needed");
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
        });

        // A fresh start, or saved state without currentUrl, begins on the main page, which
        // isHomePage counts as home.
        if (currentUrl == null) {
            currentUrl = baseUrl + "/customer/main.elb";
        }
        // Compatibility mode lets some HTTP subresources load on HTTPS pages, which Lollipop and
        // later block by default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }


        // All four permissions are requested together under request code 123, which
        // onRequestPermissionsResult matches.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS}
                    , 123);

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        // The service sends showHome right after storing a new location, so this redraws the
        // caller page at that location.
        if (intent.hasExtra("showHome")) {
            loadCallerPage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result, fine location, is checked. If it is granted and the API client is
        // connected, updates start now instead of waiting for the next connection.
        if (requestCode == 123 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if (service != null && service.isConnected()) {
                service.requestLocationUpdates();
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        savedInstanceState.putString("baseUrl", baseUrl);
        savedInstanceState.putString("currentUrl", currentUrl);
    }

    @Override
    protected void onStart() {
        Log.d(LOG_TAG, "onStart");
        super.onStart();
        Intent intent = new Intent(this, GalbevioCustomerService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then loads
        // the page.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        Log.d(LOG_TAG, "onStop");
        super.onStop();
        // An explicit unbind does not call onServiceDisconnected, so service keeps its last value
        // while the activity is stopped.
        unbindService(serviceConnection);
    }

    /**
     * favoriteId is appended to the query as given; for example, 42 with language en gives
     * caller.elb?favId=42&lang=en.
     */
    @JavascriptInterface
    public void open(final String favoriteId) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                currentUrl = baseUrl + "/customer/caller.elb?favId=" + favoriteId + "&lang="
                        + Locale.getDefault().getLanguage();
                webView.loadUrl(currentUrl, service.getRequestParams());
            }
        });
    }

    @JavascriptInterface
    public void qr() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                currentUrl = baseUrl + "/customer/qr.elb?lang=" + Locale.getDefault().getLanguage();
                webView.loadUrl(currentUrl, service.getRequestParams());
            }
        });
    }

    /**
     * Stores a script-chosen position, under provider name "user", as the service's last location
     * for loadCallerPage and onBackPressed. It neither reloads the page nor calls
     * onLocationChanged.
     */
    @JavascriptInterface
    public void setNewLocation(double latitude, double longitude) {
        Location location = new Location("user");
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        service.setLastLocation(location);
    }

    @JavascriptInterface
    public void triggerGeofence(Integer fenceId, String driverName) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Tapping the notification opens MainActivity through this PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                MainActivity.class), 0);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setAutoCancel(true)
                        .setContentTitle(getString(R.string.drive_request, driverName))
                        .setContentText(getString(R.string.driver_is_arrived, driverName));

        notificationBuilder.setContentIntent(contentIntent);

        // The fixed id 3 makes each call replace the previous notification instead of adding
        // another.
        notificationManager.notify(3, notificationBuilder.build());
        Toast.makeText(this, getString(R.string.driver_is_arrived, driverName), Toast.LENGTH_LONG)
                .show();
    }

    @JavascriptInterface
    public void triggerWaitTimeout() {
    }
}
