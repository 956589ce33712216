/*
 * Hosts the SDK's login, payment, account, customer-service, sharing and web screens as fragments
 * inside one translucent activity. The caller picks the screen with the integer extra
 * SHOW_TAG_FRAGMENT and usually passes a payload in ACTIVITY_SEND_DATA. Fragments report back
 * through the ActivityCallback methods. Login, pay, account-switch and exit results return to the
 * caller through setResult, using codes 31, 32, 30 and 34, and then the activity finishes. Every
 * fragment this class shows is tracked in backStack, which decides when back presses, outside taps
 * and close requests end the activity. A full-screen loading overlay and toasts are drawn straight
 * on the window's decor view.
 */
package com.melrolor.sdk.api.ui.activity;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolor.sdk.api.bean.PayOrder;
import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.ApiCallback;
import com.melrolor.sdk.api.network.ApiListener;
import com.melrolor.sdk.api.network.SdkApiClient;
import com.melrolor.sdk.api.network.SdkPrefsStore;
import com.melrolor.sdk.api.ui.adapter.MenuItem;
import com.melrolor.sdk.api.ui.fragment.AccountFragment;
import com.melrolor.sdk.api.ui.fragment.AccountLoginFragment;
import com.melrolor.sdk.api.ui.fragment.ActivityCallback;
import com.melrolor.sdk.api.ui.fragment.BindFragment;
import com.melrolor.sdk.api.ui.fragment.BindPhoneFragment;
import com.melrolor.sdk.api.ui.fragment.ChangePasswordFragment;
import com.melrolor.sdk.api.ui.fragment.DownloadFragment;
import com.melrolor.sdk.api.ui.fragment.ExitFragment;
import com.melrolor.sdk.api.ui.fragment.FeedbackFragment;
import com.melrolor.sdk.api.ui.fragment.GzhFragment;
import com.melrolor.sdk.api.ui.fragment.KefuFragment;
import com.melrolor.sdk.api.ui.fragment.LogFragment;
import com.melrolor.sdk.api.ui.fragment.LoginCallback;
import com.melrolor.sdk.api.ui.fragment.MainFragment;
import com.melrolor.sdk.api.ui.fragment.MenuFragment;
import com.melrolor.sdk.api.ui.fragment.NoticeFragment;
import com.melrolor.sdk.api.ui.fragment.PayFragment;
import com.melrolor.sdk.api.ui.fragment.PhoneLoginFragment;
import com.melrolor.sdk.api.ui.fragment.PlainWebFragment;
import com.melrolor.sdk.api.ui.fragment.RealNameFragment;
import com.melrolor.sdk.api.ui.fragment.RegisterFragment;
import com.melrolor.sdk.api.ui.fragment.ShareFragment;
import com.melrolor.sdk.api.ui.fragment.WebFragment;
import com.melrolor.sdk.api.ui.view.DialogContent;
import com.melrolor.sdk.api.ui.view.FloatMenuView;
import com.melrolor.sdk.api.ui.view.LoadingView;
import com.melrolor.sdk.api.ui.view.MessageDialog;
import com.melrolor.sdk.api.util.AppSignature;
import com.melrolor.sdk.api.util.DeviceInfo;
import com.melrolor.sdk.api.util.ResourceUtils;
import com.melrolor.sdk.api.util.SdkLogger;
import com.melrolor.sdk.api.util.cache.DiskCache;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the LoadingView listener: LoadingView is built with this activity as its
 * listener, and dismissLoading routes back into hideLoading.
 */
public class BaseActivity extends PermissionsActivity implements ActivityCallback, LoadingView.LoadingListener {

    /**
     * Each cached fragment is built lazily on first use and then reused. Fields that are set back
     * to null (bind phone, notice, web) get a fresh instance next time.
     */
    private MainFragment mainFragment;
    private AccountLoginFragment accountLoginFragment;
    private RegisterFragment registerFragment;
    private PhoneLoginFragment phoneLoginFragment;
    private BindFragment bindFragment;
    private ExitFragment exitFragment;
    private RealNameFragment realNameFragment;
    private BindPhoneFragment bindPhoneFragment;
    private PayFragment payFragment;
    private ChangePasswordFragment changePasswordFragment;
    private WebFragment webFragment;
    private KefuFragment kefuFragment;
    private NoticeFragment noticeFragment;
    private LoadingView loadingView;
    /**
     * Guards showLoading so that repeated calls add only one overlay. hideLoading always resets
     * it, even when no view exists.
     */
    private boolean loadingShown;
    /**
     * An unordered set, not a real stack. It holds every fragment handed to the fragment manager
     * here, including ones a later replace has already detached, so hasFragments checks isAdded
     * rather than the set's size.
     */
    private HashSet<Fragment> backStack = new HashSet<>();
    /**
     * Whole units of total_fee, set by startPay through integer division by 100, so 650 becomes 6.
     * It keeps its old value when total_fee is missing.
     */
    protected int payAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        setContentView(ResourceUtils.getLayoutId(this, "gz_activity_gzyx_main"));
        initialize();

