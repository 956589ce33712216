/*
 * Exercises each login route of the SDK screen against BACKEND and checks that MainActivity then
 * loads the game page with the right user_id. The helpers chain together. register fills the
 * account and password and taps register. enter waits for the SDK screen to finish, hands its
 * result to MainActivity and reads the URL its GWebView loaded. switchAccount goes through the
 * account centre back to the login screen. QQ and WeChat logins pass the user object embedded in a
 * web page to JsBridge, and a relaunch must then log the same user in with no input.
 */
package com.example.appgame;

import static com.example.appgame.AppHarness.BACKEND;
import static com.example.appgame.AppHarness.click;
import static com.example.appgame.AppHarness.launch;
import static com.example.appgame.AppHarness.latestToast;
import static com.example.appgame.AppHarness.nextSdkScreen;
import static com.example.appgame.AppHarness.returnResult;
import static com.example.appgame.AppHarness.type;
import static com.example.appgame.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolor.sdk.api.network.SdkApiClient;
import com.melrolor.sdk.api.ui.fragment.AccountLoginFragment;
import com.melrolor.sdk.api.ui.fragment.JsBridge;
import com.melrolor.sdk.api.ui.fragment.WebFragment;
import com.melrolor.sdk.api.util.ResourceUtils;
import com.melrolor.sdk.ui.GZYXActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Register, account, phone, saved, QQ and WeChat logins, and switching account. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * One password for every account the tests register, so later logins can reuse it.
     */
    private static final String PW = "secret123";

    @Test
    public void registerThenTheGameLoads() {
        MainActivity main = launch();
        String name = name();
        String url = register(main, nextSdkScreen(main), name);
        // The '&' after the id stops a false match on a longer id; without it, user_id=12 would
        // also match user_id=123.
        assertTrue(url, url.contains("user_id=" + BACKEND.userId(name) + "&"));
        // A fragment tagged load covers the game until the page reports finished. Calling
        // onPageFinished by hand, then idling, removes it.
        assertNotNull(main.getFragmentManager().findFragmentByTag("load"));
        GWebView web = game(main);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        idle();
        assertNull(main.getFragmentManager().findFragmentByTag("load"));
    }

    @Test
    public void accountLoginWithSavedAccountWrongPasswordAndAutoLogin() {
        MainActivity main = launch();
        String name = name();
        register(main, nextSdkScreen(main), name);
        GZYXActivity sdk = switchAccount(main);
        // After switching account, the login screen comes up with the last account already filled
        // in.
        assertEquals(name, this.<EditText>view(sdk, "gz_login_et_account").getText().toString());
        type(sdk, "gz_login_et_pwd", "wrong1234");
        tap(sdk, "gz_login_btn_login");
        // A wrong password only toasts; the SDK screen stays open on the account login fragment,
        // so a retry can follow.
        assertTrue(waitUntil(() -> "密码错误".equals(latestToast())));
        assertFalse(sdk.isFinishing());
        assertTrue(loginFragment(sdk) instanceof AccountLoginFragment);
        type(sdk, "gz_login_et_pwd", PW);
        tap(sdk, "gz_login_btn_login");
        assertTrue(enter(main, sdk).contains("user_id=" + BACKEND.userId(name) + "&"));

        // A second launch with no input logs the saved account in, and the request carries
        // is_login 1.
        MainActivity next = launch();
        assertTrue(enter(next, nextSdkScreen(next)).contains("user_id=" + BACKEND.userId(name) + "&"));
        JSONObject auto = BACKEND.lastRequest("login/accountlogin/login");
        assertEquals(name, auto.optString("user_name"));
        assertEquals("1", auto.optString("is_login"));
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        MainActivity main = launch();
        GZYXActivity sdk = nextSdkScreen(main);
        // String.valueOf turns a missing request into "null", so before and after can be compared
        // even when no login has been sent yet.
        String before = String.valueOf(BACKEND.lastRequest("login/accountlogin/login"));
        type(sdk, "gz_reg_et_pwd", PW);
        tap(sdk, "gz_reg_btn_reg");
        // The toast is read straight after the tap, since tap() has already idled the main looper.
        assertEquals("账号不能为空", latestToast());
        tap(sdk, "gz_reg_tv_login");
        type(sdk, "gz_login_et_account", name());
        tap(sdk, "gz_login_btn_login");
        assertEquals("密码不能为空", latestToast());
        // Moves from the login screen to the phone screen, where an empty code is refused.
        tap(sdk, "gz_login_tv_phone");
        type(sdk, "gz_phone_et_phone", phone());
        tap(sdk, "gz_phone_btn_login");
        assertEquals("请输入验证码", latestToast());
        idle();
        // An unchanged last request proves none of the three taps reached the login route.
        assertEquals(before, String.valueOf(BACKEND.lastRequest("login/accountlogin/login")));
        assertFalse(sdk.isFinishing());
    }

    @Test
    public void phoneLoginWithTheSmsCode() {
        MainActivity main = launch();
        GZYXActivity sdk = nextSdkScreen(main);
        tap(sdk, "gz_reg_tv_login");
        tap(sdk, "gz_login_tv_phone");
        String phone = phone();
        type(sdk, "gz_phone_et_phone", phone);
        tap(sdk, "gz_phone_txt_yzm");
        // Waits for both the code BACKEND issued for this number and the sent toast. The code
        // button is then expected to be disabled.
        assertTrue(waitUntil(() -> BACKEND.lastSmsCode(phone) != null && "验证码已发送".equals(latestToast())));
        assertFalse(view(sdk, "gz_phone_txt_yzm").isEnabled());
        type(sdk, "gz_phone_et_yzm", BACKEND.lastSmsCode(phone));
        tap(sdk, "gz_phone_btn_login");
        assertTrue(enter(main, sdk).contains("user_id=" + BACKEND.userId(phone) + "&"));
    }

    @Test
    public void savedAccountsPickOneDeleteOne() throws InterruptedException {
        MainActivity main = launch();
        String a = name();
        String b = name();
        register(main, nextSdkScreen(main), a);
        GZYXActivity sdk = switchAccount(main);
        // Switches the login screen to register to add a second saved account.
        tap(sdk, "gz_login_tv_register");
        register(main, sdk, b);

        Thread.sleep(1100);
        GZYXActivity centre = accountCentre(main);
        ListView list = view(centre, "gz_account_lv");
        // Compared sorted, because the order of the list is not what is checked here.
        assertEquals(Arrays.asList(a, b), sorted(titles(list)));
        int row = titles(list).indexOf(a);
        // Clicks a freshly built view for the row, with the row index given as both position and
        // id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
        // Picking an account returns to MainActivity, which reopens login with that account filled
        // in.
        returnResult(main, centre);
        sdk = nextSdkScreen(main);
        assertEquals(a, this.<EditText>view(sdk, "gz_login_et_account").getText().toString());
        tap(sdk, "gz_login_btn_login");
        assertTrue(enter(main, sdk).contains("user_id=" + BACKEND.userId(a) + "&"));

        centre = accountCentre(main);
        list = view(centre, "gz_account_lv");
        View bRow = list.getAdapter().getView(titles(list).indexOf(b), null, list);
        // The icon on b's row asks for deletion, and the dialog's left button confirms it.
        bRow.findViewById(id(centre, "gz_item_account_iv")).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(id(centre, "gz_dialog_msg_btn_left")).performClick();
        idle();
        // The list changes in place, so the same ListView now shows only a.
        assertEquals(Arrays.asList(a), titles(list));

        // After a relaunch and auto login, the deletion must still hold.
        MainActivity next = launch();
        enter(next, nextSdkScreen(next));
        centre = accountCentre(next);
        assertEquals(Arrays.asList(a), titles(view(centre, "gz_account_lv")));
    }

    @Test
    public void qqLoginWithoutTheQqAppThroughTheWebPageAndAutoLogin() throws Exception {
        MainActivity main = launch();
        GZYXActivity sdk = nextSdkScreen(main);
        tap(sdk, "gz_reg_btn_qq");
        String user = webLogin(sdk, "/login/authLogin/qqWebLogin", true);
        String url = enter(main, sdk);
        // BACKEND keys the web-login user by the unionid in the page's user object.
        String id = BACKEND.userId(new JSONObject(user).getString("unionid"));
        assertTrue(url, url.contains("user_id=" + id + "&"));

        MainActivity next = launch();
        assertTrue(enter(next, nextSdkScreen(next)).contains("user_id=" + id + "&"));
        assertEquals("QQ", BACKEND.lastRequest("login/authlogin/login").optString("source"));
    }

    @Test
    public void weChatLoginsWithoutWeChatThroughTheWebPageAndAutoLogin() throws Exception {
        MainActivity main = launch();
        MainActivity next = weChatThenAutoLogin(main, nextSdkScreen(main), "gz_reg_btn_wx");
        // The second round starts from the login screen's WeChat button, reached by switching
        // account on the relaunched game.
        weChatThenAutoLogin(next, switchAccount(next), "gz_login_btn_wx");
    }

    @Test
    public void switchAccountTellsTheGameAndShowsTheLoginAgain() {
        MainActivity main = launch();
        String name = name();
        register(main, nextSdkScreen(main), name);
        GZYXActivity sdk = switchAccount(main);
        // Switching account removes the game view from MainActivity.
        assertNull(game(main));
        assertTrue(waitUntil(() -> loginFragment(sdk) instanceof AccountLoginFragment));
        assertTrue(AppHarness.texts(sdk).contains(name));
    }

    private static String name() {
        // "t" followed by the last nine digits of nanoTime. For example, nanoTime 12345678901234
        // gives t678901234.
        return "t" + System.nanoTime() % 1_000_000_000L;
    }

    private static String phone() {
        // "139" followed by eight zero-padded digits, making 11 digits. For example, nanoTime
        // ending in 00001234 gives 13900001234.
        return String.format("139%08d", System.nanoTime() % 100_000_000L);
    }

    private static void idle() {
        // Runs every task queued on the main looper, including delayed tasks already due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int id(Activity activity, String name) {
        return ResourceUtils.getViewId(activity, name);
    }

    private <T extends View> T view(Activity activity, String idName) {
        return AppHarness.view(activity, idName);
    }

    private static void tap(Activity activity, String idName) {
        AppHarness.view(activity, idName).performClick();
        // Idles after each click, so toasts, fragment changes and requests the click posted are
        // visible to the next line.
        idle();
    }

    /** Registers on the register screen and returns the game URL MainActivity then loads. */
    private static String register(MainActivity main, GZYXActivity sdk, String name) {
        type(sdk, "gz_reg_et_account", name);
        type(sdk, "gz_reg_et_pwd", PW);
        tap(sdk, "gz_reg_btn_reg");
        return enter(main, sdk);
    }

    /** Hands the finished login screen's result to MainActivity and returns the URL its game view loaded. */
    private static String enter(MainActivity main, GZYXActivity sdk) {
        // The result is handed over only after the SDK screen is finishing, so MainActivity gets
        // the result the screen set.
        assertTrue(waitUntil(sdk::isFinishing));
        returnResult(main, sdk);
        GWebView web = game(main);
        assertNotNull(web);
        return shadowOf(web).getLastLoadedUrl();
    }

    private static GWebView game(MainActivity main) {
        // Only direct children of the content view are checked. It returns null when the game view
        // is not attached, as after switching account.
        ViewGroup root = main.findViewById(android.R.id.content);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof GWebView) {
                return (GWebView) root.getChildAt(i);
            }
        }
        return null;
    }

    private static Fragment loginFragment(GZYXActivity sdk) {
        // The fragment in the login container; null when the screen logs in automatically without
        // showing login.
        return sdk.getFragmentManager().findFragmentById(id(sdk, "gz_gzyx_main_fl_login"));
    }

    /** The float ball opens the account centre; its account item shows the saved accounts. */
    private static GZYXActivity accountCentre(MainActivity main) {
        // Zeroes the static lastClickTime before the menu click, so an earlier click in the test
        // does not carry its time into this one.
        AppHarness.setStatic(ResourceUtils.class, "lastClickTime", 0L);
        click(main, "菜单");
        GZYXActivity centre = nextSdkScreen(main);
        click(centre, "账号管理");
        return centre;
    }

    private static GZYXActivity switchAccount(MainActivity main) {
        GZYXActivity centre = accountCentre(main);
        // The switch button ends the account centre, and its result makes MainActivity open a new
        // login screen.
        tap(centre, "gz_account_btn_switch");
        returnResult(main, centre);
        return nextSdkScreen(main);
    }

    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Builds each row from the adapter and reads its title view, so rows that are not laid
            // out are read too.
            out.add(((TextView) row.findViewById(id((Activity) list.getContext(), "gz_item_account_tv"))).getText().toString());
        }
        return out;
    }

    private static List<String> sorted(List<String> in) {
        List<String> out = new ArrayList<>(in);
        // Passing null sorts by natural String order.
        out.sort(null);
        return out;
    }

    /** A WeChat web login (a new WeChat user: another phone), then a relaunch logs it in with its saved token alone. */
    private static MainActivity weChatThenAutoLogin(MainActivity main, GZYXActivity sdk, String button) throws Exception {
        // Sets ANDROID_ID to a fresh base-36 value before the web login.
        Settings.Secure.putString(sdk.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toString(System.nanoTime(), 36));
        tap(sdk, button);
        JSONObject user = new JSONObject(webLogin(sdk, "/login/authLogin/wxWebLogin", false));
        String url = enter(main, sdk), id = BACKEND.userId(user.getString("unionid"));
        assertTrue(url, url.contains("user_id=" + id + "&"));
        MainActivity next = launch();
        GZYXActivity auto = nextSdkScreen(next);
        // No login fragment on the relaunched screen shows that the saved token logged in without
        // any input.
        assertNull(loginFragment(auto));
        assertTrue(enter(next, auto).contains("user_id=" + id + "&"));
        // The automatic request must send source WX and the openid and access_token the page
        // handed over.
        JSONObject sent = BACKEND.lastRequest("login/authlogin/login");
        assertEquals("WX", sent.optString("source"));
        assertEquals(user.getString("openid"), sent.optString("openid"));
        assertEquals(user.getString("access_token"), sent.optString("access_token"));
        return next;
    }

    /** The web login page opened over the login screen: checks its URL, then calls the bridge as its button would. */
    private static String webLogin(GZYXActivity sdk, String route, boolean qq) throws Exception {
        // Waits for a WebFragment in the show container, which the QQ or WeChat button opens above
        // the login screen.
        assertTrue(waitUntil(() -> sdk.getFragmentManager().findFragmentById(id(sdk, "gz_gzyx_main_fl_show")) instanceof WebFragment));
        WebView web = findWebView(sdk.getFragmentManager().findFragmentById(id(sdk, "gz_gzyx_main_fl_show")).getView());
        String url = shadowOf(web).getLastLoadedUrl();
        // The page must be loaded from the API's resolved URL for the route.
        assertTrue(url, url.startsWith(SdkApiClient.API.resolveUrl(route)));
        String html = BACKEND.get(url);
        // The page embeds "var user={...};function". The search for ";function" starts at start,
        // so an earlier occurrence cannot cut the object short.
        int start = html.indexOf("var user=") + "var user=".length();
        String user = html.substring(start, html.indexOf(";function", start));
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("JSModel");
        if (qq) {
            bridge.loginQQ(user);
        } else {
            bridge.loginWX(user);
        }
        // Idles so the login the bridge posted has run before the caller waits for the screen to
        // finish.
        idle();
        return user;
    }

    private static WebView findWebView(View view) {
        // Depth-first, in child order; returns the first WebView found, or null when none is under
        // the view.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView hit = findWebView(((ViewGroup) view).getChildAt(i));
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }
}
