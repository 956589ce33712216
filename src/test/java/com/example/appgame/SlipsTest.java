/*
 * Checks four SDK behaviours end to end, each starting from a fresh SocialManager. They cover a
 * kefu push followed by the contact-service entry, a QQ web-login callback intent, a WeChat share
 * when the QQ app id is -1, and a QQ activity result. Two tests reach the logged-in menu screen
 * through centre(), which registers a new account and opens the menu. WebView URLs are read from
 * Robolectric's shadow after searching the activity's view tree.
 */
package com.example.appgame;

import static com.example.appgame.AppHarness.BACKEND;
import static com.example.appgame.AppHarness.click;
import static com.example.appgame.AppHarness.nextSdkScreen;
import static com.example.appgame.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melrolor.sdk.api.network.SdkApiClient;
import com.melrolor.sdk.api.network.socket.MessageCallback;
import com.melrolor.sdk.api.util.ResourceUtils;
import com.melrolor.sdk.social.SocialManager;
import com.melrolor.sdk.ui.GZYXActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Plain slips, each seen in use: kefu badge, QQ web-login return, WeChat share, QQ activity result. */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {
    /**
     * Set by launch or centre(); one test reads the SDK client field from it.
     */
    private MainActivity main;

    @Before
    public void freshSocialManager() {
        // Clearing the singleton makes each test build SocialManager against the app settings it
        // has just set.
        AppHarness.setStatic(SocialManager.class, "instance", null);
    }

    @After
    public void resetAppSetting() {
        // Puts both social app ids back to -2 so one test's setting does not reach the next.
        BACKEND.setAppSetting("qq_appid", "-2");
        BACKEND.setAppSetting("wx_appid", "-2");
    }

    @Test
    public void unreadKefuMessageOpensTheChatAtOnce() throws Exception {
        GZYXActivity sdk = centre();
        Field f = MainActivity.class.getDeclaredField("mGzyxsdkapi");
        f.setAccessible(true);
        // MainActivity's mGzyxsdkapi object also takes socket messages, so calling onSocketMessage
        // on it injects a kefu push without any socket.
        MessageCallback client = (MessageCallback) f.get(main);
        client.onSocketMessage("{\"msgtype\":\"kefu\",\"number\":2}");
        click(sdk, "联系客服");
        String url = String.valueOf(lastWebUrl(sdk));
        // The URL is the failure message, so a wrong page shows what actually loaded.
        assertTrue(url, url.contains("/Kefu/"));
    }

    @Test
    public void qqWebLoginReturnReloadsThePage() {
        main = AppHarness.launch();
        GZYXActivity sdk = nextSdkScreen(main);
        tap(sdk, "gz_reg_btn_qq");
        // Waits until some WebView on the screen has loaded a URL, that is, until the web login
        // has opened.
        assertTrue(waitUntil(() -> lastWebUrl(sdk) != null));
        // The callback URL is resolved against the API base and delivered as a VIEW intent to the
        // already open screen; it must become the WebView's latest URL.
        String back = SdkApiClient.API.resolveUrl("/login/authLogin/qqWebBack?code=7");
        new Instrumentation().callActivityOnNewIntent(sdk, new Intent(Intent.ACTION_VIEW, Uri.parse(back)));
        AppHarness.idle(100);
        assertEquals(back, lastWebUrl(sdk));
    }

    @Test
    public void weChatShareGoesThroughWeChatWhenOnlyQqIsUnsupported() {
        // Gives the package a one-byte signing certificate and a gzyx_app_sign meta-data entry
        // before centre() launches the app; metaData is created when the package has none.
        Signature cert = new Signature(new byte[]{0});
        PackageInfo app = shadowOf(AppHarness.context().getPackageManager()).getInternalMutablePackageInfo(AppHarness.context().getPackageName());
        app.signingInfo = new SigningInfo();
        shadowOf(app.signingInfo).setSignatures(new Signature[]{cert});
        if (app.applicationInfo.metaData == null) {
            app.applicationInfo.metaData = new Bundle();
        }
        app.applicationInfo.metaData.putString("gzyx_app_sign", "93b885adfe0da089cdf634904fd59f71");
        BACKEND.setAppSetting("qq_appid", "-1");
        BACKEND.setAppSetting("wx_appid", "wx0123456789abcdef");
        GZYXActivity sdk = centre();
        click(sdk, "分享游戏");
        while (shadowOf(sdk).getNextStartedActivity() != null) {
        }
        // The loop above drains the activities started so far, so the final null check sees only
        // starts caused by the WeChat tap.
        tap(sdk, "gz_share_btn_wx");
        // The share goes through the WeChat SDK, seen as a sendReq log line under its tag, rather
        // than by starting an activity.
        assertTrue(waitUntil(() -> ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(l -> l.msg.startsWith("sendReq"))));
        assertNull(shadowOf(sdk).getNextStartedActivity());
    }

    @Test
    public void qqActivityResultReachesTheLoginListener() {
        BACKEND.setAppSetting("qq_appid", "1101234567");
        main = AppHarness.launch();
        GZYXActivity sdk = nextSdkScreen(main);
        tap(sdk, "gz_reg_btn_qq");
        // Tapping QQ with this app id ends in the error toast; resetting toasts means the next
        // assertion needs a fresh one.
        assertTrue(waitUntil(() -> "未知异常，请重试".equals(AppHarness.latestToast())));
        ShadowToast.reset();
        // Request code 11101 with an OK result and no data; the same toast appearing again shows
        // the result reached the login listener.
        shadowOf(sdk).callOnActivityResult(11101, Activity.RESULT_OK, null);
        AppHarness.idle(100);
        assertEquals("未知异常，请重试", AppHarness.latestToast());
    }

    /**
     * Registers a new account named from nanoTime in base 36 and returns the login result to
     * MainActivity. It then clears ResourceUtils.lastClickTime and idles 1100 ms before clicking
     * the menu, so that click is not measured against the registration tap.
     */
    private GZYXActivity centre() {
        main = AppHarness.launch();
        GZYXActivity login = nextSdkScreen(main);
        AppHarness.type(login, "gz_reg_et_account", "s" + Long.toString(System.nanoTime(), 36));
        AppHarness.type(login, "gz_reg_et_pwd", "secret1");
        tap(login, "gz_reg_btn_reg");
        AppHarness.returnResult(main, login);
        AppHarness.setStatic(ResourceUtils.class, "lastClickTime", 0L);
        AppHarness.idle(1100);
        click(main, "菜单");
        GZYXActivity sdk = nextSdkScreen(main);
        assertTrue(waitUntil(() -> AppHarness.texts(sdk).contains("联系客服")));
        return sdk;
    }

    private static void tap(Activity activity, String idName) {
        AppHarness.view(activity, idName).performClick();
        AppHarness.idle(100);
    }

    /**
     * Null when the screen holds no WebView; otherwise the URL the shadow last saw loaded there.
     */
    private static String lastWebUrl(Activity activity) {
        WebView web = lastWeb(activity.getWindow().getDecorView());
        return web == null ? null : shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Depth-first search returning the last WebView in tree order: a later hit replaces an earlier
     * one, and a node counts itself only when none of its descendants is a WebView, so sibling
     * WebViews A then B give B.
     */
    private static WebView lastWeb(View v) {
        WebView found = v instanceof WebView ? (WebView) v : null;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView hit = lastWeb(((ViewGroup) v).getChildAt(i));
            found = hit != null ? hit : found;
        }
        return found;
    }
}
