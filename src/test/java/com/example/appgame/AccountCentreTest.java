package com.example.appgame;

import static com.example.appgame.AppHarness.BACKEND;
import static com.example.appgame.AppHarness.click;
import static com.example.appgame.AppHarness.latestDialogTexts;
import static com.example.appgame.AppHarness.latestToast;
import static com.example.appgame.AppHarness.nextSdkScreen;
import static com.example.appgame.AppHarness.texts;
import static com.example.appgame.AppHarness.type;
import static com.example.appgame.AppHarness.view;
import static com.example.appgame.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolor.sdk.api.ui.fragment.JsBridge;
import com.melrolor.sdk.api.ui.view.FloatMenuView;
import com.melrolor.sdk.api.util.ResourceUtils;
import com.melrolor.sdk.ui.GZYXActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The float ball's account centre and the screens it opens, after a login. */
@RunWith(RobolectricTestRunner.class)
public class AccountCentreTest {
    /**
     * Password given at registration; the change-password test types it as the old one.
     */
    private static final String PW = "secret1";
    /**
     * Counter shared by all tests in the JVM. It is added to each generated number, so two numbers
     * made in the same second still differ.
     */
    private static int phones;
    /**
     * Set by register or updatePrompt: the activity that starts the SDK screens and receives their
     * results.
     */
    private MainActivity main;
    private String name;
    private String id;

    @Test
    public void floatBallOpensTheAccountCentreWithTheUserAndEachMenuItemItsScreen() {
        logIn();
        GZYXActivity sdk = centre();
        assertTrue(texts(sdk).contains("账号ID：" + id));
        // A new account has no phone bound yet.
        assertTrue(texts(sdk).contains("绑定手机：未绑定"));
        click(sdk, "账号管理");
        assertTrue(shows(sdk, name));
        click(sdk, "联系客服");
        assertTrue(shows(sdk, "客服中心"));
        click(sdk, "关注公众号");
        assertTrue(shows(sdk, "Ⅱ.微信搜索 “示例乐园” 公众号进行关注"));
        click(sdk, "会员消息");
        // The member-message page opens as a web view whose URL must carry the logged-in user's
        // id.
        String vip = lastWebUrl(sdk);
        assertTrue(vip, vip.contains("/Message/msgVip?") && vip.contains("user_id=" + id));
        click(sdk, "实名认证");
        assertTrue(shows(sdk, "提交认证"));
        click(sdk, "分享游戏");
        assertTrue(shows(sdk, "复制链接"));
    }

    @Test
    public void realNameSendsNameAndIdCardAndShowsTheAnswer() {
        logIn();
        GZYXActivity sdk = centre();
        click(sdk, "实名认证");
        type(sdk, "gz_realname_et_name", "张三");
        // The two card numbers differ only in the last digit: the first must be refused with a
        // toast and the second accepted.
        type(sdk, "gz_realname_et_idcard", "110105199003071230");
        tap(sdk, "gz_realname_btn_submit");
        assertTrue(waitUntil(() -> "身份证号码不正确".equals(latestToast())));
        type(sdk, "gz_realname_et_idcard", "110105199003071239");
        tap(sdk, "gz_realname_btn_submit");
        assertTrue(waitUntil(() -> "实名认证成功".equals(latestToast())));
        JSONObject sent = BACKEND.lastRequest("app/authidcard/auth");
        assertEquals("张三", sent.optString("name"));
        assertEquals(id, sent.optString("user_id"));
        // After success the submit form is no longer visible.
        assertFalse(texts(sdk).contains("提交认证"));
    }

    @Test
    public void loginWithoutRealNameOpensTheRealNameScreen() {
        BACKEND.setRealNameRequired(true);
        try {
            logIn();
            // With the flag set, login makes MainActivity start another SDK screen, tagged 35 in
            // its intent, which shows the real-name form.
            GZYXActivity realName = nextSdkScreen(main);
            assertEquals(35, realName.getIntent().getIntExtra("SHOW_TAG_FRAGMENT", 0));
            assertTrue(shows(realName, "提交认证"));
        } finally {
            BACKEND.setRealNameRequired(false);
        }
    }

