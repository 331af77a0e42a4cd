/*
 * Static helpers that identify the device and check whether Google Play services is usable.
 */
package com.galbevio.device;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class DeviceInfo {

    /**
     * Returns the telephony device ID when there is one, otherwise Settings.Secure.ANDROID_ID. A
     * missing telephony service, a missing phone-state permission or an empty ID all fall through
     * to ANDROID_ID.
     */
    public static final String getDeviceId(Context context) {
        TelephonyManager manager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        String deviceId;
        try {
            deviceId = manager != null ? manager.getDeviceId() : null;
        } catch (SecurityException e) {
            // phone state permission not granted, fall back to the android id
            deviceId = null;
        }
        if (deviceId == null || TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    /**
     * True only for ConnectionResult.SUCCESS; any other status, such as an update being required,
     * gives false.
     */
    public static final boolean isPlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
