/*
 * Drives the app under Robolectric through three flows: the SDK's permission request and the
 * install report it triggers, socket pushes of each message kind, and the hidden log page. Each
 * test launches MainActivity, takes the SDK screen it opens next, and steers that screen by view
 * ids and dialog buttons. It then checks prefs, the harness backend's recorded requests, dialog
 * and toast texts, and the float ball's badge. Static fields such as SdkApiClient.cachedBaseParams
 * and FloatMenuView's unread counts are set before use because they outlive a single activity.
 */
package com.example.appgame;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrolor.sdk.api.network.SdkApiClient;
import com.melrolor.sdk.api.network.SdkPrefsStore;
import com.melrolor.sdk.api.network.socket.WebSocketService;
import com.melrolor.sdk.api.ui.view.FloatMenuView;
import com.melrolor.sdk.api.util.FileLogUtils;
import com.melrolor.sdk.api.util.ResourceUtils;
import com.melrolor.sdk.api.util.SdkLogger;
import com.melrolor.sdk.openapi.newly.GZYXSDKAPI;
import com.melrolor.sdk.ui.GZYXActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** Permissions and the install report, push messages, and the debug log page. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsPushLogTest {
    /**
     * Backend path of the install report; lastRequest with it returns the latest body sent there,
     * so reference comparisons tell whether a new report went out.
     */
    private static final String INSTALL = "app/installdata/userinstall";

    @Test
    public void permissionsGrantedReportTheInstallOnceAndDeniedGoesThroughBothDialogs() throws Exception {
        // A device id unique per run, so the attribution registered below applies only to this
        // test's device.
        String device = "dev" + System.nanoTime();
        Settings.Secure.putString(AppHarness.context().getContentResolver(), Settings.Secure.ANDROID_ID, device);
        // Clearing cachedBaseParams makes the client rebuild its base parameters from the new
        // ANDROID_ID instead of reusing cached ones.
        AppHarness.setStatic(SdkApiClient.class, "cachedBaseParams", null);
        // The backend answers this device's install report with channel 77, which later shows up
        // as the channel_id pref.
        AppHarness.BACKEND.attributeInstall(device, "77");
        MainActivity main = AppHarness.launch();
        // Taken before any grant; it may be null or an older report, and the later check only
        // needs a different object.
        JSONObject before = AppHarness.BACKEND.lastRequest(INSTALL);
        GZYXActivity login = AppHarness.nextSdkScreen(main);
        ShadowActivity.PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
        // The login screen asks for storage and phone state together under request code 99, and
        // the result below must reuse that code.
        assertEquals(99, asked.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE}, asked.requestedPermissions);

        login.onRequestPermissionsResult(99, asked.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        // Granting both sends the install report; the test waits for its reply to write channel_id
        // 77 before reading the recorded body.
        assertTrue(AppHarness.waitUntil(() -> "77".equals(SdkPrefsStore.getInstance().getString(main, "channel_id"))));
        JSONObject report = AppHarness.BACKEND.lastRequest(INSTALL);
        assertTrue(report != before);
        assertEquals(device, report.getString("device_id"));

        ((GZYXSDKAPI) field(main, "mGzyxsdkapi")).setResultPermissions(main, new String[]{CAMERA});
        // setResultPermissions opens another SDK screen that requests only CAMERA, again under
        // code 99.
        GZYXActivity again = AppHarness.nextSdkScreen(main);
        asked = shadowOf(again).getLastRequestedPermission();
        assertArrayEquals(new String[]{CAMERA}, asked.requestedPermissions);
        again.onRequestPermissionsResult(99, asked.requestedPermissions, new int[]{PERMISSION_DENIED});
        AppHarness.idle(100);
        // A denial shows the settings dialog first; its left button leads to a second, different
        // dialog rather than ending the flow.
        Dialog settings = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("温馨提示", "游戏需要存储和电话权限才能正常运行，请授予权限", "取消", "去授权"),
                AppHarness.latestDialogTexts());
        clickDialog("gz_dialog_msg_btn_left");
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertTrue(rationale != settings && rationale.isShowing());
        // Pressing the left button on the second dialog as well ends the flow without granting
        // anything.
        clickDialog("gz_dialog_msg_btn_left");
        // Half a second for any background request, so assertSame shows that a denial sends no new
        // install report and userInstall stays 0.
        Thread.sleep(500);
        assertSame(report, AppHarness.BACKEND.lastRequest(INSTALL));
        assertEquals("0", SdkPrefsStore.getInstance().getString(main, "userInstall"));
        // Cleared again so later tests do not reuse base parameters built from this test's device
        // id.
        AppHarness.setStatic(SdkApiClient.class, "cachedBaseParams", null);
    }

    @Test
    public void socketMessagesOfEachKindShowTheirResult() throws Exception {
        WebSocketService service = new WebSocketService();
        // Robolectric hands this service's binder to any bindService for WebSocketService, so the
        // app talks to the same instance the listener below is built on.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(AppHarness.context(), WebSocketService.class), service.onBind(new Intent()));
        // Kefu starts at 0 and messages at -1, so the wait after registration can tell when the
        // app has filled in the real message count.
        AppHarness.setStatic(FloatMenuView.class, "unreadKefu", 0);
        AppHarness.setStatic(FloatMenuView.class, "unreadMessage", -1);
        MainActivity main = AppHarness.launch();
        GZYXActivity sdk = AppHarness.nextSdkScreen(main);
        AppHarness.type(sdk, "gz_reg_et_account", "push" + System.nanoTime() % 100_000_000L);
        AppHarness.type(sdk, "gz_reg_et_pwd", "secret1");
        AppHarness.view(sdk, "gz_reg_btn_reg").performClick();
        AppHarness.returnResult(main, sdk);
        assertTrue(AppHarness.waitUntil(() -> FloatMenuView.unreadMessage >= 0));
        // The message count after login, so the first badge assertion does not depend on what the
        // backend holds.
        int unread = FloatMenuView.unreadMessage;

        // SocketListener is an inner class, so its constructor takes the enclosing
        // WebSocketService; building it directly lets the test feed frames without a connection.
        Constructor<?> make = Class.forName(WebSocketService.class.getName() + "$SocketListener").getDeclaredConstructor(WebSocketService.class);
        make.setAccessible(true);
        WebSocketListener socket = (WebSocketListener) make.newInstance(service);
        push(socket, "{\"msgtype\":\"kefu\",\"number\":2}");
        // The badge shows kefu plus messages: 2 plus the login count here, and after the message
        // push the expected text is 2 + 3 = 5.
        assertEquals(Arrays.asList("菜单", String.valueOf(unread + 2)), AppHarness.texts(floatBall(main)));
        push(socket, "{\"msgtype\":\"message\",\"number\":3}");
        assertEquals(Arrays.asList("菜单", "5"), AppHarness.texts(floatBall(main)));

        // A dialog push shows its title, message and both button labels, in that order.
        push(socket, "{\"msgtype\":\"dialog\",\"title\":\"防沉迷提醒\",\"message\":\"今日游戏时间已用完\",\"leftButton\":\"去实名\",\"rightButton\":\"知道了\"}");
        assertEquals(Arrays.asList("防沉迷提醒", "今日游戏时间已用完", "去实名", "知道了"), AppHarness.latestDialogTexts());
        clickDialog("gz_dialog_msg_btn_left");
        // The left button starts a screen for result whose SHOW_TAG_FRAGMENT extra is 35.
        Intent realName = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(35, realName.getIntExtra("SHOW_TAG_FRAGMENT", 0));

        // A toast push shows its message text as a toast.
        push(socket, "{\"msgtype\":\"toast\",\"message\":\"客服回复了你的消息\"}");
        assertEquals("客服回复了你的消息", AppHarness.latestToast());
    }

    @Test
    public void logPageTurnsLogSavingOnAndShowsTheSdkLogAfterTheNextStart() {
        // Emptying the log directory makes the page's d button report that no log exists.
        for (File file : FileLogUtils.getLogDir().listFiles()) {
            file.delete();
        }
        // Saving and update logging start off, with the saved flag 0 and the test HTTP setting on,
        // so the taps below are what turn saving on.
        SdkLogger.saveLog = false;
        SdkLogger.updateLogEnabled = false;
        SdkPrefsStore.getInstance().saveIsSaveLog(AppHarness.context(), "0");
        SdkPrefsStore.getInstance().saveTestHttp(AppHarness.context(), true);
        SdkApiClient.API.setTestMode(true);
        GZYXActivity sdk = AppHarness.nextSdkScreen(start());
        TextView log = openLogPage(sdk);
        // The page text begins with the game and channel ids, 1001 and 1 here.
        assertTrue(log.getText().toString().startsWith("game_id：1001\nchannel_id：1\n"));
        AppHarness.view(sdk, "gz_log_btn_d").performClick();
        assertEquals("没有果子日志", log.getText().toString());
        // Five taps on the a button turn log saving on, as the toast confirms.
        for (int i = 0; i < 5; i++) {
            AppHarness.view(sdk, "gz_log_btn_a").performClick();
        }
        assertEquals("已开启日志保存，继续点击开测试环境", AppHarness.latestToast());
        assertTrue(log.isEnabled());

        // A second start of the app; logs written during it should reach the page, so the d button
        // is pressed again until they load.
        GZYXActivity next = AppHarness.nextSdkScreen(start());
        TextView nextLog = openLogPage(next);
        assertTrue(AppHarness.waitUntil(() -> {
            AppHarness.view(next, "gz_log_btn_d").performClick();
            return nextLog.getText().toString().contains("打开示例登录界面");
        }));
        // Log lines carry the D/gzyx_sdk: level and tag prefix.
        assertNotEquals(-1, nextLog.getText().toString().indexOf("D/gzyx_sdk: "));
    }

    /**
     * Starts a fresh MainActivity without AppHarness.launch: the static mActivity is cleared
     * first, the activity runs its full setup, and 600 ms of idling let its delayed work open the
     * SDK screen.
     */
    private static MainActivity start() {
        AppHarness.setStatic(MainActivity.class, "mActivity", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHarness.idle(600);
        return main;
    }

    /**
     * Waits until the SDK screen shows any text, taps its title seven times, the count that opens
     * the log page, and returns the page's text view.
     */
    private static TextView openLogPage(Activity sdk) {
        AppHarness.waitUntil(() -> !AppHarness.texts(sdk).isEmpty());
        View title = AppHarness.view(sdk, "gz_base_tv_title");
        for (int i = 0; i < 7; i++) {
            title.performClick();
        }
        AppHarness.idle(100);
        return AppHarness.view(sdk, "gz_log_tv");
    }

    /**
     * Feeds one text frame straight to the listener with no WebSocket object, then idles 100 ms so
     * UI work the listener posts has run before the caller asserts.
     */
    private static void push(WebSocketListener socket, String text) {
        socket.onMessage((WebSocket) null, text);
        AppHarness.idle(100);
    }

    /**
     * Looks only at the decor view's direct children for the FloatMenuView and fails the test with
     * an AssertionError when none is attached.
     */
    private static View floatBall(Activity main) {
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof FloatMenuView) {
                return decor.getChildAt(i);
            }
        }
        throw new AssertionError("no float ball");
    }

    /**
     * Clicks the view with that resource id name in the newest dialog, then idles so effects of
     * the click, such as the next dialog, are in place.
     */
    private static void clickDialog(String idName) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(ResourceUtils.getViewId(dialog.getContext(), idName)).performClick();
        AppHarness.idle(100);
    }

    /**
     * Reads a field declared on the owner's own runtime class; getDeclaredField does not search
     * superclasses, so an inherited field would throw NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