    @Test
    public void bindPhoneWithTheSmsCodeThenChangeIt() {
        logIn();
        // Two fresh numbers: the first is bound, then replaced by the second.
        String first = phone(), second = phone();
        GZYXActivity sdk = centre();
        click(sdk, "账号管理");
        tap(sdk, "gz_account_btn_menu");
        tap(sdk, "gz_menu_btn_bindphone");
        type(sdk, "gz_bind_et_phone", first);
        codeAndBind(sdk, first);
        assertTrue(waitUntil(() -> "手机号绑定成功".equals(latestToast())));
        assertEquals(id, BACKEND.userId(first));

        // Reopening the centre shows the bound number in place of the unbound text.
        GZYXActivity again = centre();
        assertTrue(texts(again).contains("绑定手机：" + first));
        click(again, "账号管理");
        tap(again, "gz_account_btn_menu");
        tap(again, "gz_menu_btn_bindphone");
        // With a phone already bound, the flow first confirms the current number by its code, and
        // only then asks for the new one.
        codeAndBind(again, first);
        assertTrue(shows(again, "绑定新手机号"));
        type(again, "gz_bind_et_phone", second);
        codeAndBind(again, second);
        assertTrue(waitUntil(() -> "绑定新手机号成功，请重新登录".equals(latestToast())));
        assertEquals(id, BACKEND.userId(second));
        // Changing the number asks for a new login, so the screen finishes itself.
        assertTrue(again.isFinishing());
    }

    @Test
    public void changedPasswordLogsIn() {
        logIn();
        GZYXActivity sdk = centre();
        click(sdk, "账号管理");
        tap(sdk, "gz_account_btn_menu");
        tap(sdk, "gz_menu_btn_changepwd");
        type(sdk, "gz_bind_et_old_pwd", PW);
        type(sdk, "gz_bind_et_new_pwd", "newpass9");
        type(sdk, "gz_bind_et_new_pwd2", "newpass9");
        tap(sdk, "gz_bind_btn_bind");
        assertTrue(waitUntil(() -> "密码修改成功，请重新登录".equals(latestToast())));
        // Handing back the finished screen makes MainActivity start the login screen again, where
        // the new password is tried.
        AppHarness.returnResult(main, sdk);
        GZYXActivity login = nextSdkScreen(main);
        assertTrue(shows(login, "账号登录"));
        type(login, "gz_login_et_account", name);
        type(login, "gz_login_et_pwd", "newpass9");
        tap(login, "gz_login_btn_login");
        assertTrue(waitUntil(() -> ("用户" + id + "，欢迎进入游戏！").equals(latestToast())));
    }

