// Stand-in for the QQ Connect SDK's Tencent (not served by Maven Central): it answers as a phone without the QQ app.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

/**
 * Acts as if QQ were missing: login and shareToQQ call onError at once, unlike the QQ Connect SDK,
 * which starts an authorization flow; onActivityResultData ignores data, cancelling on
 * RESULT_CANCELED, else erroring.
 */
public class Tencent {
    private final QQToken qqToken = new QQToken();

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (listener == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else {
            listener.onError(new UiError(-1, "未安装QQ", null));
        }
        return true;
    }

    public boolean isSessionValid() {
        return qqToken.getOpenId() != null && qqToken.getAccessToken() != null;
    }

    public void logout(Context context) {
        qqToken.setOpenId(null);
        qqToken.setAccessToken(null, null);
    }

    public int login(Activity activity, String scope, IUiListener listener, boolean qrcode) {
        if (listener != null) {
            listener.onError(new UiError(-1, "未安装QQ", null));
        }
        return -1;
    }

    public void setOpenId(String openId) {
        qqToken.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        qqToken.setAccessToken(accessToken, expiresIn);
    }

    public QQToken getQQToken() {
        return qqToken;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        if (listener != null) {
            listener.onError(new UiError(-1, "未安装QQ", null));
        }
    }
}
