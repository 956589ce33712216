package com.melrolor.sdk.api.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;

/**
 * The app's signing certificate and package checks. verifySignature tells whether the app is signed
 * with the certificate registered for QQ/WeChat: the manifest's application meta-data
 * {@value #META_APP_SIGN} holds that certificate's MD5 (hex, as the QQ/WeChat consoles show it).
 */
public class AppSignature {
    public static final String META_APP_SIGN = "gzyx_app_sign";

    /**
     * True only when the manifest names a certificate MD5 and the app's signing certificate has
     * exactly that MD5.
     */
    public static boolean verifySignature(Context context) {
        // The value may be written with colons, as the consoles show it.
        String expected = DeviceInfo.getStringValue(context, META_APP_SIGN);
        if (TextUtils.isEmpty(expected)) {
            SdkLogger.log("未配置应用签名 " + META_APP_SIGN);
            return false;
        }
        Signature signature = getSigner(context);
        if (signature == null) {
            return false;
        }
        // This is the MD5 of the whole certificate encoding, the same bytes that toCharsString
        // shows as hex.
        String actual = ResourceUtils.md5(signature.toByteArray());
        // Colons and surrounding spaces are removed and case is ignored, so "AB:CD:…" matches
        // "abcd…".
        boolean match = actual.equalsIgnoreCase(expected.replace(":", "").trim());
        if (!match) {
            SdkLogger.log("应用签名不一致: " + actual);
        }
        return match;
    }

    /** The signing certificate as a hex string (Signature.toCharsString), or null when unreadable. */
    public static String getSignature(Context context) {
        Signature signature = getSigner(context);
        return signature == null ? null : signature.toCharsString();
    }

    public static int getTargetSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    public static boolean isInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Flags 0 only checks existence. From Android 11, packages the app may not query also
            // report as not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True when the file is an APK the package manager can parse. */
    public static boolean isApkInstallable(Context context, File apk) {
        if (apk == null || !apk.isFile()) {
            return false;
        }
        // Parsing failure gives null, so a partial or corrupt file returns false.
        return context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0) != null;
    }

    @SuppressWarnings("deprecation")
    private static Signature getSigner(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            Signature[] signers;
            // From Android 9 signers come from SigningInfo, because GET_SIGNATURES is deprecated
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signingInfo = info.signingInfo;
                signers = signingInfo == null ? null : signingInfo.getApkContentsSigners();
            } else {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                signers = info.signatures;
            }
            // Only the first signer is used, so an APK with several signers is checked against
            // that one alone.
            return signers == null || signers.length == 0 ? null : signers[0];
        } catch (PackageManager.NameNotFoundException e) {
            SdkLogger.log("读取应用签名失败: " + e);
            return null;
        }
    }
}