    @Test
    public void customerServiceListsFaqAndGroupsOpensAnswerAndChatAndSendsFeedback() throws IOException {
        logIn();
        GZYXActivity sdk = centre();
        click(sdk, "联系客服");
        assertTrue(shows(sdk, "忘记密码怎么办？"));
        assertTrue(texts(sdk).contains("玩家交流群：12345678"));
        ListView faq = view(sdk, "gz_kefu_lv");
        faq.performItemClick(null, 0, 0);
        AppHarness.idle(100);
        String answer = lastWebUrl(sdk);
        assertTrue(answer, BACKEND.get(answer).contains("用绑定的手机号接收验证码"));
        // The live-chat entry opens a chat page for this user.
        tap(sdk, "gz_kefu_linl_rgkf");
        String chat = lastWebUrl(sdk);
        assertTrue(chat, chat.contains("/Kefu/chat?") && chat.contains("user_id=" + id));
        // After the leave prompt appears, its right button makes the page load
        // javascript:closeKeFu(), and the page script defines closeKeFu to call the bridge's
        // closeWindow.
        WebView page = leaveChatPrompt(sdk, chat);
        dialogButton(sdk, "gz_dialog_msg_btn_right");
        assertEquals("javascript:closeKeFu()", shadowOf(page).getLastLoadedUrl());
        // Robolectric does not run page scripts, so the test checks the script text and then calls
        // closeWindow itself, as the script would.
        assertTrue(BACKEND.get(chat).contains("function closeKeFu(){JSModel.closeWindow();}"));
        ((JsBridge) shadowOf(page).getJavascriptInterface("JSModel")).closeWindow();
        AppHarness.idle(100);
        // Closing removes that web view from the screen.
        assertFalse(webViews(sdk).contains(page));
        tap(sdk, "gz_kefu_linl_rgkf");
        page = leaveChatPrompt(sdk, lastWebUrl(sdk));
        // Pressing the left button instead keeps the chat page open at the same URL.
        dialogButton(sdk, "gz_dialog_msg_btn_left");
        assertTrue(webViews(sdk).contains(page));
        assertEquals(chat, shadowOf(page).getLastLoadedUrl());
        tap(sdk, "gz_kefu_linl_yjfk");
        type(sdk, "gz_feedback_et_contact", "qq 10001");
        type(sdk, "gz_feedback_et_msg", "登录后卡在加载页");
        tap(sdk, "gz_feedback_btn_submit");
        assertTrue(waitUntil(() -> "反馈提交成功，感谢您的意见".equals(latestToast())));
        JSONObject sent = BACKEND.feedback().optJSONObject(BACKEND.feedback().length() - 1);
        assertEquals(id, sent.optString("user_id"));
        assertEquals("qq 10001", sent.optString("contact"));
        assertEquals("登录后卡在加载页", sent.optString("msg"));
    }

