package com.melrolor.sdk.api.ui.fragment;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.network.ApiCallback;
import com.melrolor.sdk.api.network.SdkApiClient;

import org.json.JSONObject;

/**
 * <p>文件描述：手机号验证码登录界面<p>
 */
public class PhoneLoginFragment extends BaseFragment {

    /** 短信类型：登录 */
    private static final String SMS_TYPE_LOGIN = "1";

    /** 手机号输入框 */
    private EditText phoneEdit;

    /** 验证码输入框 */
    private EditText codeEdit;

    /** 获取验证码按钮 */
    private TextView codeButton;

    /** 验证码倒计时 */
    private CountDownTimer codeTimer;

    /** 获取当前的UI实例 */
    public static PhoneLoginFragment newInstance() {
        return new PhoneLoginFragment();
    }

    @Override
    protected View createView() {
        // 加载布局文件
        View root = inflateLayout("gz_fragment_phonelogin");
        phoneEdit = root.findViewById(getViewId("gz_phone_et_phone"));
        codeEdit = root.findViewById(getViewId("gz_phone_et_yzm"));
        codeButton = root.findViewById(getViewId("gz_phone_txt_yzm"));
        codeButton.setOnClickListener(this);
        root.findViewById(getViewId("gz_phone_btn_login")).setOnClickListener(this);
        root.findViewById(getViewId("gz_phone_tv_account")).setOnClickListener(this);
        return root;
    }

    @Override
    protected void initViews() {
        setTitle(getStringId("gz_fragment_phonelogin_title"));
    }

    @Override
    protected void onViewClick(int viewId) {
        if (viewId == getViewId("gz_phone_txt_yzm")) {
            sendCode();
        } else if (viewId == getViewId("gz_phone_btn_login")) {
            SdkApiClient.API.reportClick(getActivity().getApplicationContext(), "login_btn_login", null);
            login();
        } else if (viewId == getViewId("gz_phone_tv_account")) {
            callback.showAccountLogin();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 取消定时器
        if (codeTimer != null) codeTimer.cancel();
    }

    /** 发送短信验证码，按钮上倒计时 60 秒 */
    private void sendCode() {
        String phone = phoneEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            callback.showToast(getString(getStringId("gz_fragment_resetpwd_sjhbnwk")));
            return;
        }
        codeButton.setEnabled(false);
        codeTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                codeButton.setText((millisUntilFinished / 1000) + "秒后重新获取");
            }

            @Override
            public void onFinish() {
                codeButton.setText(getStringId("gz_fragment_bindphone_hqyzm"));
                codeButton.setEnabled(true);
            }
        }.start();
        final CountDownTimer timer = codeTimer;
        SdkApiClient.API.sendSmsCode(getActivity().getApplicationContext(), phone, SMS_TYPE_LOGIN, new ApiCallback<JSONObject>() {
            @Override
            protected JSONObject parse(JSONObject json) {
                return json;
            }

            @Override
            protected void onSuccess(JSONObject result) {
                if (callback != null) callback.showToast("验证码已发送");
            }

            @Override
            protected void onFailure(JSONObject json) {
                stopCountdown(timer, json.optString("err_msg"));
            }

            @Override
            protected void onError(String msg) {
                stopCountdown(timer, msg);
            }

            @Override
            protected void onFinish() {
            }
        });
    }

    /** 发送失败：停止倒计时并提示 */
    private void stopCountdown(CountDownTimer timer, String msg) {
        timer.cancel();
        if (callback != null) {
            timer.onFinish();
            if (!TextUtils.isEmpty(msg)) callback.showToast(msg);
        }
    }

    /** 手机号加验证码登录 */
    private void login() {
        String phone = phoneEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            callback.showToast(getString(getStringId("gz_fragment_resetpwd_sjhbnwk")));
            return;
        }
        String code = codeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            callback.showToast(getString(getStringId("gz_login_hint_yzm")));
            return;
        }
        UserLogin userLogin = new UserLogin();
        userLogin.setUserName(phone);
        userLogin.setVerifyCode(code);
        userLogin.setIsLogin("1");
        SdkApiClient.API.accountLogin(getActivity().getApplicationContext(), userLogin, new LoginCallback(callback, userLogin));
    }
}
