/*
 * Offers static entry points that build the GzyxSdkImpl behind GZYXSDKAPI and sign request data.
 * One overload requires the activity itself to implement GZYXSDKCallback, and it logs an error and
 * returns null when it does not. The other overload takes the callback separately. getSign
 * delegates signing to SdkApiClient and normalizes the result.
 */
package com.melrolor.sdk.openapi.newly;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melrolor.sdk.api.network.SdkApiClient;
import com.melrolor.sdk.ui.GzyxSdkImpl;

import org.json.JSONObject;

public class GZYXSDK {
    /**
     * 传入当前调用SDK的Activity，该Activity必须实现GZYXSDKCallback接口
     * @param mainActivity           当前调用SDK的Activity
     * @return                       GZYXSDKAPI实例，未实现GZYXSDKCallback接口时返回null
     */
    public static GZYXSDKAPI createGZYSDK(Activity mainActivity, String gameId, String channelId, String signKey) {
        GzyxSdkImpl sdkInstance = null;
        // The activity is passed twice, once as the context and once cast to its callback role.
        if (mainActivity instanceof GZYXSDKCallback) {
            sdkInstance = new GzyxSdkImpl(mainActivity, (GZYXSDKCallback)mainActivity,
                    gameId, channelId, signKey);
        } else {
            Log.e("GZYXSDK", "*************未在当前Activity实现GZYXSDKCallback接口*******************");
        }
        return sdkInstance;
    }

    /**
     * 传入当前调用SDK的Activity，和实现GZYXSDKCallback接口的实例
     * @param mainActivity           当前调用SDK的Activity
     * @param sdkCallback            SDK回调对象
     * @return                       GZYXSDKAPI实例
     */
    public static GZYXSDKAPI createGZYSDK(Activity mainActivity, GZYXSDKCallback sdkCallback, String gameId,
                                                 String channelId, String signKey) {
        return new GzyxSdkImpl(mainActivity, sdkCallback, gameId, channelId, signKey);
    }

    /**
     * 获取签名结果
     * @param context                 上下文
     * @param map                     待签名的数据
     * @return                        大写的签名，为空时返回null
     */
    public static String getSign(Context context, JSONObject map) {
        String sign = SdkApiClient.API.signParams(context, map);
        // An empty or null signature becomes null; otherwise it is upper-cased, so ab12 becomes
        // AB12.
        return TextUtils.isEmpty(sign) ? null : sign.toUpperCase();
    }
}
