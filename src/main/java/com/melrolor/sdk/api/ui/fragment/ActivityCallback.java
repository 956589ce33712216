package com.melrolor.sdk.api.ui.fragment;

import android.app.Fragment;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.ui.adapter.MenuItem;

/**
 * What the SDK screens (fragments, LoginCallback) ask of the activity that hosts them; BaseActivity implements it.
 */
public interface ActivityCallback {

    /** 重新请求账号信息并刷新个人中心 */
    void refreshMainFragment();

    /** 显示实名认证界面；finishLogin 为 true 时认证完成后结束界面 */
    void setRealNameVisible(boolean visible, boolean finishLogin);

    /** 显示绑定手机界面 */
    void showBindPhone();

    /** 关闭绑定手机界面 */
    void closeBindPage();

    /** 显示客服界面 */
    void showKefu();

    /** 显示意见反馈界面 */
    void openFeedback();

    /** 显示消息界面 */
    void showNotice();

    /** 关闭消息界面 */
    void hideNotice();

    /** 打开带标题的网页 */
    void openWeb(String title, String url);

    /** 打开普通网页窗口 */
    void showWindow(String title, String url);

    /** 关闭 openWeb 打开的网页 */
    void closeWebWindow();

    /** 显示调试日志界面 */
    void showLogPage(String errorMsg);

    /** 显示账号登录界面 */
    void showAccountLogin();

    /** 显示注册界面 */
    void showRegister();

    /** 显示手机号登录界面 */
    void showPhoneLogin();

    /** 登录失败：结束加载并重新显示登录界面 */
    void resetLogin();

    /** 提示登录授权错误并重新显示登录界面 */
    void showLoginError(String message);

    /** 显示加载框 */
    void showLoading();

    /** 隐藏加载框 */
    void hideLoading();

    /** 关闭指定界面 */
    void closeFragment(Fragment fragment);

    /** 界面的返回键 */
    void onFragmentBack(Fragment fragment);

    /** 显示提示（支持 html） */
    void showToast(String msg);

    /** 设置个人中心的消息角标 */
    void setBadge(int count);

    /** 个人中心菜单点击 */
    void onMenuItemClick(MenuItem item);

    /** 显示带“下载其他游戏”按钮的提示框 */
    void showDownloadDialog(String content);

    /** 保存登录信息 */
    void saveLogin(UserLogin userLogin);

    /** 登录成功，把用户交给游戏 */
    void handleLoginSuccess(Users user);

    /** 切换账号（退出登录） */
    void switchAccount();

    /** 以退出码结束界面（0 退出游戏，-1 继续游戏） */
    void finishWithCode(int code);

    /** 用对应的应用打开链接，成功返回 true */
    boolean openUrl(String url, boolean finishActivity);

    /** 支付宝支付 */
    void payAlipay(String json);

    /** 微信支付 */
    void payWx(String json);

    /** 腾讯支付 */
    void payYsdk(String json);

    /** 跳转应用支付 */
    void payOpen(String json);

    /** QQ 登录；null 表示由 SDK 发起授权 */
    void onQqLogin(UserLogin userLogin);

    /** 微信登录；null 表示由 SDK 发起授权 */
    void onWxLogin(UserLogin userLogin);

    /** 显示游戏下载中心 */
    void onDownloadCentre();

    /** 显示实名认证 */
    void onRealName();

    /** 显示账号菜单项（0 菜单，1 修改密码，2 绑定手机） */
    void showMenuItem(int type);

    /** 分享（0 微信，1 QQ，2 复制链接，其它系统分享） */
    void shareContent(int type);
}
