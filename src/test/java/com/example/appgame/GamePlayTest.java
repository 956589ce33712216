/*
 * Logs a fresh user in through the register screen, then drives the SDK API the game calls and the
 * JavaScript bridge of the game page. It checks what reaches BACKEND and what the game's callback
 * is told. logIn swaps the SDK's callback for a dynamic proxy. The proxy records each call with
 * arguments into told, then forwards it to MainActivity so the game's own handling still runs.
 * Payment tests open the cashier screen, read the order embedded in its page and call the page's
 * JsBridge directly. The @After step resets statics that would otherwise carry over into the next
 * test.
 */
package com.example.appgame;

import static com.example.appgame.AppHarness.BACKEND;
import static com.example.appgame.AppHarness.click;
import static com.example.appgame.AppHarness.nextSdkScreen;
import static com.example.appgame.AppHarness.returnResult;
import static com.example.appgame.AppHarness.texts;
import static com.example.appgame.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.SdkPrefsStore;
import com.melrolor.sdk.api.ui.GameUiController;
import com.melrolor.sdk.api.ui.fragment.JsBridge;
import com.melrolor.sdk.openapi.newly.GZYXSDK;
import com.melrolor.sdk.openapi.newly.GZYXSDKAPI;
import com.melrolor.sdk.openapi.newly.GZYXSDKCallback;
import com.melrolor.sdk.social.SocialManager;
import com.melrolor.sdk.ui.GZYXActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the game asks of the SDK after login, and what it is told back. */
@RunWith(RobolectricTestRunner.class)
public class GamePlayTest {
    /**
     * A CopyOnWriteArrayList, because the proxy adds entries on whatever thread the SDK calls back
     * from while told() streams and removes them on the test thread.
     */
    private final List<String> told = new CopyOnWriteArrayList<>();
    private MainActivity main;
    private GZYXSDKAPI sdk;
    private String name;
    private String userId;

    @After
    public void resetStatics() {
        // Resets the SocialManager singleton and the pendingOrderCheck flag, so state left by a
        // test (for example an app-switch payment still awaiting its check) does not reach the
        // next one.
        AppHarness.setStatic(SocialManager.class, "instance", null);
        GameUiController.pendingOrderCheck = false;
    }

