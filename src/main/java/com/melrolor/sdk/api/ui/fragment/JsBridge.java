/*
 * Exposes methods that page JavaScript can call on a WebView and turns each call into a Message
 * with a numeric code and an optional payload, posted to one handler bound to the main looper.
 * JavascriptInterface methods run on a WebView background thread, so the handler moves every call
 * onto the UI thread before the WebViewCallback sees it. The handler's switch maps each code back
 * to one callback method. It converts only two payload kinds: QQ and WeChat login JSON becomes a
 * UserLogin, and the real-name flag string becomes a boolean. Four entry points share code 18 and
 * all end in the callback's payYsdk.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.util.SdkLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public method keeps its payload as it arrived, except the two-argument payYsdk, which wraps
 * its arguments in JSON first.
 */
public class JsBridge {

    /**
     * Shared by every bridge method and created once in the constructor, so all calls from the
     * page are delivered in the order they were sent.
     */
    private JsMessageHandler handler;

    /**
     * @param listener 接口回调
     */
    public JsBridge(WebViewCallback listener) {
        // A null listener is accepted, but the handler then drops every message.
        handler = new JsMessageHandler(listener);
    }

    @JavascriptInterface
    public void sdkExpansion(String json) {
        SdkLogger.log("调用了sdkExpansion==" + json);
        Message msg = handler.obtainMessage();
        msg.obj = json;
        // Code 29 reaches sdkExpansion, where WebFragment reads an "action" field from the JSON.
        msg.what = 29;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void showRealNameView(String json) {
        SdkLogger.log("调用了showRealNameView==");
        Message msg = handler.obtainMessage();
        msg.obj = json;
        // The payload is a flag string: "1" shows the real-name view, and any other value hides
        // it.
        msg.what = 23;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void showBindPhone() {
        SdkLogger.log("调用了showBindPhone==");
        Message msg = handler.obtainMessage();
        // No payload is needed; the handler checks only the code.
        msg.what = 24;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void showLoading() {
        SdkLogger.log("调用了showLoading==");
        Message msg = handler.obtainMessage();
        msg.what = 21;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void hideLoading() {
        SdkLogger.log("调用了hideLoading==");
        Message msg = handler.obtainMessage();
        msg.what = 22;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void setBadge(int number) {
        SdkLogger.log("调用了setBadge==" + number);
        Message msg = handler.obtainMessage();
        // The int is boxed to an Integer here, and case 19 unboxes it again.
        msg.obj = number;
        msg.what = 19;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void payNotifyRy(String order_id, String total_fee, String pay_type, String currency, String step) {
        // Packs the five arguments into a map keyed by the parameter names, which is carried as
        // the message payload.
        Map<String, String> payInfo = new HashMap<String, String>();
        payInfo.put("order_id", order_id);
        payInfo.put("total_fee", total_fee);
        payInfo.put("pay_type", pay_type);
        payInfo.put("currency", currency);
        payInfo.put("step", step);
        // Message.obtain() creates a message with no target, but handler.sendMessage sets the
        // target, so delivery is the same as with obtainMessage.
        final Message msg = Message.obtain();
        msg.what = 12;
        msg.obj = payInfo;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void showWindow(String url) {
        SdkLogger.log("调用了showWindow==" + url);
        Message msg = handler.obtainMessage();
        // Code 10 reaches showWindow with an empty title, so the page controls only the URL.
        msg.what = 10;
        msg.obj = url;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void closeWindow() {
        SdkLogger.log("调用了closeWindow==");
        Message msg = handler.obtainMessage();
        msg.what = 11;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void openUrl(String url) {
        SdkLogger.log("调用了openUrl==" + url);
        Message msg = handler.obtainMessage();
        msg.obj = url;
        // The callback is always told not to finish the activity.
        msg.what = 14;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void switchAccount() {
        SdkLogger.log("调用了switchAccount==");
        Message msg = handler.obtainMessage();
        msg.what = 13;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void payAlipay(String json) {
        SdkLogger.log("调用了支付宝支付==" + json);
        Message msg = handler.obtainMessage();
        msg.what = 16;
        msg.obj = json;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void payWx(String json) {
        SdkLogger.log("调用了微信支付==" + json);
        Message msg = handler.obtainMessage();
        msg.what = 17;
        msg.obj = json;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void payYsdk(String json) {
        SdkLogger.log("*****************payYsdk***json*******" + "调用了腾讯的支付" + json);
        // Code 18 is shared with pay and with the two-argument payYsdk, so the callback cannot
        // tell which entry point was used.
        Message msg = Message.obtain();
        msg.what = 18;
        msg.obj = json;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void payOpen(String json) {
        SdkLogger.log("*****************payOpen***json*******" + json);
        Message msg = Message.obtain();
        msg.what = 28;
        msg.obj = json;
        handler.sendMessage(msg);
    }

    /**
     * Builds {"zoneId":…,"saveValue":…} and sends its text under code 18, so the callback receives
     * the same String form as the one-argument payYsdk.
     */
    @JavascriptInterface
    public void payYsdk(String zoneId, String saveValue) {

        try {
            Message msg = Message.obtain();
            msg.what = 18;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("zoneId", zoneId);
            jsonObject.put("saveValue", saveValue);
            String json = jsonObject.toString();
            msg.obj = json;
            handler.sendMessage(msg);
            SdkLogger.log("*****************payYsdk**********" + "调用了腾讯的支付" + json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void pay(String json) {
        Message msg = Message.obtain();
        // Generic pay goes through the same code, and so ends in payYsdk on the callback.
        msg.what = 18;
        msg.obj = json;
        handler.sendMessage(msg);
        SdkLogger.log("*****************pay**********" + "调用了支付" + json);
    }

    /**
     *
     * @param order_id  订单号
     */
    @JavascriptInterface
    public void payOrderId(String order_id) {
        Message msg = Message.obtain();
        // In WebFragment this code stores the order id and marks an order check as pending.
        msg.what = 20;
        msg.obj = order_id;
        handler.sendMessage(msg);
        SdkLogger.log("*****************" + "调用了payOrderId" + "**********" + order_id);
    }

    /**
     * QQ登录结果回调
     */
    @JavascriptInterface
    public void loginQQ(String json) {
        Message msg = Message.obtain();
        // Only the raw JSON string is passed here; parsing happens on the main thread in case 25.
        msg.what = 25;
        msg.obj = json;
        handler.sendMessage(msg);
        SdkLogger.log("*****************" + "调用了loginQQ" + "**********" + json);
    }

    @JavascriptInterface
    public void loginWX(String json) {
        Message msg = Message.obtain();
        msg.what = 26;
        msg.obj = json;
        handler.sendMessage(msg);
        SdkLogger.log("*****************" + "调用了loginWX" + "**********" + json);
    }

    @JavascriptInterface
    public void setTitle(String title) {
        Message msg = Message.obtain();
        msg.what = 27;
        msg.obj = title;
        handler.sendMessage(msg);
        SdkLogger.log("*****************" + "调用了setTitle" + "**********" + 27);
    }

    /**
     * Static, so it holds no reference to the bridge and only keeps the listener.
     */
    private static class JsMessageHandler extends Handler {

        private WebViewCallback listener;

        JsMessageHandler(WebViewCallback listener) {
            // Bound to the main looper, so handleMessage runs on the UI thread whichever thread
            // sent the message.
            super(Looper.getMainLooper());
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // With no listener, messages are consumed and discarded.
            if (listener == null) {
                return;
            }
            switch (msg.what) {
                case 10:
                    listener.showWindow("", (String) msg.obj);
                    break;
                case 11:
                    listener.closeWindow();
                    break;
                case 13:
                    listener.switchAccount();
                    break;

                case 14:// 外链打开URL
                    // A null payload is skipped for every code that carries one, so a null URL or
                    // JSON from the page makes no callback.
                    if (msg.obj != null) {
                        listener.openUrl((String) msg.obj, false);
                    }
                    break;
                case 16: // 支付宝支付
                    if (msg.obj != null) {
                        listener.payAlipay((String) msg.obj);
                    }
                    break;
                case 17: // 微信支付
                    if (msg.obj != null) {
                        listener.payWx((String) msg.obj);
                    }
                    break;
                case 18: // 腾讯
                    if (msg.obj != null) {
                        listener.payYsdk((String) msg.obj);
                    }
                    break;
                case 19:
                    // A payload that is not an Integer would throw a ClassCastException from the
                    // cast; it is caught and only logged.
                    try {
                        if (msg.obj != null) {
                            listener.setBadge(((Integer) msg.obj).intValue());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 20: // 保存支付订单号
                    if (msg.obj != null) {
                        listener.payOrderId((String) msg.obj);
                    }
                    break;
                case 21: // 显示加载中
                    listener.showLoading();
                    break;
                case 22: // 隐藏加载中
                    listener.hideLoading();
                    break;
                case 23: // 显示/隐藏实名框
                    if (msg.obj != null) {
                        // For example, "1" gives setRealNameVisible(true, false), while "0" or ""
                        // gives (false, false); finishLogin is always false from the page.
                        String hasRealName = (String) msg.obj;
                        if (!TextUtils.isEmpty(hasRealName)) {
                            if (hasRealName.equals("1")) {
                                listener.setRealNameVisible(true, false);
                            } else {
                                listener.setRealNameVisible(false, false);
                            }
                        } else {
                            listener.setRealNameVisible(false, false);
                        }
                    }
                    break;
                case 24: // 绑定手机号
                    listener.showBindPhone();
                    break;

                case 25: // qq登录回调
                    if (msg.obj != null) {
                        try {
                            // getString throws if openid or unionid is missing, which sends
                            // showLoginError. Optional fields are skipped when they are absent or
                            // JSON null, because isNull is true in both cases.
                            JSONObject jsonObject = new JSONObject((String) msg.obj);
                            UserLogin user = new UserLogin();
                            user.setOpenid(jsonObject.getString("openid"));
                            user.setUnionid(jsonObject.getString("unionid"));
                            if (!jsonObject.isNull("nickname"))
                                user.setNickname(jsonObject.getString("nickname"));
                            if (!jsonObject.isNull("headimgurl"))
                                user.setHeadimgurl(jsonObject.getString("headimgurl"));
                            if (!jsonObject.isNull("city"))
                                user.setCity(jsonObject.getString("city"));
                            if (!jsonObject.isNull("province"))
                                user.setProvince(jsonObject.getString("province"));
                            if (!jsonObject.isNull("sex"))
                                user.setSex(jsonObject.getString("sex"));
                            // The source tag tells the login consumer which provider produced this
                            // user.
                            user.setSource("QQ");
                            listener.onQqLogin(user);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.showLoginError("登录异常，请重试或联系客服");
                        }
                    }
                    break;
                case 26: // wx登录回调
                    if (msg.obj != null) {
                        try {
                            JSONObject jsonObject = new JSONObject((String) msg.obj);
                            UserLogin user = new UserLogin();
                            user.setOpenid(jsonObject.getString("openid"));
                            user.setUnionid(jsonObject.getString("unionid"));
                            if (!jsonObject.isNull("nickname"))
                                user.setNickname(jsonObject.getString("nickname"));
                            if (!jsonObject.isNull("headimgurl"))
                                user.setHeadimgurl(jsonObject.getString("headimgurl"));
                            if (!jsonObject.isNull("city"))
                                user.setCity(jsonObject.getString("city"));
                            if (!jsonObject.isNull("province"))
                                user.setProvince(jsonObject.getString("province"));
                            if (!jsonObject.isNull("sex"))
                                user.setSex(jsonObject.getString("sex"));
                            // Only the WeChat path copies access_token; the QQ path never sets it.
                            if (!jsonObject.isNull("access_token")) user.setAccessToken(jsonObject.getString("access_token"));
                            user.setSource("WX");
                            listener.onWxLogin(user);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.showLoginError("登录异常，请重试或联系客服");
                        }
                    }
                    break;
                case 27:
                    if (msg.obj != null) {
                        listener.setTitle((String) msg.obj);
                    }
                    break;
                case 28:
                    if (msg.obj != null) {
                        listener.payOpen((String) msg.obj);
                    }
                    break;
                case 29: // 扩展信息
                    if (msg.obj != null) {
                        listener.sdkExpansion((String) msg.obj);
                    }
                    break;
                default:
                    // Codes without a case, such as 12, end here and go to the base Handler, whose
                    // handleMessage does nothing.
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
