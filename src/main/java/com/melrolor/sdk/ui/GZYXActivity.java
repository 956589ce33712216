/*
 * Adds QQ and WeChat login, WeChat and Alipay payment, and native sharing on top of BaseActivity.
 * A login request with no user first refreshes init data, then reads that platform's app-id flag
 * from SdkPrefsStore. A flag of -1 means unsupported and -2 forces a page-based login; any other
 * value lets the signature and install checks choose between the native SDK and a page. Native
 * login responses become a UserLogin, which authLogin verifies through LoginCallback. Every
 * reported payment outcome calls finishPayResult with a status (2 for Alipay success, 1 for WeChat
 * success, -1 for failure) and a JSON string holding total_fee plus order_id or error.
 */
package com.melrolor.sdk.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.melrolor.sdk.api.bean.PayOrder;
import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.ApiListener;
import com.melrolor.sdk.api.network.SdkApiClient;
import com.melrolor.sdk.api.network.SdkPrefsStore;
import com.melrolor.sdk.api.ui.activity.BaseActivity;
import com.melrolor.sdk.api.ui.fragment.LoginCallback;
import com.melrolor.sdk.api.util.AppSignature;
import com.melrolor.sdk.api.util.SdkLogger;
import com.melrolor.sdk.social.SdkListener;
import com.melrolor.sdk.social.SocialManager;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GZYXActivity extends BaseActivity {
    
    /**
     * Set just before a native QQ or WeChat login is handed off and cleared by that listener's
     * onResult; if it is still set when the activity resumes, the login UI is reset.
     */
    private boolean loginPending;
    
    //支付宝异步回调
    private Handler payHandler = new Handler() {
        // The handler is bound to the looper of the thread that built the activity, so the map
        // posted by PayResultRunnable under message code 66 is handled there rather than on the
        // payment thread.
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == 66) {
                // This default text covers a null result map and any status not matched below.
                String text = "支付出错，请重新支付"; // 其它返回码视为支付失败
                if (message.obj != null) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> result = (Map<String, String>) message.obj;
                    String resultInfo = result.get("result");//返回的下单结果
                    String resultStatus = result.get("resultStatus");//返回码
                    // 9000 is the only success path. It reports status 2 and returns early so the
                    // failure report below is skipped. For example, a result of
                    // {"alipay_trade_app_pay_response":{"out_trade_no":"A1"}} yields order_id A1.
                    // If that JSON cannot be parsed, success is still reported, with total_fee
                    // only.
                    if (TextUtils.equals(resultStatus, "9000")) {//支付成功
                        JSONObject object = new JSONObject();
                        try {
                            object.put("total_fee", payAmount);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject data = new JSONObject(resultInfo);
                            JSONObject obj = data.getJSONObject("alipay_trade_app_pay_response");
                            object.put("order_id", obj.getString("out_trade_no"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            SdkLogger.log("支付成功，但支付宝返回结果解析异常");
                        }
                        finishPayResult(2, object.toString());
                        return;
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        text = "正在处理中，支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态";
                    } else if (TextUtils.equals(resultStatus, "4000")) {
                        text = "订单支付失败";
                    } else if (TextUtils.equals(resultStatus, "5000")) {
                        text = "重复请求";
                    } else if (TextUtils.equals(resultStatus, "6001")) {
                        text = "已取消支付";
                    } else if (TextUtils.equals(resultStatus, "6002")) {
                        text = "网络连接出错";
                    } else if (TextUtils.equals(resultStatus, "6004")) {
                        text = "支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态";
                    }
                }
                // Every other outcome, including 8000 and 6004 whose texts say the payment may
                // have gone through, is reported as -1 with the chosen text under error.
                SdkLogger.log("支付宝错误信息："+text);
                JSONObject object = new JSONObject();
                try {
                    object.put("total_fee", payAmount);
                    if (!TextUtils.isEmpty(text)) {
                        object.put("error", text);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                finishPayResult(-1, object.toString());
            }
        }
    };
    
    //QQ登录回调
    private SdkListener qqLoginCallback = new SdkListener() {
        
        @Override
        public void onResult() {
            // This only clears the pending flag; the failure paths below reset the UI.
            loginPending = false;
        }
        
        @Override
        public void onSuccess(String resp) {
            // All five fields are required; a missing one throws JSONException, which is reported
            // as a failed QQ login click and resets the login.
            try {
                JSONObject json = new JSONObject(resp);
                String openid = json.getString("openid");
                String access_token = json.getString("access_token");
                String nickname = json.getString("nickname");
                String sex = json.getString("gender");
                String logo = json.getString("figureurl_qq_2");
                UserLogin user = new UserLogin();
                user.setOpenid(openid);
                user.setAccessToken(access_token);
                user.setNickname(nickname);
                // The gender text becomes a code: 男 gives 1, 女 gives 2, anything else gives 0.
                user.setSex("男".equals(sex) ? "1" : ("女".equals(sex) ? "2" : "0"));
                user.setHeadimgurl(logo);
                user.setSource("QQ");
                // The server login, reported through LoginCallback, finishes the flow from here.
                SdkApiClient.API.authLogin(getApplicationContext(), user, new LoginCallback(GZYXActivity.this, user));
            } catch (JSONException e) {
                e.printStackTrace();
                SdkApiClient.API.reportClick(getApplicationContext(), "login_btn_qq", "-1");
                resetLogin();
            }
        }
        
        @Override
        public void onFailure(String error) {
            if (!TextUtils.isEmpty(error)) {
                showToast(error);
            }
            SdkApiClient.API.reportClick(getApplicationContext(), "login_btn_qq", "-1");
            resetLogin();
        }
    };
    
    //微信登陆回调
    private SdkListener wxLoginCallback = new SdkListener() {
        @Override
        public void onResult() {
            loginPending = false;
        }
        
        @Override
        public void onSuccess(String resp) {
            // A null response is ignored: no server login, no click report and no reset.
            if (resp != null) {
                try {
                    JSONObject json = new JSONObject(resp);
                    UserLogin user = new UserLogin();
                    user.setOpenid(json.getString("openid"));
                    user.setUnionid(json.getString("unionid"));
                    user.setNickname(json.getString("nickname"));
                    // Unlike the QQ path, sex is passed on exactly as WeChat sends it, without
                    // mapping.
                    user.setSex(json.getString("sex"));
                    user.setCountry(json.getString("country"));
                    user.setProvince(json.getString("province"));
                    user.setHeadimgurl(json.getString("headimgurl"));
                    user.setAccessToken(json.getString("access_token"));
                    user.setSource("WX");
                    SdkApiClient.API.authLogin(getApplicationContext(), user, new LoginCallback(GZYXActivity.this, user));
                } catch (JSONException e) {
                    e.printStackTrace();
                    SdkApiClient.API.reportClick(getApplicationContext(), "login_btn_wx", "-1");
                    resetLogin();
                }
            }
        }
        
        @Override
        public void onFailure(String error) {
            SdkApiClient.API.reportClick(getApplicationContext(), "login_btn_wx", "-1");
            resetLogin();
        }
    };
    
    @Override
    protected void shareToQQ(PayOrder shareContent) {
        // The native share runs only when the app signature verifies and the QQ flag is not -1, so
        // a -2 flag still uses it; otherwise BaseActivity's share handles it.
        if (AppSignature.verifySignature(getApplicationContext())
                && SdkPrefsStore.getInstance().getQqAppIdFlag(getApplicationContext()) != -1) {
            SocialManager.getInstance().shareToQq(this, shareContent.getTitle(), shareContent.getContent(), shareContent.getImageUrl(), shareContent.getUrl(), null);
        } else {
            super.shareToQQ(shareContent);
        }
    }
    
    @Override
    protected void shareToWeChat(PayOrder shareContent) {
        // The same rule is applied with the WeChat flag, sharing as a webpage with no image.
        if (AppSignature.verifySignature(getApplicationContext())
                && SdkPrefsStore.getInstance().getWxAppIdFlag(getApplicationContext()) != -1) {
            SocialManager.getInstance().shareWebpage(getApplicationContext(), shareContent.getUrl(), shareContent.getTitle(), shareContent.getContent(), null, null);
        } else {
            super.shareToWeChat(shareContent);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SocialManager sees the result before BaseActivity does, so the social SDKs receive their
        // login or share responses first.
        SocialManager.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (loginPending) {
            resetLogin();
        }
    }
    
    @Override
    protected void initialize() {
        super.initialize();
        // The social SDKs are notified only after BaseActivity's own initialization.
        SocialManager.getInstance().onAppLaunch();
    }
    
    @Override
    public void onQqLogin(UserLogin user) {
        // A null user starts the platform choice below; a non-null user is handed straight to
        // BaseActivity.
        if (user == null) {
            showLoading();
            SdkApiClient.API.fetchDynamicInitData(getApplicationContext(), false, new ApiListener() {
                @Override
                public void onSuccess(int keyCode, String data) {
                    // The flags are read only after the init-data request succeeds, and the read
                    // is repeated for each check.
                    if (SdkPrefsStore.getInstance().getQqAppIdFlag(getApplicationContext()) == -1) {
                        resetLogin();
                        showToast("暂不支持此功能");
                    } else if (SdkPrefsStore.getInstance().getQqAppIdFlag(getApplicationContext()) == -2) {
                        showQqLoginPage();
                    } else if (!AppSignature.verifySignature(getApplicationContext()) && SocialManager.getInstance().isQqInstalled(getApplicationContext())) {
                        SdkLogger.log("签名不一致---");
                        showQqLoginPage();
                    } else {
                        // Setting the flag before the hand-off lets onResume reset the UI if the
                        // user comes back without the listener's onResult having run.
                        loginPending = true;
                        SocialManager.getInstance().loginQq(GZYXActivity.this, qqLoginCallback);
                    }
                }

                @Override
                public void onFailure(int keyCode, String data) {
                    resetLogin();
                    showToast("数据异常，请重试");
                }
            });
        } else {
            super.onQqLogin(user);
        }
    }
    
    @Override
    public void onWxLogin(UserLogin user) {
        if (user == null) {
            showLoading();
            SdkApiClient.API.fetchDynamicInitData(getApplicationContext(), false, new ApiListener() {
                @Override
                public void onSuccess(int keyCode, String data) {
                    if (SdkPrefsStore.getInstance().getWxAppIdFlag(getApplicationContext()) == -1) {
                        showToast("暂不支持此功能");
                        resetLogin();
                    } else if (SdkPrefsStore.getInstance().getWxAppIdFlag(getApplicationContext()) == -2) {
                        showWeChatScanPage();
                    } else if (AppSignature.verifySignature(getApplicationContext()) && SocialManager.getInstance().isWxInstalled(getApplicationContext())) {
                        loginPending = true;
                        SocialManager.getInstance().loginWx(getApplicationContext(), wxLoginCallback);
                    } else {
                        showWxQrcodePage();
                    }
                }
                
                @Override
                public void onFailure(int keyCode, String data) {
                    // A failed init request resets the login and opens the scan page only when
                    // WeChat is not installed.
                    resetLogin();
                    if (!SocialManager.getInstance().isWxInstalled(getApplicationContext())) {
                        showWeChatScanPage();
                    }
                }
            });
        } else {
            super.onWxLogin(user);
        }
    }
    
    private void showWxQrcodePage() {
        addFragment(WxQrcodeFragment.newInstance(), "gz_gzyx_main_fl_show");
    }


    @Override
    public void handleLoginSuccess(Users user) {
        super.handleLoginSuccess(user);
    }

    @Override
    public void payWx(final String jsonParams) {
        try {
            // Null params only show a toast; unlike the other failures here, finishPayResult is
            // not called.
            if (jsonParams == null) {
                showToast("微信支付参数null错误");
            } else {
                final JSONObject json = new JSONObject(jsonParams);
                SocialManager.getInstance().payWx(getApplicationContext(), json, new SdkListener() {
                    @Override
                    public void onSuccess(String resp) {
                        JSONObject object = new JSONObject();
                        try {
                            object.put("total_fee", payAmount);
                            // order_id comes from the request params, since resp is not read.
                            if (!json.isNull("order_id")) {
                                String orderId = json.getString("order_id");
                                object.put("order_id", orderId);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        finishPayResult(1, object.toString());
                    }

                    @Override
                    public void onFailure(String error) {
                        JSONObject object = new JSONObject();
                        try {
                            object.put("total_fee", payAmount);
                            if (!TextUtils.isEmpty(error)) {
                                object.put("error", error);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        finishPayResult(-1, object.toString());
                    }

                    @Override
                    public void onResult() {

                    }
                });
            }
        } catch (JSONException e) {
            // Unparseable params report -1 with the raw params appended to the error text; params
            // abc, for example, give 支付参数错误abc.
            e.printStackTrace();
            JSONObject object = new JSONObject();
            try {
                object.put("total_fee", payAmount);
                object.put("error", "支付参数错误" + jsonParams);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            finishPayResult(-1, object.toString());
        }
    }

    // 持有Activity弱引用，在子线程发起支付宝支付
    private static class PayResultRunnable implements Runnable {
        /**
         * Held weakly so the payment thread does not keep a destroyed activity reachable before it
         * starts paying.
         */
        private WeakReference<GZYXActivity> activityRef;
        private String payOrderInfo;
        PayResultRunnable(GZYXActivity activity, String orderInfo) {
            this.activityRef = new WeakReference<>(activity);
            payOrderInfo = orderInfo;
        }
        @Override
        public void run() {
            // If the activity is already gone when the thread runs, no payment is started and
            // nothing is reported.
            if (activityRef != null && activityRef.get() != null) {
                GZYXActivity activity = activityRef.get();
                PayTask alipay = new PayTask(activity);
                // payV2 blocks until the payment flow returns, which is why it runs on its own
                // thread; its result map goes back to payHandler.
                Map<String, String> result = alipay.payV2(payOrderInfo, true);
                if (activity.payHandler != null) {
                    Message msg = activity.payHandler.obtainMessage();
                    msg.what = 66;
                    msg.obj = result;
                    activity.payHandler.sendMessage(msg);
                }
            }
        }
    }

    @Override
    public void payAlipay(String orderInfo) {
        // Each call starts its own thread, and the result arrives later through payHandler.
        Runnable payRunnable = new PayResultRunnable(GZYXActivity.this, orderInfo);
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @Override
    protected void onDestroy() {
        // Pay results already queued are dropped so they are not handled while the activity is
        // torn down.
        payHandler.removeCallbacksAndMessages(null);
        if (qqLoginCallback != null) {
            qqLoginCallback = null;
        }
        if (wxLoginCallback != null) {
            wxLoginCallback = null;
        }
        super.onDestroy();
    }

    public void parseJson(String s) {
        try {
            new JSONObject(s);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