        Intent intent = getIntent();
        // A null intent gives no show tag to dispatch on, so the activity closes at once.
        if (intent == null) {
            finish();
            return;
        }

        // The tag picks the screen. A missing extra reads as 0, which takes the link-relay path
        // below.
        int showTag = intent.getIntExtra("SHOW_TAG_FRAGMENT", 0);
        SdkLogger.log("---------activity----------show------" + showTag);
        // Zero or negative tags only forward a data URI to the web fragment, then close without
        // showing anything.
        if (showTag <= 0) {
            handleIntent(intent);
            finish();
            return;
        }

        // Tag map: 30 account main, 31 auto-login plus permission check, 32 payment, 33 bind, 34
        // exit, 35 pay fragment with the real-name flag, 36 plain web URL, 37 customer service, 38
        // permissions only, 39 bind phone, 313 download dialog. Any other value finishes.
        if (showTag == 30) {
            DiskCache.DISK.init(getApplicationContext());
            showMainFragment();
        } else if (showTag == 31) {
            autoLogin();
            checkPermissions();
        } else if (showTag == 32) {
            try {
                // A null or malformed payload throws JSONException, which is caught here. The
                // toast then shows the raw payload, and the activity stays open with no fragment.
                startPay(new JSONObject(intent.getStringExtra("ACTIVITY_SEND_DATA")));
            } catch (JSONException e) {
                e.printStackTrace();
                showToast("支付参数有误" + intent.getStringExtra("ACTIVITY_SEND_DATA"));
            }
        } else if (showTag == 36) {
            openWeb("", intent.getStringExtra("ACTIVITY_SEND_DATA"));
        } else if (showTag == 33) {
            showBindFragment(intent.getStringExtra("ACTIVITY_SEND_DATA"));
        } else if (showTag == 34) {
            showExit();
        } else if (showTag == 35) {
            String sendData = intent.getStringExtra("ACTIVITY_SEND_DATA");
            // Only the exact string "1" turns the first flag on. Null, empty or any other value
            // passes false.
            if (!TextUtils.isEmpty(sendData) && sendData.equals("1")) {
                setRealNameVisible(true, true);
            } else {
                setRealNameVisible(false, true);
            }
        } else if (showTag == 39) {
            showBindPhone();
        } else if (showTag == 37) {
            showKefu();
        } else if (showTag == 38) {
            SdkLogger.log("*******请求权限*************");
            checkPermissions();
        } else if (showTag == 313) {
            showDownloadDialog(intent.getStringExtra("ACTIVITY_SEND_DATA"));
        } else {
            finish();
        }

