package com.melrolor.sdk.api.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/** Resource ids by name, the SDK's own broadcast receivers, and small string, time and hashing helpers of the SDK. */
public class ResourceUtils {
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final long FAST_CLICK_INTERVAL = 1000L;
    private static long lastClickTime;

    private static int getIdentifier(Context context, String name, String type) {
        // The name is looked up under the app's own package, so SDK resources must be merged into
        // the app. The result is 0 when nothing matches.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getViewId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getAnimId(Context context, String name) {
        return getIdentifier(context, name, "anim");
    }

    public static int getStyle(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    /**
     * Registers a receiver that only this app's broadcasts reach: not exported from Android 13,
     * and below it behind the app's signature permission SDK_BROADCAST.
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below Android 13, only senders holding <package>.permission.SDK_BROADCAST reach the
            // receiver.
            context.registerReceiver(receiver, filter, context.getPackageName() + ".permission.SDK_BROADCAST", null);
        }
    }

    public static boolean isEmpty(CharSequence str) {
        return TextUtils.isEmpty(str);
    }

    /** Lower-case hex MD5 of the UTF-8 bytes. */
    public static String md5(String str) {
        // A null string hashes to "" rather than throwing; the byte[] overload has no such check.
        return str == null ? "" : digest("MD5", str.getBytes(StandardCharsets.UTF_8));
    }

    /** Lower-case hex MD5 of the bytes. */
    public static String md5(byte[] bytes) {
        return digest("MD5", bytes);
    }

    /** Lower-case hex SHA-1 of the UTF-8 bytes (WeChat's signature for DiffDevOAuth). */
    public static String sign(String str) {
        return str == null ? "" : digest("SHA-1", str.getBytes(StandardCharsets.UTF_8));
    }

    private static String digest(String algorithm, byte[] input) {
        try {
            byte[] bytes = MessageDigest.getInstance(algorithm).digest(input);
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Locale.US keeps ASCII digits whatever the device locale. The mask avoids sign
                // extension for negative bytes.
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Unix time in seconds. */
    public static String getTimestamp() {
        // Milliseconds are truncated, for example 1700000000999 becomes "1700000000".
        return String.valueOf(System.currentTimeMillis() / 1000L);
    }

    /** The current local time as "yyyy-MM-dd HH:mm:ss". */
    public static String getCurrentTime() {
        // formatTime parses with the same pattern and locale, so the two must stay in step.
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.CANADA).format(new Date());
    }

    /** A saved login time ("yyyy-MM-dd HH:mm:ss") shown as "yyyy-MM-dd HH:mm". */
    public static String formatTime(String dateTime) {
        if (TextUtils.isEmpty(dateTime)) {
            return "";
        }
        try {
            Date date = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.CANADA).parse(dateTime);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CANADA).format(date);
        } catch (ParseException e) {
            // Text that doesn't match the pattern is returned unchanged.
            return dateTime;
        }
    }

    /** The prefs key (and file name) under which an account id is stored: the MD5 of the id. */
    public static String toKey(String id) {
        return md5(id);
    }

    public static boolean isActivityInvalid(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /** True when called again within a second of the last accepted click. */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        // A rejected click doesn't move lastClickTime. With clicks at 0, 600, 1200 and 1800 ms,
        // only 0 and 1200 pass. The state is shared by every caller.
        if (now - lastClickTime < FAST_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /** An order id made of the current time and four random digits. */
    public static String generateOrderId() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.CANADA).format(new Date())
                + (1000 + new Random().nextInt(9000));
    }
}
