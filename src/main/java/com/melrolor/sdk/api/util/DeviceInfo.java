/*
 * Static helpers that read device, app and network facts from Build, the package manager, system
 * services and settings, mostly turning unreadable values into "" rather than null. getDeviceId
 * falls back from the IMEI to getAndroidId. getDeviceUuid stores its random id through
 * SdkPrefsStore so that later calls agree. getDeviceInfo assembles a text report that also calls
 * getAppVersion and DeviceSimulatorChecker.check. getStringValue reads the manifest's application
 * meta-data and returns null when a key is absent.
 */
package com.melrolor.sdk.api.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.melrolor.sdk.api.network.SdkPrefsStore;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

/** Device, app and network facts sent with the SDK's requests and shown on the log page. */
public class DeviceInfo {
    /**
     * This is the prefs key for the generated UUID; renaming it would give every device a new UUID
     * on its next call.
     */
    private static final String KEY_DEVICE_UUID = "gzyx_device_uuid";

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /** The app's versionName, or "" when it can't be read. */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The IMEI where the system still gives it (before Android 10, with READ_PHONE_STATE), else the Android id. */
    @SuppressWarnings("deprecation")
    public static String getDeviceId(Context context) {
        String deviceId = null;
        // The IMEI is read only below Android 10 and only when READ_PHONE_STATE is granted;
        // otherwise the call is not attempted at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    deviceId = tm.getDeviceId();
                }
            } catch (Exception e) {
                // Any failure here, such as a SecurityException, leaves deviceId null, so the
                // Android id is used instead.
                SdkLogger.log("getDeviceId: " + e);
            }
        }
        // A null or empty IMEI falls back to the Android id, and the final null check makes the
        // result at worst "".
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = getAndroidId(context);
        }
        return deviceId == null ? "" : deviceId;
    }

    /** A random UUID made on first use and kept in the SDK prefs. */
    public static synchronized String getDeviceUuid(Context context) {
        // The method is synchronized so that two first calls cannot each generate and save a
        // different UUID; an empty stored value counts as missing and is replaced.
        String uuid = SdkPrefsStore.getInstance().getString(context, KEY_DEVICE_UUID);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            SdkPrefsStore.getInstance().saveString(context, KEY_DEVICE_UUID, uuid);
        }
        return uuid;
    }

    /** The Wi-Fi interface's MAC address, or "" when the system does not give it. */
    public static String getDeviceMac(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the interface named wlan0 is read; if there is none, the loop ends and ""
                // is returned.
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] mac = nif.getHardwareAddress();
                // A null hardware address ends the search at once with "".
                if (mac == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // Each byte is masked to 0..255 and printed as two upper-case hex digits
                    // joined by colons, so byte -1 becomes FF.
                    sb.append(String.format("%02X", b & 0xff));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            SdkLogger.log("getDeviceMac: " + e);
        }
        return "";
    }

    public static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only a connected active network counts; a network that exists but is not connected is
        // reported as unavailable.
        return info != null && info.isConnected();
    }

    public static int dpToPx(Resources resources, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 is 27.5,
        // plus 0.5 gives 28.
        return (int) (dp * resources.getDisplayMetrics().density + 0.5f);
    }

    /** A few lines describing the device and the app, for the log page. */
    public static String getDeviceInfo(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        StringBuilder sb = new StringBuilder();
        sb.append("品牌：").append(Build.BRAND).append("\n");
        sb.append("型号：").append(Build.MODEL).append("\n");
        sb.append("系统版本：").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("屏幕：").append(dm.widthPixels).append("x").append(dm.heightPixels).append(" ").append(dm.densityDpi).append("dpi\n");
        sb.append("包名：").append(context.getPackageName()).append("\n");
        sb.append("应用版本：").append(getAppVersion(context)).append("\n");
        // Every emulator check, including the file lookups, runs again each time the report is
        // built.
        sb.append("模拟器：").append(DeviceSimulatorChecker.check(context)).append("\n");
        return sb.toString();
    }

    /** The application meta-data value of the manifest under key, as a string, or null. */
    public static String getStringValue(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                // A value of any type, such as an integer, becomes text through String.valueOf; a
                // missing key or absent metaData gives null.
                Object value = info.metaData.get(key);
                if (value != null) {
                    return String.valueOf(value);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            SdkLogger.log("getStringValue: " + e);
        }
        return null;
    }
}