    private void logIn() throws Exception {
        main = AppHarness.launch();
        GZYXActivity login = nextSdkScreen(main);
        assertTrue(waitUntil(() -> texts(login).contains("注册账号")));
        // A base-36 nanoTime suffix gives each login a new account, so BACKEND registers it
        // instead of rejecting a taken name.
        name = "g" + Long.toString(System.nanoTime(), 36);
        AppHarness.type(login, "gz_reg_et_account", name);
        AppHarness.type(login, "gz_reg_et_pwd", "secret1");
        AppHarness.view(login, "gz_reg_btn_reg").performClick();
        // Hands the finished register screen's result to MainActivity; only after this does
        // BACKEND know the user's id.
        returnResult(main, login);
        userId = BACKEND.userId(name);
        // Reads the API object from MainActivity's private field, so the tests call the same
        // instance the game uses.
        sdk = (GZYXSDKAPI) field(MainActivity.class, "mGzyxsdkapi").get(main);
        // Calls with no arguments are forwarded but not recorded. method.invoke(main, ...) needs
        // MainActivity to implement GZYXSDKCallback, or every forwarded call fails.
        Object game = Proxy.newProxyInstance(GZYXSDKCallback.class.getClassLoader(), new Class<?>[]{GZYXSDKCallback.class},
                (proxy, method, args) -> {
                    if (args != null) {
                        told.add(method.getName() + Arrays.asList(args));
                    }
                    try {
                        return method.invoke(main, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows the game's own exception rather than the reflection wrapper, so
                        // the SDK sees what MainActivity threw.
                        throw e.getCause();
                    }
                });
        // The callback field is declared on GameUiController and set on the API object, so
        // notifications after this point go through the proxy.
        field(GameUiController.class, "callback").set(sdk, game);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones;
        // that is why callback is looked up on GameUiController.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Waits for what the game is told by this method, and takes it: e.g. "payNotify[-1, {...}]". */
    private String told(String method) {
        // The failure message includes the whole recorded list, showing what was told instead.
        assertTrue(method + " not told: " + told, waitUntil(() -> told.stream().anyMatch(s -> s.startsWith(method + "["))));
        String first = told.stream().filter(s -> s.startsWith(method + "[")).findFirst().get();
        // Removing the entry lets a second call for the same method wait for the next notification
        // instead of matching this one again.
        told.remove(first);
        return first;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, in child order, returning the first match. A null view falls through both
        // checks and gives null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T hit = find(((ViewGroup) view).getChildAt(i), type);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    private YXJavascriptInterface gamePage() {
        // The bridge registered on the game page's GWebView under GWebView.JS_NAME; the cast
        // throws if a different object is registered there.
        return (YXJavascriptInterface) shadowOf(find(main.getWindow().getDecorView(), GWebView.class))
                .getJavascriptInterface(GWebView.JS_NAME);
    }

    private JSONObject gameOrder(int fee) throws Exception {
        // The order fields as the game page sends them. The nanoTime suffix keeps cp_order_id
        // distinct between orders in one test.
        return new JSONObject().put("user_id", userId).put("total_fee", fee).put("goods_name", "gems")
                .put("cp_order_id", "cp" + System.nanoTime());
    }

    /** The game page pays: the cashier screen that opens. */
    private GZYXActivity cashier(JSONObject order) {
        gamePage().pay(order.toString());
        GZYXActivity pay = nextSdkScreen(main);
        // Checks that the SDK screen which opened was started with SHOW_TAG_FRAGMENT 32, the value
        // these tests expect for payment.
        assertEquals(32, pay.getIntent().getIntExtra("SHOW_TAG_FRAGMENT", 0));
        return pay;
    }

    private static WebView web(GZYXActivity sdkScreen) {
        return find(sdkScreen.getWindow().getDecorView(), WebView.class);
    }

    private static JsBridge jsModel(GZYXActivity sdkScreen) {
        // The bridge registered under JSModel on the web view of the SDK screen.
        return (JsBridge) shadowOf(web(sdkScreen)).getJavascriptInterface("JSModel");
    }

    /** Loads the cashier URL as its web view would (the stand-in places the order) and reads the page's order. */
    private static JSONObject pageOrder(GZYXActivity pay) throws Exception {
        String html = BACKEND.get(shadowOf(web(pay)).getLastLoadedUrl());
        // The page embeds "var order={...};function". Adding 10, the length of "var order=", skips
        // that prefix, and the end index cuts off at ";function".
        return new JSONObject(html.substring(html.indexOf("var order=") + 10, html.indexOf(";function")));
    }

    private static JSONObject payload(String notify) throws Exception {
        // Takes the text from the first '{' to the last '}', so nested objects stay whole. A
        // notification without braces throws StringIndexOutOfBoundsException.
        return new JSONObject(notify.substring(notify.indexOf('{'), notify.lastIndexOf('}') + 1));
    }

    private static JSONObject request(String route, String key, String value) {
        // Polls until the last request on the route carries the expected value, since an older
        // request can still be the last one when the check starts. It then returns that request.
        assertTrue(route + " " + key + "=" + value, waitUntil(() -> {
            JSONObject r = BACKEND.lastRequest(route);
            return r != null && value.equals(r.optString(key));
        }));
        return BACKEND.lastRequest(route);
    }

    private JSONObject role() throws Exception {
        // The role id is derived from userId, so request() can tell this user's role records from
        // those of other tests.
        return new JSONObject().put("user_id", userId).put("server_id", "s1").put("server_name", "一区")
                .put("role_id", "r" + userId).put("role_name", "骑士").put("role_level", "3");
    }

    @Test
    public void gamePageBridgeReachesTheSdk() throws Exception {
        logIn();
        // The page bridge's submitGameInfo is expected to reach the create-role route, and
        // upGameInfo the record route.
        gamePage().submitGameInfo(role().toString());
        assertEquals("骑士", request("player/iossdkcreaterole", "role_id", "r" + userId).getString("role_name"));
        gamePage().upGameInfo(role().put("req_type", "enter_game").toString());
        assertEquals("enter_game", request("gameclientdata/record", "role_id", "r" + userId).getString("req_type"));
        GZYXActivity pay = cashier(gameOrder(600));
        // closeWindow from the cashier page is expected to finish the cashier screen.
        jsModel(pay).closeWindow();
        assertTrue(waitUntil(pay::isFinishing));
    }

    @Test
    public void cashierOpensWithTheOrderAndAlipayAndWechatEndUnpaid() throws Exception {
        logIn();
        JSONObject order = gameOrder(600);
        GZYXActivity pay = cashier(order);
        String url = shadowOf(web(pay)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://pay.test.gamesdk.example/SdkPay/newPay?"));
        // The cashier URL must carry the game's order fields as query parameters.
        assertTrue(url, url.contains("cp_order_id=" + order.getString("cp_order_id")) && url.contains("total_fee=600")
                && url.contains("user_id=" + userId));
        // Passes the order's alipay field to the bridge as the page's button would. The game is
        // then told code -1, and the same error text is toasted.
        jsModel(pay).payAlipay(pageOrder(pay).getString("alipay"));
        returnResult(main, pay);
        String alipay = told("payNotify");
        assertTrue(alipay, alipay.startsWith("payNotify[-1, "));
        JSONObject failed = payload(alipay);
        // An order of 600 comes back with total_fee 6: the notification reports the fee divided by
        // 100.
        assertEquals(6, failed.getInt("total_fee"));
        assertEquals(failed.getString("error"), AppHarness.latestToast());

        pay = cashier(gameOrder(600));
        // The WeChat path takes the wx object, serialised back to a string.
        jsModel(pay).payWx(pageOrder(pay).getJSONObject("wx").toString());
        returnResult(main, pay);
        String wx = told("payNotify");
        assertTrue(wx, wx.startsWith("payNotify[-1, "));
        assertEquals(payload(wx).getString("error"), AppHarness.latestToast());
    }

    @Test
    public void appSwitchPayIsCheckedOnResumeUnpaidThenPaid() throws Exception {
        logIn();
        GZYXActivity pay = cashier(gameOrder(1200));
        String orderId = pageOrder(pay).getString("order_id");
        // payOrderId only records the order. The status query to BACKEND and the notification come
        // on MainActivity's next onResume.
        jsModel(pay).payOrderId(orderId);
        AppHarness.idle(10);
        main.onResume();
        String unpaid = told("payNotify");
        assertTrue(unpaid, unpaid.startsWith("payNotify[-1, "));
        assertEquals(orderId, payload(unpaid).getString("order_id"));
        // The last getorderstatebyid request must name this order, which shows the check was made
        // for it.
        assertEquals(orderId, BACKEND.lastRequest("payorder/getorderstatebyid").getString("order_id"));

        // After BACKEND marks the order paid, the same sequence must report code 0, with 1200
        // reported as 12.
        BACKEND.markOrderPaid(orderId);
        jsModel(pay).payOrderId(orderId);
        AppHarness.idle(10);
        main.onResume();
        String paid = told("payNotify");
        assertTrue(paid, paid.startsWith("payNotify[0, "));
        assertEquals(orderId, payload(paid).getString("order_id"));
        assertEquals(12, payload(paid).getInt("total_fee"));
    }

    @Test
    public void roleCreatedSubmittedAndRenamedReachTheServerAndTheGameIsTold() throws Exception {
        logIn();
        // A new role is expected to come back with code 0 and data.is_new "1".
        sdk.createRole(main, role());
        String created = told("createRoleNotify");
        assertTrue(created, created.startsWith("createRoleNotify[0, "));
        assertEquals("1", payload(created).getJSONObject("data").optString("is_new"));
        sdk.submitData(main, role().put("req_type", "role_upgrade").put("role_level", "4"));
        assertTrue(told("submitDataNotify").startsWith("submitDataNotify[0, "));
        // The level 4 from the upgrade payload is what must reach the record route, not the 3 from
        // role().
        assertEquals("4", request("gameclientdata/record", "role_id", "r" + userId).getString("role_level"));
        sdk.roleRename(main, role().put("role_name", "圣骑士"));
        // Only waits for the rename to reach the server; the check itself is inside request().
        request("player/updaterole", "role_name", "圣骑士");
    }

    @Test
    public void exitDialogEndsTheGameOnExitAndNotOnCancel() throws Exception {
        logIn();
        // Back on the game screen opens the SDK's exit screen rather than finishing MainActivity.
        main.onBackPressed();
        GZYXActivity exit = nextSdkScreen(main);
        // The continue button returns code -1 to the game, and MainActivity must stay open.
        click(exit, "继续游戏");
        returnResult(main, exit);
        assertEquals("exitGame[-1]", told("exitGame"));
        assertFalse(main.isFinishing());

        main.onBackPressed();
        GZYXActivity exit2 = nextSdkScreen(main);
        click(exit2, "退出游戏");
        SecurityManager before = System.getSecurityManager();
        // System.exit would end the test JVM. This manager turns exit into a SecurityException
        // carrying the status, and the previous manager is restored in finally.
        System.setSecurityManager(new SecurityManager() {
            // Allows every other check, including the permission check for putting the previous
            // manager back.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            returnResult(main, exit2);
            fail("the game did not exit");
        } catch (RuntimeException e) {
            Throwable cause = e;
            // The exception can arrive wrapped by the result dispatch. Walking the cause chain
            // reaches the SecurityException, or stops at the root cause if there is none.
            while (!(cause instanceof SecurityException) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertEquals("System.exit(0)", cause.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // The game was told 0 and MainActivity was finishing before exit was reached.
        assertEquals("exitGame[0]", told("exitGame"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void gameGetsTheUserAndSignsItsData() throws Exception {
        logIn();
        Users user = sdk.getUserInfo(main);
        assertEquals(userId, user.getUser_id());
        assertEquals(name, user.getNickname());
        JSONObject data = new JSONObject().put("role_id", "r1").put("amount", "600").put("note", "");
        // Expected sign: fields sorted by key, the empty note left out, the secret appended last,
        // then MD5 as 32 uppercase hex digits, with %032X keeping leading zeros.
        byte[] md5 = MessageDigest.getInstance("MD5").digest("amount=600&role_id=r1&secret=sample-game-secret".getBytes("UTF-8"));
        assertEquals(String.format("%032X", new BigInteger(1, md5)), GZYXSDK.getSign(main, data));
    }

    @Test
    public void registerAndPaidOrderAreReportedToTheAdServer() throws Exception {
        // Ad settings are saved before login, so registration is reported with convert_type 1 and
        // a source taken from the first |-separated field.
        SdkPrefsStore.getInstance().saveString(AppHarness.context(), "ad_sdk_setting", "toutiao|164|样例游戏");
        SdkPrefsStore.getInstance().saveString(AppHarness.context(), "ad_url_id", "77");
        logIn();
        JSONObject register = request("promotion/convert_log", "user_id", userId);
        assertEquals("1", register.optString("convert_type"));
        assertEquals("toutiao", register.optString("source"));

        GZYXActivity pay = cashier(gameOrder(600));
        String orderId = pageOrder(pay).getString("order_id");
        BACKEND.markOrderPaid(orderId);
        jsModel(pay).payOrderId(orderId);
        AppHarness.idle(10);
        main.onResume();
        // The paid order is reported with convert_type 2, identified by its order id and carrying
        // the user's id.
        JSONObject paid = request("promotion/convert_log", "identify", orderId);
        assertEquals("2", paid.optString("convert_type"));
        assertEquals(userId, paid.optString("user_id"));
    }
}