        // A tap on the window background closes the activity only when no tracked fragment is
        // attached. On the way out it runs the permission-granted path, so the install report is
        // still sent.
        FrameLayout frameLayout = getContentLayout();
        if (frameLayout != null) {
            frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!hasFragments()) {
                        onPermissionGranted();
                        finish();
                    }
                }
            });
        }

    }

    /** Called once from onCreate, after the content view is set. */
    protected void initialize() {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Relays a deep-link URI as a broadcast whose action string matches the web fragment's class
     * name, carrying the URI in WEB_LOAD_URL. It is reached both from onNewIntent and from the
     * tag-less launch in onCreate.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                Intent broadcast = new Intent();
                broadcast.putExtra("WEB_LOAD_URL", uri.toString());
                broadcast.setAction("com.melrolor.sdk.api.ui.fragment.WebFragment");
                sendBroadcast(broadcast);
            }
        }
    }

    @Override
    protected void onPermissionGranted() {
        super.onPermissionGranted();
        //address to calculate installation
        reportInstall();
    }

    /**
     * Skipped entirely without a network, so no userInstall flag is written in that case.
     */
    private void reportInstall() {
        if (DeviceInfo.isNetworkAvailable(getApplicationContext())) {
            SdkApiClient.API.reportInstall(getApplicationContext(), new ApiCallback() {
                @Override
                protected Object parse(JSONObject json) {
                    return extractData(json);
                }

                @Override
                protected void onSuccess(Object data) {
                    handleInstallData((JSONObject) data);
                }

                protected JSONObject extractData(JSONObject json) {
                    return json;
                }

                protected void handleInstallData(JSONObject jsonObject) {
                    try {
                        // The flag is saved as "0" before channel_id is read. A response without
                        // channel_id throws after the flag is stored, so it still counts as
                        // reported.
                        SdkPrefsStore.getInstance().saveString(getApplicationContext(), "userInstall", "0");
                        String channelId = jsonObject.getString("channel_id");
                        // A non-empty channel_id overwrites the stored channel. An empty one
                        // leaves the stored channel unchanged.
                        if (!ResourceUtils.isEmpty(channelId)) {
                            SdkPrefsStore.getInstance().saveString(getApplicationContext(), "channel_id", channelId);
                            SdkLogger.log("通过安装接口更改了渠道" + channelId);
                        } else {
                            SdkLogger.log("统计安装调用成功");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                protected void onFailure(JSONObject json) {
                    // Both failure paths set the flag to "1", so a rejected response and a
                    // transport error are recorded the same way.
                    SdkPrefsStore.getInstance().saveString(getApplicationContext(), "userInstall", "1");
                }

                @Override
                protected void onError(String message) {
                    SdkPrefsStore.getInstance().saveString(getApplicationContext(), "userInstall", "1");
                }

                @Override
                protected void onFinish() {
                    // do nothing
                }
            });
        } else {
            SdkLogger.log("/app/InstallData/userInstall请求没网络-----");
        }
    }

    @Override
    protected void onPermissionDenied() {
        super.onPermissionDenied();
        // A denial is treated like a grant, so the install report and the parent's granted
        // handling run either way.
        this.onPermissionGranted();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from activities the web page launched are forwarded only while the current web
        // fragment is attached. Other fragments never receive them.
        if (null != webFragment && webFragment.isAdded()) {
            webFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // While any tracked fragment is attached, the system back key does nothing. Fragments
        // leave through onFragmentBack or closeFragment instead.
        if (!hasFragments()) {
            finish();
        }
    }

    @Override
    public void finish() {
        // Every tracked fragment is detached before finishing, so nothing lingers in the fragment
        // manager. clearFragments never calls finish, so removeFragment calling finish cannot
        // recurse.
        clearFragments(true);
        super.finish();
        overridePendingTransition(ResourceUtils.getAnimId(this, "gz_push_right_in"), ResourceUtils.getAnimId(this, "gz_push_right_out"));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the DiskCache init done for tag 30 and in showDownloadDialog.
        DiskCache.DISK.close();
        super.onDestroy();
    }

    protected void addFragment(Fragment fragment, String tagId) {
        // An already-attached fragment is neither committed again nor re-added.
        // commitAllowingStateLoss lets this run even after the activity state has been saved.
        if (!fragment.isAdded()) {
            getFragmentManager().beginTransaction().add(ResourceUtils.getViewId(this, tagId), fragment).commitAllowingStateLoss();
            backStack.add(fragment);
        }
    }

    protected void replaceFragment(Fragment fragment, String tagId) {
        // Unlike addFragment, this commits even when the fragment is attached. Fragments it pushes
        // out of the container stay in backStack until a clear.
        getFragmentManager().beginTransaction().replace(ResourceUtils.getViewId(this, tagId), fragment).commitAllowingStateLoss();
        backStack.add(fragment);
    }

    private void removeFragment(Fragment fragment) {
        if (null != fragment && fragment.isAdded()) {
            getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        // The set entry is dropped even when the fragment was not attached. Once the set is empty
        // the activity ends, but stale replaced entries keep it above zero.
        backStack.remove(fragment);
        if (backStack.size() <= 0) {
            finish();
        }
    }

    private boolean isRootFragment(Fragment fragment) {
        // Root screens are the main, login, register, phone-login, bind and exit fragments. A back
        // press on one ends the whole activity. A null field never equals a fragment, so unbuilt
        // roots simply fail to match.
        return fragment.equals(mainFragment) || fragment.equals(accountLoginFragment) || fragment.equals(registerFragment)
                || fragment.equals(phoneLoginFragment) || fragment.equals(bindFragment) || fragment.equals(exitFragment);
    }

    private void clearFragments(boolean finishActivity) {
        // true detaches and forgets every fragment. false detaches only non-root fragments and
        // keeps the root screens tracked.
        if (finishActivity) {
            for (Fragment fragment : backStack) {
                if (null != fragment && fragment.isAdded()) {
                    getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
            }
            backStack.clear();
        } else {
            // remove after iterating to avoid ConcurrentModificationException
            ArrayList<Fragment> tmpList = new ArrayList<>();
            // Null entries and roots are skipped. Removal from the set happens in the second loop,
            // which avoids changing the HashSet while iterating over it.
            for (Fragment fragment : backStack) {
                if (null != fragment && !isRootFragment(fragment)) {
                    tmpList.add(fragment);
                    if (fragment.isAdded()) {
                        getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                    }
                }
            }
            for (Fragment fragment : tmpList) {
                backStack.remove(fragment);
            }
        }
    }

    private boolean hasFragments() {
        // Counts only fragments currently attached, so detached leftovers in the set do not keep
        // the activity alive.
        for (Fragment fragment : backStack) {
            if (null != fragment && fragment.isAdded()) {
                return true;
            }
        }
        return false;
    }

    private void showMainFragment() {
        if (null == mainFragment) {
            mainFragment = MainFragment.newInstance();
        }
        replaceFragment(mainFragment, "gz_gzyx_main_fl_main");
        // Loads account info right after showing the page. The listener writes the response into
        // the cached mainFragment.
        refreshMainFragment();
    }

    @Override
    public void refreshMainFragment() {
        if (null != mainFragment) {
            SdkApiClient.API.fetchAccountUserInfo(getApplicationContext(), true, new MainFragment.MainFragmentListener(mainFragment));
        }
    }

    private void showAccountInfo() {
        replaceFragment(AccountFragment.newInstance(), "gz_gzyx_main_fl_show");
    }

    private void showOfficialAccount() {
        replaceFragment(GzhFragment.newInstance(), "gz_gzyx_main_fl_show");
    }

    @Override
    public void setRealNameVisible(boolean visible, boolean finishLogin) {
        // The flags are used only when the fragment is first built. Later calls reuse that
        // instance with its original flags, for example tag 35 after menu type 4.
        if (null == payFragment) {
            payFragment = PayFragment.newInstance(visible, finishLogin);
        }
        replaceFragment(payFragment, "gz_gzyx_main_fl_show");
    }

    private void showShareFragment() {
        addFragment(ShareFragment.newInstance(), "gz_gzyx_main_fl_show");
    }

    @Override
    public void showBindPhone() {
        if (null == bindPhoneFragment) {
            bindPhoneFragment = BindPhoneFragment.newInstance();
        }
        addFragment(bindPhoneFragment, "gz_gzyx_main_fl_show");
    }

    @Override
    public void closeBindPage() {
        if (null != bindPhoneFragment) {
            removeFragment(bindPhoneFragment);
            // Clearing the field makes the next showBindPhone build a new fragment instead of
            // re-adding a removed one.
            bindPhoneFragment = null;
        }
    }

    private void showChangePassword() {
        if (null == changePasswordFragment) {
            changePasswordFragment = ChangePasswordFragment.newInstance();
        }
        addFragment(changePasswordFragment, "gz_gzyx_main_fl_show");
    }

    @Override
    public void showKefu() {
        if (null == kefuFragment) {
            kefuFragment = KefuFragment.newInstance();
        }

        addFragment(kefuFragment, "gz_gzyx_main_fl_show");
    }

    @Override
    public void openFeedback() {
        addFragment(FeedbackFragment.newInstance(), "gz_gzyx_main_fl_show");
    }

    @Override
    public void showNotice() {
        if (null == noticeFragment) {
            noticeFragment = NoticeFragment.newInstance();
        }

        addFragment(noticeFragment, "gz_gzyx_main_fl_show");
    }

    @Override
    public void hideNotice() {
        if (null != noticeFragment) {
            removeFragment(noticeFragment);
            noticeFragment = null;
        }
    }

    private void showDownloadCentre() {
        replaceFragment(DownloadFragment.newInstance(), "gz_gzyx_main_fl_show");
    }

    private void showRealNameFragment() {
        if (null == realNameFragment) {
            realNameFragment = RealNameFragment.newInstance();
        }
        replaceFragment(realNameFragment, "gz_gzyx_main_fl_show");
    }

    @Override
    public void openWeb(String title, String url) {
        // Always builds a new fragment and overwrites the field. closeWebWindow and
        // onActivityResult therefore act only on the most recent web page.
        webFragment = WebFragment.newInstance(title, url);
        addFragment(webFragment, "gz_gzyx_main_fl_show");
    }

    @Override
    public void showWindow(String title, String url) {
        addFragment(PlainWebFragment.newInstance(title, url), "gz_gzyx_main_fl_show");
    }

    @Override
    public void showLogPage(String errorMsg) {
        Fragment fragment = LogFragment.newInstance(errorMsg);
        // Attached to the window's own content view rather than the SDK container, and without an
        // isAdded check. It is still tracked so back and close handling can see it.
        getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitAllowingStateLoss();
        backStack.add(fragment);
    }

    @Override
    public void closeWebWindow() {
        if (null != webFragment) {
            removeFragment(webFragment);
            webFragment = null;
        }
    }

    private void showBindFragment(String updateInfo) {
        if (null == bindFragment) {
            bindFragment = BindFragment.newInstance(updateInfo);
        }

        replaceFragment(bindFragment, "gz_gzyx_main_fl_login");
    }

    private void showExit() {
        if (null == exitFragment) {
            exitFragment = ExitFragment.newInstance();
        }
        replaceFragment(exitFragment, "gz_gzyx_main_fl_login");
    }

    @Override
    public void showAccountLogin() {
        if (null == accountLoginFragment) {
            accountLoginFragment = AccountLoginFragment.newInstance();
        }
        replaceFragment(accountLoginFragment, "gz_gzyx_main_fl_login");
        SdkLogger.log("*********调用果子sdk登录界面************");
    }

    @Override
    public void showRegister() {
        if (null == registerFragment) {
            registerFragment = RegisterFragment.newInstance();
        }
        replaceFragment(registerFragment, "gz_gzyx_main_fl_login");
    }

    @Override
    public void showPhoneLogin() {
        if (null == phoneLoginFragment) {
            phoneLoginFragment = PhoneLoginFragment.newInstance();
        }
        replaceFragment(phoneLoginFragment, "gz_gzyx_main_fl_login");
    }

    @Override
    public void showLoading() {
        // Skips the overlay when the activity is no longer usable, as judged by ResourceUtils.
        if (ResourceUtils.isActivityInvalid(this)) {
            SdkLogger.warn("showLoadingView Activity == null");
            return;
        }
        if (!loadingShown) {
            loadingShown = true;
            // Built fresh for each show. The loading view gets this activity as its listener, and
            // match-parent params make it cover the whole decor view.
            loadingView = new LoadingView(this, this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            loadingView.setLayoutParams(params);

            FrameLayout contentLayout = getContentLayout();
            if (null != contentLayout) {
                contentLayout.addView(loadingView);
            }
        }
    }

    @Override
    public void dismissLoading() {
        hideLoading();
    }

    @Override
    public void hideLoading() {
        // Dismiss and removal are wrapped together. If either throws, the view reference stays
        // set, but the shown flag is still reset below.
        if (loadingView != null) {
            try {
                loadingView.dismiss();
                FrameLayout contentLayout = getContentLayout();
                if (null != contentLayout) {
                    contentLayout.removeView(loadingView);
                }
                loadingView = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        loadingShown = false;
    }

    private FrameLayout getContentLayout() {
        if (null == getWindow()) {
            return null;
        }
        // The decor view is used as the overlay parent. The content view is only a fallback for
        // when the decor view is null.
        FrameLayout frameLayout = (FrameLayout) getWindow().getDecorView();
        if (null == frameLayout) {
            frameLayout = findViewById(android.R.id.content);
        }

        return frameLayout;
    }

    @Override
    public void closeFragment(Fragment fragment) {
        removeFragment(fragment);
    }

    @Override
    public void onFragmentBack(Fragment fragment) {
        // A back from a root screen closes everything. From any other screen, all non-root screens
        // are stripped, which leaves the root visible, and the activity ends only if nothing
        // tracked remains.
        if (isRootFragment(fragment)) {
            finish();
        } else {
            clearFragments(false);
            if (backStack.size() <= 0) {
                finish();
            }
        }
    }

    @Override
    public void showToast(String msg) {
        //判断是否是安卓7.0版本，高于7.0版本兼容报错
        Toast toast = new Toast(getApplicationContext());
        // The message is parsed as HTML, so callers can pass markup such as the font tag used in
        // the login welcome text. The legacy flag on API 24+ matches the older single-argument
        // parse.
        View v = View.inflate(this, ResourceUtils.getLayoutId(this, "gz_view_toast"), null);
        TextView tv = v.findViewById(ResourceUtils.getViewId(this, "gz_toast_txt"));
        toast.setView(v);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tv.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));
        } else {
            tv.setText(Html.fromHtml(msg));
        }
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
        if (msg.equals("paylog")) {
            JSONObject json = new JSONObject();
            try {
                json.put("total_fee", 6);
                json.put("order_id", ResourceUtils.generateOrderId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            finishPayResult(0, json.toString());
        }
    }

    @Override
    public void setBadge(int count) {
        if (null != mainFragment) {
            mainFragment.setBadge(count);
        }
    }

    @Override
    public void onMenuItemClick(MenuItem item) {
        int menuType = item.getType();
        // Menu types: 0 account info, 1 customer service, 2 official account page, 3 signed web
        // link from the item's path, 4 pay fragment with both flags false, 5 share. Other types
        // are ignored.
        if (menuType == 0) {
            showAccountInfo();
        } else if (menuType == 1) {
            // With unread messages and a main page present, the badge is cleared and the chat URL
            // opens. If that URL is empty nothing opens, although the badge is already cleared.
            if (FloatMenuView.unreadKefu > 0 && null != mainFragment) {
                mainFragment.clearBadge(0);
                String kefuUrl = SdkPrefsStore.getInstance().getKefuChatUrl(getApplicationContext());
                if (!TextUtils.isEmpty(kefuUrl)) {
                    openWeb(getString(ResourceUtils.getStringId(this, "gz_fragment_kefu_rgkf")), kefuUrl);
                }
            } else {
                showKefu();
            }
        } else if (menuType == 2) {
            showOfficialAccount();
        } else if (menuType == 3) {
            openWeb(item.getTitle(), SdkApiClient.API.getSignedUrl(getApplicationContext(), item.getPath()));
        } else if (menuType == 4) {
            setRealNameVisible(false, false);
        } else if (menuType == 5) {
            showShareFragment();
        }
    }


    @Override
    public void showDownloadDialog(String content) {
        DiskCache.DISK.init(getApplicationContext());
        // The left button opens the download centre. The right button has no action.
        MessageDialog dg = new MessageDialog(BaseActivity.this, new DialogContent(getString(ResourceUtils.getStringId(this, "gz_dialog_msg_title_wxts")), content, "下载其他游戏", null), new MessageDialog.OnMessageDialogClickListener() {
            @Override
            public void onLeftClick(View view) {
                onDownloadCentre();
            }

            @Override
            public void onRightClick(View view) {
            }
        });
        dg.show();
    }

    @Override
    public void saveLogin(UserLogin userLogin) {
        // The device id is stamped onto the login record before it is persisted, so each stored
        // login carries the id of the device that saved it.
        userLogin.setDeviceId(DeviceInfo.getDeviceId(getApplicationContext()));
        SdkPrefsStore.getInstance().saveUserLogin(getApplicationContext(), userLogin);
    }

    @Override
    public void handleLoginSuccess(Users user) {
        showToast("用户<font color='#ff8338'>" + user.getUser_id() + "</font>，欢迎进入游戏！");
        SdkPrefsStore.getInstance().saveUser(getApplicationContext(), user);
        Intent intent = getIntent();
        // Reuses the launching intent as the result. Code 31 matches the auto-login show tag, and
        // the user object travels in ACTIVITY_SEND_DATA.
        intent.putExtra("ACTIVITY_SEND_DATA", user);
        setResult(31, intent);
        finish();
    }

    @Override
    public void switchAccount() {
        SdkLogger.log("调用的切换账号**********");

        // Stored login state is cleared before result 30 is returned, so the caller sees a
        // logged-out SDK.
        SdkPrefsStore.getInstance().logout(getApplicationContext());
        Intent intent = getIntent();
        intent.putExtra("ACTIVITY_SEND_DATA", 30);
        setResult(30, intent);
        finish();
    }

    /**
     * success   fail   都使用该接口  ，区分
     *
     * @param code
     * @param result
     */
    protected void finishPayResult(int code, String result) {
        // For code -1 the toast text comes from the result's "error" field. An unparsable result,
        // a missing field or a null field leaves msg null and shows no toast. Any other code shows
        // the success text.
        String msg = null;
        if (code == -1) {
            try {
                JSONObject json = new JSONObject(result);
                if (!json.isNull("error")) {
                    msg = json.getString("error");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            msg = "支付成功";
        }

        if (!TextUtils.isEmpty(msg)) {
            showToast(msg);
        }
        Intent intent = getIntent();
        // The caller gets the raw code and result unchanged under result code 32, whatever the
        // toast showed.
        intent.putExtra("ACTIVITY_SEND_CODE", code);
        intent.putExtra("ACTIVITY_SEND_DATA", result);
        setResult(32, intent);
        finish();
    }

    @Override
    public void finishWithCode(int errorCode) {
        Intent intent = getIntent();
        intent.putExtra("ACTIVITY_SEND_DATA", errorCode);
        // Result code 34 matches the exit show tag. The error code travels as an int in
        // ACTIVITY_SEND_DATA.
        setResult(34, intent);
        finish();
    }

    @Override
    public boolean openUrl(String url, boolean finishActivity) {
        boolean started = false;
        try {
            SdkLogger.log("打开了应用" + url);
            // Accepts intent-scheme URIs as well as plain ones. A URI that fails to parse is
            // logged, and the method returns false.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            ComponentName componentName = intent.resolveActivity(getPackageManager());
            // With no activity able to handle the intent, a toast asks the user to install the
            // client. The method returns false and the activity stays open.
            if (componentName == null) {
                showToast("请先安装对应客户端");
            } else {
                // The parsed URI's explicit component and selector are dropped, and the browsable
                // category is added. Launch then depends only on which installed activities accept
                // that data as a browsable intent.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                // Request code 666 is where a result, if any, would come back through
                // onActivityResult.
                startActivityIfNeeded(intent, 666);
                if (finishActivity) {
                    finish();
                }
                // Reports true once a handler resolved and the start was issued, including when
                // finishActivity closed this screen.
                started = true;
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return started;
    }

    @Override
    public void payAlipay(String signedUrl) {
    }

    @Override
    public void payWx(String signedUrl) {
    }

    @Override
    public void payYsdk(String signedUrl) {
    }

    @Override
    public void payOpen(String signedUrl) {
    }


    public void startPay(JSONObject json) {
        try {
            // total_fee is read in hundredths and truncated, for example 199 gives 1. The full
            // JSON, not payAmount, is what goes to the pay page.
            payAmount = json.getInt("total_fee") / 100;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject baseParams = SdkApiClient.API.getBaseParams(getApplicationContext());
        if (null != baseParams) {
            try {
                // The MD5 of the app signature is added as apk_sign, and gzyx_sign is dropped from
                // the base parameters before merging.
                baseParams.put("apk_sign", ResourceUtils.md5(AppSignature.getSignature(getApplicationContext())));//apk sign  value
                baseParams.remove("gzyx_sign");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject params = SdkApiClient.API.mergeJson(json, baseParams);
        // The merged parameters become the query string of the resolved pay path, and the page
        // opens in the web fragment. The result comes back later through finishPayResult.
        openWeb("支付", SdkApiClient.API.buildQueryFromJson(SdkApiClient.API.resolveUrl("/pay/SdkPay/newPay"), params));

    }


    public void autoLogin() {
        SdkLogger.log("*********调用果子sdk登录************");
        UserLogin userLogin = SdkPrefsStore.getInstance().getDefaultUserLogin(getApplicationContext());
        // Tries stored credentials in order: a saved third-party login with an openid, then one
        // that also needs an access token, then username plus password. The first match wins.
        if (userLogin != null && !TextUtils.isEmpty(userLogin.getSource()) && "QQ".equals(userLogin.getSource()) && !ResourceUtils.isEmpty(userLogin.getOpenid())) {
            userLogin.setAutoLogin(true);
            handleLogin(userLogin);
        } else if (userLogin != null && !TextUtils.isEmpty(userLogin.getSource()) && "WX".equals(userLogin.getSource())
                && !ResourceUtils.isEmpty(userLogin.getOpenid()) && !ResourceUtils.isEmpty(userLogin.getAccessToken())) {
            userLogin.setAutoLogin(true);
            handleLogin(userLogin);
        } else if (userLogin != null && !ResourceUtils.isEmpty(userLogin.getUserName()) && !ResourceUtils.isEmpty(userLogin.getPassword())) {
            // The password path alone sets the is-login marker and goes through accountLogin. The
            // third-party paths use authLogin through handleLogin.
            userLogin.setIsLogin("1");
            userLogin.setAutoLogin(true);
            SdkApiClient.API.accountLogin(getApplicationContext(), userLogin, new LoginCallback(BaseActivity.this, userLogin));
        } else {
            // With no usable saved credential, a device that has never stored a login gets
            // registration, and one with saved logins gets the account login screen.
            if (SdkPrefsStore.getInstance().getAllUserLogins(getApplicationContext()).size() <= 0) {
                showRegister();
            } else {
                showAccountLogin();
            }
        }
    }

    @Override
    public void resetLogin() {
        hideLoading();
        // Same register-or-login choice as the end of autoLogin, taken after the loading overlay
        // is removed.
        if (SdkPrefsStore.getInstance().getAllUserLogins(getApplicationContext()).size() <= 0) {
            showRegister();
        } else {
            showAccountLogin();
        }
    }

    @Override
    public void showLoginError(String message) {
        showToast(message);
        resetLogin();
        // After a failed login, any open web page, such as a third-party login page, is closed so
        // the login screen chosen above is visible.
        closeWebWindow();
    }

    protected void handleLogin(UserLogin userLogin) {
        // Third-party and stored logins share this path. LoginCallback reports back through this
        // activity's callback methods.
        SdkApiClient.API.authLogin(getApplicationContext(), userLogin, new LoginCallback(BaseActivity.this, userLogin));
    }

    @Override
    public void onQqLogin(UserLogin userLogin) {
        if (null != userLogin) {
            handleLogin(userLogin);
        }
    }

    //进入qq登录界面
    public void showQqLoginPage() {
        // Removes any loading overlay before the login page opens.
        hideLoading();
        openWeb("", SdkApiClient.API.getQqLoginUrl(getApplicationContext()));
    }

    @Override
    public void onWxLogin(UserLogin userLogin) {
        if (null != userLogin) {
            handleLogin(userLogin);
        }
    }

    //进入微信登录页面
    public void showWeChatScanPage() {
        hideLoading();
        openWeb("请用微信扫描二维码登录", SdkApiClient.API.getWxLoginUrl(getApplicationContext()));
    }

    @Override
    public void onDownloadCentre() {
        showDownloadCentre();
    }

    @Override
    public void onRealName() {
        showRealNameFragment();
    }

    @Override
    public void showMenuItem(int type) {
        // Type 0 shows the menu, 1 change password, 2 bind phone. Other values do nothing.
        if (type == 0) {
            addFragment(MenuFragment.newInstance(), "gz_gzyx_main_fl_show");
        } else if (type == 1) {
            showChangePassword();
        } else if (type == 2) {
            showBindPhone();
        }
    }

    @Override
    public void shareContent(final int type) {
        SdkApiClient.API.shareContent(getApplicationContext(), new ApiListener() {
            @Override
            public void onSuccess(int requestStatus, String result) {
                // The share data is read from stored preferences after the request succeeds, not
                // from the result string. If nothing is stored, a failure toast is shown.
                PayOrder shareContent = SdkPrefsStore.getInstance().getShareContent(getApplicationContext());
                if (null != shareContent) {
                    if (type == 0) {
                        shareToWeChat(shareContent);
                    } else if (type == 1) {
                        shareToQQ(shareContent);
                    } else if (type == 2) {
                        // Type 2 copies only the download URL as plain text. The title is not
                        // copied.
                        ClipboardManager cmb = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setPrimaryClip(ClipData.newPlainText("text", shareContent.getUrl()));

                        showToast("已将游戏下载地址复制到剪切板");
                    } else {
                        shareGeneric(shareContent);
                    }
                } else {
                    showToast("获取分享数据失败");
                }
            }

            @Override
            public void onFailure(int requestStatus, String message) {
                showToast(message);
            }
        });
    }

    protected void shareToQQ(PayOrder payOrder) {
        try {
            // Targets one hard-coded package and activity inside a chooser. Any exception, such as
            // a missing app, becomes the install-client toast.
            ComponentName cn = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
            Intent msgIntent = new Intent();
            msgIntent.setComponent(cn);

            // 设置分享Action
            msgIntent.setAction(Intent.ACTION_SEND);

            // 设置分享内容
            msgIntent.putExtra(Intent.EXTRA_TEXT, payOrder.getTitle() + "下载地址：" + payOrder.getUrl());
            // 设置分享格式
            msgIntent.setType("text/plain");

            // 打开发送页面
            startActivity(Intent.createChooser(msgIntent, "分享到"));
        } catch (Exception e) {
            showToast("请先安装对应客户端");
        }
    }

    protected void shareToWeChat(PayOrder payOrder) {
        try {
            // Same message format and fallback as shareToQQ, aimed at a different hard-coded
            // package and activity.
            ComponentName cn = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
            Intent msgIntent = new Intent();
            msgIntent.setComponent(cn);

            // 设置分享Action
            msgIntent.setAction(Intent.ACTION_SEND);

            // 设置分享内容
            msgIntent.putExtra(Intent.EXTRA_TEXT, payOrder.getTitle() + "下载地址：" + payOrder.getUrl());
            // 设置分享格式
            msgIntent.setType("text/plain");

            // 打开发送页面
            startActivity(Intent.createChooser(msgIntent, "分享到"));
        } catch (Exception e) {
            showToast("请先安装对应客户端");
        }
    }

    private void shareGeneric(PayOrder payOrder) {
        // Any type other than 0, 1 or 2 lands here. It sends no component, so the chooser lists
        // every plain-text handler, and there is no catch around startActivity.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, payOrder.getTitle() + "下载地址：" + payOrder.getUrl());
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, "分享到"));

    }

}
