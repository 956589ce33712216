/*
 * Handles the response to a login request. parse turns the response into a Users object. On
 * success, the login source is recorded on the stored UserLogin and both objects are handed to the
 * ActivityCallback. On failure, an automatic login is reset, while a manual one shows a message or
 * a download dialog. The constructor immediately shows the loading indicator, and onFinish hides
 * it and drops both references, so each instance serves one request.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.text.TextUtils;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.ApiCallback;
import com.melrolor.sdk.api.util.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginCallback extends ApiCallback {
    private ActivityCallback listener;
    /**
     * Protected so that subclasses can read the login attempt. It becomes null after onFinish.
     */
    protected UserLogin userLogin;

    @Override
    protected Object parse(JSONObject jsonObject) {
        return parseUser(jsonObject);
    }

    @Override
    protected void onSuccess(Object o) {
        handleLoginSuccess((Users) o);
    }

    /**
     * Shows the loading indicator as a side effect, so create this only when the request is about
     * to be sent. listener must be non-null.
     */
    public LoginCallback(ActivityCallback listener, UserLogin userLogin) {
        this.listener = listener;
        this.userLogin = userLogin;
        listener.showLoading();
    }

    /**
     * Only user_id is required; if it is absent, getString throws, the exception is printed, and
     * null is returned. Every other field is copied only when present and not JSON null, so absent
     * keys keep the Users defaults. is_register may be a boolean or a "true"/"false" string, which
     * org.json getBoolean accepts; any other type also makes this return null.
     */
    protected Users parseUser(JSONObject jsonObject) {
        try {
            Users users = new Users();
            users.setUser_id(jsonObject.getString("user_id"));//must
            if (!jsonObject.isNull("nickname"))
                users.setNickname(jsonObject.getString("nickname"));
            if (!jsonObject.isNull("headimgurl"))
                users.setHeadimgurl(jsonObject.getString("headimgurl"));
            if (!jsonObject.isNull("game_url"))
                users.setGame_url(jsonObject.getString("game_url"));
            if (!jsonObject.isNull("source"))
                users.setSource(jsonObject.getString("source"));
            if (!jsonObject.isNull("is_register"))
                users.setIs_register(jsonObject.getBoolean("is_register"));
            if (!jsonObject.isNull("unionid"))
                users.setUnionid(jsonObject.getString("unionid"));
            if (!jsonObject.isNull("sign"))
                users.setSign(jsonObject.getString("sign"));
            if (!jsonObject.isNull("timestamp"))
                users.setTimestamp(jsonObject.getString("timestamp"));
            if (!jsonObject.isNull("verifytime"))
                users.setVerifytime(jsonObject.getString("verifytime"));
            if (!jsonObject.isNull("verifysign"))
                users.setVerifysign(jsonObject.getString("verifysign"));
            if (!jsonObject.isNull("idcard_status"))
                users.setIdcard_status(jsonObject.getString("idcard_status"));
            if (!jsonObject.isNull("idcard_force_verify"))
                users.setIdcard_force_verify(jsonObject.getString("idcard_force_verify"));
            if (!jsonObject.isNull("reg_id"))
                users.setReg_id(jsonObject.getString("reg_id"));
            return users;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The source is copied onto userLogin before saveLogin, so the saved record carries it. Saving
     * happens before the listener's success handler runs.
     */
    protected void handleLoginSuccess(Users users) {
        if (!ResourceUtils.isEmpty(users.getSource())) {
            // 记录登录来源，QQ登录时一并记录QQ信息
            userLogin.setSource(users.getSource());
            if (users.getSource().equals("QQ")) {
                userLogin.setQq(users.getQq());
            }
        }
        listener.saveLogin(userLogin);
        listener.handleLoginSuccess(users);
    }

    @Override
    protected void onFailure(JSONObject jsonObject) {
        // Automatic logins fail quietly: the stored login is reset, and no toast or dialog
        // appears.
        if (userLogin.isAutoLogin()) {
            listener.resetLogin();
            return;
        }
        try {
            // A res_code of "10020" routes err_msg to a download dialog instead of a toast. A
            // missing res_code is printed and falls through to the toast path.
            if (jsonObject.getString("res_code").equals("10020")) {
                listener.showDownloadDialog(jsonObject.getString("err_msg"));
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // An empty err_msg shows nothing.
            String err_msg = jsonObject.getString("err_msg");
            if(!TextUtils.isEmpty(err_msg)) listener.showToast(err_msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onError(String value) {
        // Transport errors follow the same rule: automatic logins reset silently, and manual ones
        // show the text.
        if (userLogin.isAutoLogin()) {
            listener.resetLogin();
        } else {
            listener.showToast(value);
        }
    }

    @Override
    protected void onFinish() {
        listener.hideLoading();
        // Releases the listener and login data once the request completes, so this object is not
        // reused afterwards.
        listener = null;
        userLogin = null;
    }
}
