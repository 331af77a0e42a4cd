package com.galbevio.crash;

import android.app.Activity;
import android.os.Process;
import android.util.Log;

import com.galbevio.svc.GalbevioCustomerService;

/**
 * The default handler for uncaught exceptions once MainActivity has bound the service. It logs the
 * exception, stops the service so that no location service outlives the crashed app, finishes the
 * activity and ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String LOG_TAG = "CrashHandler";

    private final Activity activity;
    private final GalbevioCustomerService service;

    public CrashHandler(Activity activity, GalbevioCustomerService service) {
        this.activity = activity;
        this.service = service;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(LOG_TAG, "Uncaught exception on thread " + thread.getName(), throwable);
        service.stopSelf();
        activity.finish();
        Process.killProcess(Process.myPid());
    }
}
