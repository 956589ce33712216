/*
 * Logs in with a phone number and an SMS code. Tapping the code button checks the phone, starts a
 * countdown on that button and sends the SMS request with the countdown's callback. Tapping login
 * checks the phone and then the code, and sends a login request that carries the code instead of a
 * password. A third link switches to the account login page, and the countdown is kept in a field
 * so that onDestroyView can cancel it.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.network.SdkApiClient;
import com.melrolor.sdk.api.ui.SmsCodeCountdown;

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
    private SmsCodeCountdown codeTimer;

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
        // Listeners are attached here, as the views are found, rather than in initViews.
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
            // The click is reported before validation, so taps with empty fields are counted too.
            SdkApiClient.API.reportClick(getActivity().getApplicationContext(), "login_btn_login", null);
            login();
        } else if (viewId == getViewId("gz_phone_tv_account")) {
            callback.showAccountLogin();
        }
    }

    /**
     * codeTimer is null until the first code request, hence the check before cancelling.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 取消定时器
        if (codeTimer != null) codeTimer.cancel();
    }

    /** 发送短信验证码，按钮上倒计时 */
    private void sendCode() {
        String phone = phoneEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            callback.showToast(getString(getStringId("gz_fragment_resetpwd_sjhbnwk")));
            return;
        }
        // The countdown starts before the request is sent, and the send result goes to the
        // countdown's own callback.
        codeTimer = SmsCodeCountdown.begin(getActivity().getApplicationContext(), codeButton);
        SdkApiClient.API.sendSmsCode(getActivity().getApplicationContext(), phone, SMS_TYPE_LOGIN, codeTimer.sendCallback());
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
        // The phone number goes in as the user name and "1" marks a login; LoginCallback receives
        // this UserLogin, as it does in BaseFragment.accountLogin.
        userLogin.setIsLogin("1");
        SdkApiClient.API.accountLogin(getActivity().getApplicationContext(), userLogin, new LoginCallback(callback, userLogin));
    }
}
