/*
 * Implements the public SDK API on top of GameUiController: most calls go straight to the
 * superclass, and lifecycle, login, role, payment and exit events are also passed to
 * SocialManager. The constructor settles the game id, channel id and sign key. Values packed into
 * the installed package win over the caller's arguments. It saves the three values in
 * SdkPrefsStore only when either stored id is empty, so on later launches the arguments and the
 * packaged config go unused. It then starts the ad SDKs, fetches dynamic init data and calls
 * checkUpdate. Login fetches init data again and calls the superclass login only after that fetch
 * succeeds.
 */
package com.melrolor.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.example.mappedbytes.PackagedConfig;
import com.example.mappedbytes.PackagedConfigReader;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.ApiListener;
import com.melrolor.sdk.api.network.SdkApiClient;
import com.melrolor.sdk.api.network.SdkPrefsStore;
import com.melrolor.sdk.api.network.download.DownloadService;
import com.melrolor.sdk.api.ui.GameUiController;
import com.melrolor.sdk.api.ui.view.DialogContent;
import com.melrolor.sdk.api.ui.view.MessageDialog;
import com.melrolor.sdk.api.util.DeviceInfo;
import com.melrolor.sdk.api.util.ResourceUtils;
import com.melrolor.sdk.api.util.SdkLogger;
import com.melrolor.sdk.openapi.newly.GZYXSDKAPI;
import com.melrolor.sdk.openapi.newly.GZYXSDKCallback;
import com.melrolor.sdk.social.SocialManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 集成SDK API
 */
public class GzyxSdkImpl extends GameUiController implements GZYXSDKAPI {

