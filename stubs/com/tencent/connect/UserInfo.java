// Stand-in for the QQ Connect SDK's UserInfo (not served by Maven Central): with no QQ app or service it ends in onError.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {

    public UserInfo(Context context, QQToken qqToken) {
    }

    public void getUserInfo(IUiListener listener) {
        if (listener != null) {
            listener.onError(new UiError(-1, "获取QQ用户信息失败", null));
        }
    }
}