    @Test
    public void shareCopiesTheGameLink() throws IOException {
        logIn();
        GZYXActivity sdk = centre();
        click(sdk, "分享游戏");
        click(sdk, "复制链接");
        assertTrue(waitUntil(() -> "已将游戏下载地址复制到剪切板".equals(latestToast())));
        ClipboardManager clip = (ClipboardManager) sdk.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clip.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link, BACKEND.get(link).contains("游戏 1001 邀请你加入"));
    }

    @Test
    public void popupNoticeAfterLoginAndTheMessageList() {
        GZYXActivity login = register();
        assertTrue(waitUntil(() -> BACKEND.userId(name) != null));
        id = BACKEND.userId(name);
        // Only this message is posted with the flag set to true, and it is the one expected to pop
        // up right after login.
        BACKEND.postMessage(id, "开服公告", "新服今日十点开启", true, 1, null);
        String msgId = BACKEND.postMessage(id, "系统消息", "欢迎来到游戏", false, 1, null);
        AppHarness.returnResult(main, login);
        assertTrue(waitUntil(() -> latestDialogTexts().contains("新服今日十点开启")));
        GZYXActivity sdk = centre();
        // The message list shows both messages; opening the second shows its text in a dialog and
        // reports it as read.
        tap(sdk, "gz_main_tv_msg");
        assertTrue(shows(sdk, "开服公告"));
        click(sdk, "系统消息");
        assertTrue(waitUntil(() -> latestDialogTexts().contains("欢迎来到游戏")));
        // The read report travels in the background, so the wait polls until the last readusermsg
        // request carries the second message's id.
        assertTrue(waitUntil(() -> {
            JSONObject read = BACKEND.lastRequest("login/message/readusermsg");
            return read != null && msgId.equals(read.optString("msg_id"));
        }));
    }

    @Test
    public void newerVersionShowsTheUpdatePromptThatCanBePutOff() {
        BACKEND.publishVersion("1.1", false);
        try {
            GZYXActivity update = updatePrompt();
            // The app sends its own version, 1.0, both at init and in the version check.
            assertEquals("1.0", BACKEND.lastRequest("app/appinit/dynamicinitdata").optString("app_version"));
            assertEquals("1.0", BACKEND.lastRequest("app/version/lastest").optString("app_version"));
            assertTrue(texts(update).contains("发现新版本，请更新后继续游戏"));
            click(update, "以后再说");
            assertTrue(update.isFinishing());
            // After the update is put off, back on MainActivity still starts another screen for
            // result.
            main.onBackPressed();
            assertTrue(waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
        } finally {
            BACKEND.publishVersion(null, false);
        }
    }

    @Test
    public void forcedUpdateCannotBeClosedAndBlocksOtherScreens() {
        BACKEND.publishVersion("1.1", true);
        try {
            GZYXActivity update = updatePrompt();
            // Forced update: the put-off button is absent and 关闭 does not finish the prompt.
            assertFalse(texts(update).contains("以后再说"));
            click(update, "关闭");
            assertFalse(update.isFinishing());
            main.onBackPressed();
            AppHarness.idle(100);
            // getNextStartedActivityForResult reads and removes; null means back started nothing
            // while the forced prompt is up.
            assertNull(shadowOf(main).getNextStartedActivityForResult());
        } finally {
            BACKEND.publishVersion(null, false);
        }
    }

    @Test
    public void webPageBridgeOpensWindowsSetsTheBadgeAndAWindowClosesItselfAlone() {
        logIn();
        GZYXActivity sdk = centre();
        click(sdk, "会员消息");
        // The member-message page is the first web view, and JSModel is the bridge its script
        // talks to.
        WebView page = webViews(sdk).get(0);
        JsBridge js = (JsBridge) shadowOf(page).getJavascriptInterface("JSModel");
        // setBadge reaches the centre's badge view, which turns visible and shows the count.
        js.setBadge(3);
        AppHarness.idle(100);
        TextView badge = view(sdk, "gz_main_tv_badge");
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
        String vip = lastWebUrl(sdk), landing = "http://app.test.gamesdk.example/Share/landing?game_id=";
        // Each showWindow adds another web view, so in layout order the list becomes the VIP page,
        // then 1001, then 1002.
        js.showWindow(landing + 1001);
        AppHarness.idle(100);
        js.showWindow(landing + 1002);
        AppHarness.idle(100);
        assertEquals(landing + 1002, lastWebUrl(sdk));
        // Closing from the third window's own bridge removes only that window; the other two stay
        // with their URLs.
        List<WebView> open = webViews(sdk);
        ((JsBridge) shadowOf(open.get(2)).getJavascriptInterface("JSModel")).closeWindow();
        AppHarness.idle(100);
        List<String> left = new ArrayList<>();
        webViews(sdk).forEach(w -> left.add(shadowOf(w).getLastLoadedUrl()));
        assertEquals(Arrays.asList(vip, landing + 1001), left);
    }

    private GZYXActivity register() {
        // unreadKefu is static and outlives earlier tests, so it is reset before the app starts.
        FloatMenuView.unreadKefu = 0;
        main = AppHarness.launch();
        GZYXActivity login = nextSdkScreen(main);
        assertTrue(shows(login, "注册账号"));
        name = "c" + Long.toString(System.nanoTime(), 36);
        type(login, "gz_reg_et_account", name);
        type(login, "gz_reg_et_pwd", PW);
        tap(login, "gz_reg_btn_reg");
        return login;
    }

    private void logIn() {
        GZYXActivity login = register();
        AppHarness.returnResult(main, login);
        id = BACKEND.userId(name);
    }

    private GZYXActivity updatePrompt() {
        main = AppHarness.launch();
        ShadowActivity started = shadowOf(main);
        // Screens started before the update prompt, such as login, are taken off the queue until
        // one tagged 33 is next, which nextSdkScreen then starts.
        assertTrue(waitUntil(() -> {
            Intent next = started.peekNextStartedActivityForResult() == null ? null : started.peekNextStartedActivityForResult().intent;
            if (next != null && next.getIntExtra("SHOW_TAG_FRAGMENT", 0) != 33) {
                started.getNextStartedActivityForResult();
            }
            return next != null && next.getIntExtra("SHOW_TAG_FRAGMENT", 0) == 33;
        }));
        GZYXActivity update = nextSdkScreen(main);
        assertTrue(shows(update, "立即更新"));
        return update;
    }

    private GZYXActivity centre() {
        // The static lastClickTime is zeroed and the looper advanced 1100 ms before the menu
        // click, so a click from earlier in this JVM does not carry into this one.
        AppHarness.setStatic(ResourceUtils.class, "lastClickTime", 0L);
        AppHarness.idle(1100);
        click(main, "菜单");
        GZYXActivity sdk = nextSdkScreen(main);
        // The centre counts as ready once a line starting with 绑定手机： appears, whichever value
        // follows.
        assertTrue(waitUntil(() -> texts(sdk).stream().anyMatch(t -> t.startsWith("绑定手机："))));
        return sdk;
    }

    private void codeAndBind(GZYXActivity sdk, String phone) {
        // Clearing toasts makes sure the 验证码已发送 toast seen next comes from this request, not from
        // an earlier bind.
        ShadowToast.reset();
        tap(sdk, "gz_bind_txt_yzm");
        assertTrue(waitUntil(() -> "验证码已发送".equals(latestToast())));
        type(sdk, "gz_bind_et_yzm", BACKEND.lastSmsCode(phone));
        tap(sdk, "gz_bind_btn_bind");
    }

    private static String phone() {
        // For example, with the clock at 1234567 s and the counter at 2, the seconds give 34567
        // and the result is 13934567002, eleven digits.
        return String.format("139%05d%03d", System.currentTimeMillis() / 1000 % 100_000L, phones++ % 1000);
    }

    private static boolean shows(Activity activity, String text) {
        return waitUntil(() -> texts(activity).contains(text));
    }

    private static void tap(Activity activity, String idName) {
        view(activity, idName).performClick();
        // Each tap advances the main looper 100 ms so the work the click posts gets to run.
        AppHarness.idle(100);
    }

    /** The chat page registers its leave prompt as its script does; its 关闭 then shows the prompt. */
    private static WebView leaveChatPrompt(GZYXActivity sdk, String chat) throws IOException {
        List<WebView> all = webViews(sdk);
        WebView page = all.get(all.size() - 1);
        // The chat page's script passes a quoted string to sdkExpansion. The cut starts 14
        // characters after the match, the length of sdkExpansion(' so the opening quote is
        // skipped, and ends before ');</script>.
        String html = BACKEND.get(chat);
        ((JsBridge) shadowOf(page).getJavascriptInterface("JSModel"))
                .sdkExpansion(html.substring(html.indexOf("sdkExpansion('") + 14, html.indexOf("');</script>")));
        AppHarness.idle(100);
        ((View) page.getParent().getParent()).findViewById(ResourceUtils.getViewId(sdk, "gz_base_btn_close")).performClick();
        AppHarness.idle(100);
        // The prompt must show exactly these texts, in layout order.
        assertEquals(Arrays.asList("温馨提示", "确定要离开客服吗？", "取消", "离开"), latestDialogTexts());
        return page;
    }

    private static void dialogButton(Activity activity, String idName) {
        ShadowDialog.getLatestDialog().findViewById(ResourceUtils.getViewId(activity, idName)).performClick();
        AppHarness.idle(100);
    }

    private static String lastWebUrl(Activity activity) {
        List<WebView> all = webViews(activity);
        // The newest page is taken to be the last web view in layout order.
        return shadowOf(all.get(all.size() - 1)).getLastLoadedUrl();
    }

    private static List<WebView> webViews(Activity activity) {
        List<WebView> out = new ArrayList<>();
        collectWeb(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collectWeb(View v, List<WebView> out) {
        // A WebView's own children are not searched.
        if (v instanceof WebView) {
            out.add((WebView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectWeb(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
