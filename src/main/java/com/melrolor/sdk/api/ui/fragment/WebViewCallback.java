package com.melrolor.sdk.api.ui.fragment;

import com.melrolor.sdk.api.bean.UserLogin;

/**
 * Implemented by WebFragment. JsBridge calls these on the main thread and, except for showWindow's
 * url, never passes a null string argument.
 */
public interface WebViewCallback {

	// 设置实名认证视图的是否显示
	void setRealNameVisible(boolean visible, boolean finishLogin);

	// 显示绑定手机界面
	void showBindPhone();

	// 显示加载框
	void showLoading();

	// 设置标题
	void setTitle(String title);

	//接受扩展json信息
	void sdkExpansion(String json);

	// 隐藏加载框
	void hideLoading();

	// 显示webView
	void showWindow(String title, String url);

	// 关闭webView
	void closeWindow();

	// 切换账号
	void switchAccount();

	// 支付宝支付
	void payAlipay(String json);

	// 微信支付
	void payWx(String json);

	// 腾讯支付
	void payYsdk(String json);

	void payOpen(String json);

	// 显示登录授权错误信息
	void showLoginError(String message);

	// 保存支付订单号
	void payOrderId(String order_id);

	// 显示消息数量通知
	void setBadge(int count);

	// QQ登录调用
	void onQqLogin(UserLogin user);

	// 微信登录调用
	void onWxLogin(UserLogin user);

	// 打开外链
	boolean openUrl(String url, boolean finishActivity);
}