    public GzyxSdkImpl(Activity activity, GZYXSDKCallback callback,
                  String gameId, String channelId, String signKey) {
        super(activity, callback);
        // If any argument is missing, the constructor logs and returns right after super(): no ids
        // are resolved or saved, no ad SDKs start, no init data is fetched and checkUpdate is not
        // called.
        if (activity == null || callback == null
                || ResourceUtils.isEmpty(gameId)
                || ResourceUtils.isEmpty(channelId) || ResourceUtils.isEmpty(signKey)) {
            // 初始化参数未设置
            Log.e("GZYXSDKimpl", "初始化参数有误null");
            return;
        }
        String ad_sdk_setting;// 开关
        // This whole block runs only while game_id or channel_id is empty in prefs; once both are
        // saved it is skipped, so a new packaged config or new arguments do not replace the stored
        // ids.
        if (ResourceUtils.isEmpty(SdkPrefsStore.getInstance().getString(
                activity.getApplicationContext(),
                "game_id"))
                || ResourceUtils.isEmpty(SdkPrefsStore.getInstance()
                .getString(activity.getApplicationContext(),
                        "channel_id"))) {
            //（安装打包配置参数）
            String config_channelId = null; //channelID
            String config_gameId = null;   // gameId
            String config_sign_key = null;// sign
            try {
                // A null config leaves all three config values null, so the caller's arguments are
                // used as passed.
                PackagedConfig config = PackagedConfigReader.read(activity.getApplicationContext());
                if (config != null) {
                    Map<String, String> values = config.getValues();
                    config_gameId = values.get("game_id_value");
                    config_channelId = values.get("channel_id_value");
                    config_sign_key = values.get("sign_key_value");
                    ad_sdk_setting = values.get("ad_sdk_setting");
                    // Empty ad_sdk_setting or ad_url_id entries are not written, leaving any value
                    // already in prefs untouched.
                    if (!ResourceUtils.isEmpty(ad_sdk_setting)) {
                        SdkPrefsStore.getInstance().saveString(activity.getApplicationContext(), "ad_sdk_setting", ad_sdk_setting);
                    }
                    String ad_url_id = values.get("ad_url_id");
                    if (!ResourceUtils.isEmpty(ad_url_id)) {
                        SdkPrefsStore.getInstance().saveString(activity.getApplicationContext(), "ad_url_id", ad_url_id);
                    }
                    Log.d("gzyx_sdk", "游戏=" + config_gameId + "渠道=" + config_channelId + "==AD==" + ad_sdk_setting);
                    // 不在日志中输出签名密钥
                    Map<String, String> loggedValues = new HashMap<>(values);
                    loggedValues.remove("sign_key_value");
                    SdkLogger.log("安装包打包配置参数" + loggedValues.toString());
                }
            } catch (Exception e) {
                // A read failure is only printed; config values assigned before the failure are
                // kept, and the rest fall back to the arguments below.
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(config_gameId)) {
                gameId = config_gameId;
            }
            // Channel id precedence is the packaged channel_id_value, then the same key read
            // through DeviceInfo, then the constructor argument; for example, if both lookups give
            // empty strings, the argument channelId is kept and logged as the default.
            if (TextUtils.isEmpty(config_channelId)) { //没有传递Id使用推广渠道包
                config_channelId = DeviceInfo.getStringValue(activity
                        .getApplicationContext(), "channel_id_value");
                if (TextUtils.isEmpty(config_channelId)) {
                    Log.d("gzyx_sdk", "使用了默认渠道" + gameId + "cc=" + channelId);
                } else {
                    channelId = config_channelId;
                }
            } else {
                channelId = config_channelId;
            }
            if (!TextUtils.isEmpty(config_sign_key)) {
                signKey = config_sign_key;
            }

            // Saved even when the values came from the arguments; the game_id and channel_id
            // written here are what the check above finds on the next launch.
            SdkPrefsStore.getInstance().saveString(activity.getApplicationContext(),
                    "game_id", gameId);
            SdkPrefsStore.getInstance().saveString(activity.getApplicationContext(),
                    "channel_id", channelId);
            SdkPrefsStore.getInstance().saveString(activity.getApplicationContext(),
                    "gzyx_sign", signKey);
        }

        SocialManager.getInstance().initAdSdks(activity.getApplicationContext());
        // checkUpdate is not chained to this listener. On success, isUpdateLogUser decides whether
        // debug and update logging turn on and DownloadService starts with SERVICE_TYPE 2;
        // otherwise updateLogEnabled is reset. A failure leaves the logger flags as they were.
        SdkApiClient.API.fetchDynamicInitData(activity.getApplicationContext(), true, new ApiListener() {
            @Override
            public void onSuccess(int code, String msg) {
                if (SdkPrefsStore.getInstance().isUpdateLogUser(activity.getApplicationContext())) {
                    SdkLogger.debug = true;
                    SdkLogger.updateLogEnabled = true;
                    Intent startServiceIntent = new Intent(activity, DownloadService.class);
                    startServiceIntent.putExtra("SERVICE_TYPE", 2);
                    activity.startService(startServiceIntent);
                } else {
                    SdkLogger.updateLogEnabled = false;
                }
            }

            @Override
            public void onFailure(int code, String msg) {
            }
        });
        checkUpdate();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRestart(Activity activity) {
        super.onRestart(activity);
    }

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        // Resume and pause are the only lifecycle callbacks here that also reach SocialManager;
        // the others only delegate.
        SocialManager.getInstance().onActivityResume(activity);
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        SocialManager.getInstance().onActivityPause(activity);
    }

