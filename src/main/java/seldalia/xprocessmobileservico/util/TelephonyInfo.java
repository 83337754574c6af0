/*
 * Reads the device ids of slots 0 and 1 once, at construction, through the API call that the
 * running Android version offers. It also works out the dual-SIM flag, and exposes all three as
 * fixed values.
 */
package seldalia.xprocessmobileservico.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * The device ids of SIM slots 1 and 2, read from TelephonyManager; an id that cannot be read is
 * null.
 */
public class TelephonyInfo {

    private String imeiSIM1;
    private String imeiSIM2;
    private boolean dualSIM;

    private TelephonyInfo(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        imeiSIM1 = obterImei(telephonyManager, 0);
        imeiSIM2 = obterImei(telephonyManager, 1);
        // Below API 23 this is always false; from API 23 on, it is true only when more than one
        // phone slot is reported.
        dualSIM = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && telephonyManager.getPhoneCount() > 1;
    }

    public static TelephonyInfo getInstance(Context context) {
        // Nothing is cached; every call queries TelephonyManager again.
        return new TelephonyInfo(context);
    }

    /**
     * Uses getImei(slot) on API 26+ and getDeviceId(slot) on API 23–25. Older versions only answer
     * slot 0, through getDeviceId(), and give null for slot 1. A SecurityException, such as a
     * missing phone-state permission, also yields null.
     */
    private static String obterImei(TelephonyManager telephonyManager, int slot) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return telephonyManager.getImei(slot);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return telephonyManager.getDeviceId(slot);
            }
            return slot == 0 ? telephonyManager.getDeviceId() : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    public String getImeiSIM1() {
        return imeiSIM1;
    }

    public String getImeiSIM2() {
        return imeiSIM2;
    }

    public boolean isDualSIM() {
        return dualSIM;
    }
}