    @Override
    public void onStop(Activity activity) {
        super.onStop(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
    }

    @Override
    public void login(final Activity activity) {
        // Every login attempt fetches init data again, and the superclass login runs only after
        // that succeeds.
        SdkApiClient.API.fetchDynamicInitData(activity.getApplicationContext(), false,
                new ApiListener() {
                    @Override
                    public void onSuccess(int code, String msg) {
                        // 校验链接成功
                        GzyxSdkImpl.super.login(activity);
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        // The left button opens the account center. The right button calls login
                        // again, which fetches again and can show this dialog once more; each tap
                        // is one more attempt, with no limit.
                        DialogContent content = new DialogContent(
                                "温馨提示",
                                "请检查您的网络连接是否正常后再点击重试，如果还有问题，请联系客服。",
                                "客服", "重试");
                        new MessageDialog(activity, content,
                                new MessageDialog.OnMessageDialogClickListener() {
                                    @Override
                                    public void onLeftClick(View v) {
                                        openAccountCenter();
                                    }

                                    @Override
                                    public void onRightClick(View v) {
                                        login(activity);
                                    }
                                }).show();
                    }
                });
    }

    @Override
    public void switchAccount() {
        super.switchAccount();
    }

    @Override
    public Users getUserInfo(Context context) {
        return super.getUserInfo(context);
    }

    @Override
    public void pay(Activity activity, JSONObject params) {
        super.pay(activity, params);
    }

    @Override
    public void submitData(Context context, JSONObject roleInfo) {
        try {
            // optString gives an empty string for a missing req_type, so that case skips the
            // report without throwing. For role_upgrade, user_id, role_level and role_id must all
            // be present; if one is missing, the exception is printed and only the report is
            // skipped.
            if (roleInfo.optString("req_type").equals("role_upgrade")) {
                SocialManager
                        .getInstance()
                        .reportRegisterAndLevel(context,
                                roleInfo.getString("user_id"), "account",
                                true, roleInfo.getString("role_level"),
                                roleInfo.getString("role_id")
                        );
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs whether or not the report above succeeded.
        super.submitData(context, roleInfo);
    }

    @Override
    public void createRole(Context context, JSONObject gameRole) {
        try {
            // A missing user_id or role_id skips only the SocialManager call; the superclass still
            // receives the role.
            SocialManager.getInstance().onCreateRole(context,
                    gameRole.getString("user_id"),
                    gameRole.getString("role_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.createRole(context, gameRole);
    }

    @Override
    public void roleRename(Context context, JSONObject gameRole) {
        super.roleRename(context, gameRole);
    }

    @Override
    public void exitGame(Activity activity) {
        super.exitGame(activity);
    }

    @Override
    protected void notifyExitGame(int type) {
        // Only type 0 calls SocialManager.onExit, before the superclass handles the exit.
        if (type == 0) {
            SocialManager.getInstance().onExit();
        }
        super.notifyExitGame(type);
    }

    @Override
    protected void onLoginSuccess(int resultCode, Users user) {
        super.onLoginSuccess(resultCode, user);
        // New users are reported with true: source WX maps to weixin, QQ to qq, and anything else,
        // null included, to account. Returning users are always reported as account with false,
        // whatever their source.
        if (user.is_register()) {
            if (user.getSource() != null
                    && user.getSource().equals("WX")) {
                SocialManager.getInstance().onRegister(activity,
                        user.getUser_id(), "weixin", true);
            } else if (user.getSource() != null
                    && user.getSource().equals("QQ")) {
                SocialManager.getInstance().onRegister(activity,
                        user.getUser_id(), "qq", true);
            } else {
                SocialManager.getInstance().onRegister(activity,
                        user.getUser_id(), "account", true);
            }
        } else {
            SocialManager.getInstance().onRegister(activity, user.getUser_id(),
                    "account", false);
        }
    }

    @Override
    protected void onPayResult(int resultCode, String msg) {
        super.onPayResult(resultCode, msg);
        try {
            // msg must be order JSON with an integer total_fee; if not, the exception is printed
            // and nothing is reported, though super has already handled the result.
            JSONObject orderJson = new JSONObject(msg);
            String payType;
            // 当resultCode为-1时，则是非WAP支付
            int totalFee = orderJson.getInt("total_fee");
            // resultCode 1 and 2 get their own labels, -1 is the only code reported with success
            // false, and any other code, such as 0 or 3, is labelled H5 with success true.
            if (resultCode == 1) {
                payType = "微信";
                SocialManager.getInstance().onPay(activity, payType, true, totalFee, msg);
            } else if (resultCode == 2) {
                payType = "支付宝";
                SocialManager.getInstance().onPay(activity, payType, true, totalFee, msg);
            } else {
                if (resultCode == -1) {
                    payType = "app支付";
                    SocialManager.getInstance().onPay(activity, payType, false, totalFee, msg);
                } else {
                    payType = "H5支付";
                    SocialManager.getInstance().onPay(activity, payType, true, totalFee, msg);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onUnreportedOrder(int resultCode, String msg) {
        super.onUnreportedOrder(resultCode, msg);
        try {
            // Reported as an H5 payment with success true, but only when resultCode is not -1 and
            // activity is set; msg must carry total_fee as in onPayResult.
            if (resultCode != -1 && activity != null) {
                JSONObject orderJson = new JSONObject(msg);
                String payType = "H5支付";
                int totalFee = orderJson.getInt("total_fee");
                SocialManager.getInstance().onPay(activity, payType, true, totalFee, msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setResultPermissions(Context context, String[] permissions) {
        super.setResultPermissions(context, permissions);
    }


}
