/*
 * Shows a phone-binding page whose mode comes from the stored account info. An empty or missing
 * "openid" gives an editable, unbound form; otherwise that value is shown in a disabled field, and
 * the page verifies it before a new number is bound. The bind button checks the phone and code
 * fields, then calls setPhoneNumber when the field is enabled or verifyUserPhone when it is
 * disabled. BindPhoneCallback holds the fragment weakly and moves the UI between bound and rebind
 * states. On error -1023 it asks for confirmation twice, then resends with the server's verifyCode
 * as a forced unbind-and-bind. hasBound, set in initViews, decides whether a successful bind
 * switches account or just closes the page.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolor.sdk.api.network.ApiCallback;
import com.melrolor.sdk.api.network.ApiListener;
import com.melrolor.sdk.api.network.SdkApiClient;
import com.melrolor.sdk.api.network.SdkPrefsStore;
import com.melrolor.sdk.api.ui.SmsCodeCountdown;
import com.melrolor.sdk.api.ui.view.DialogContent;
import com.melrolor.sdk.api.ui.view.MessageDialog;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>文件描述：绑定手机页面<p>
 */
public class BindPhoneFragment extends BaseFragment {

    /** 手机号输入框 */
    private EditText phoneEdit;

    /** 验证码输入框 */
    private EditText codeEdit;

    /** 获取验证码按钮 */
    private TextView codeButton;

    /** 提示控件 */
    private TextView tipsText;

    /** 绑定按钮 */
    private Button bindButton;

    /** 是否绑定了手机号 */
    private boolean hasBound;

    /** 倒计时工具类 */
    private SmsCodeCountdown smsTimer;

    /** 获取当前的UI实例 */
    public static BindPhoneFragment newInstance() {
        return new BindPhoneFragment();
    }

    /**
     * Caches the five views in fields; every other method dereferences them, so they stay null
     * until this has run.
     */
    @Override
    protected View createView() {
        // 加载布局文件
        View root = inflateLayout("gz_fragment_bindphone");
        // 手机号
        phoneEdit = root.findViewById(getViewId("gz_bind_et_phone"));
        // 验证码
        codeEdit = root.findViewById(getViewId("gz_bind_et_yzm"));
        // 获取验证码按钮
        codeButton = root.findViewById(getViewId("gz_bind_txt_yzm"));
        // 绑定按钮
        bindButton = root.findViewById(getViewId("gz_bind_btn_bind"));
        // 提示
        this.tipsText = root.findViewById(getViewId("gz_bind_tv_tishi"));
        return root;
    }

    @Override
    protected void onViewClick(int viewId) {
        // Ids are looked up by the same resource names used in createView, so a renamed view id
        // must be changed in both places.
        if (viewId == getViewId("gz_bind_txt_yzm")) {
            // 判断手机号是否为空
            String phoneNumber = phoneEdit.getText().toString().trim();
            if (TextUtils.isEmpty(phoneNumber)) {
                callback.showToast(getString(getStringId("gz_fragment_resetpwd_sjhbnwk")));
                return;
            }

            // In the bound state the field is disabled and shows the current number, yet an empty
            // string is passed to the countdown instead of it.
            String number = "";
            if (phoneEdit.isEnabled())
                number = phoneNumber;

            // 开始发送验证码、倒计时
            // 创建一个自定义的倒计时工具类，并开始计时
            smsTimer = SmsCodeCountdown.start(getActivity().getApplicationContext(),
                    codeButton, number);
        } else if (viewId == getViewId("gz_bind_btn_bind")) {
            // Null means the typed code is used and no forced-unbind flag is sent.
            bindPhone(null);
        }
    }

    @Override
    protected void initViews() {
        setTitle(getStringId("gz_fragment_bindphone_title"));
        // 设置按钮点击事件
        codeButton.setOnClickListener(this);
        bindButton.setOnClickListener(this);

        // 是否存在手机号
        try {
            // Reset first so that a JSONException leaves the page treated as unbound; in that case
            // neither state method runs and the views keep their layout defaults.
            hasBound = false;
            JSONObject userInfo = SdkPrefsStore.getInstance().getAccountUserInfo(
                    getActivity().getApplicationContext());
            // A missing info object, a JSON null or an empty string all count as no bound number.
            if (userInfo == null || userInfo.isNull("openid") || TextUtils.isEmpty(userInfo.getString("openid")))
                showUnboundState();
            else {
                showBoundState(userInfo.getString("openid"));
                hasBound = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        // The countdown was given codeButton, so it is cancelled here to stop it touching the view
        // after the view is destroyed.
        super.onDestroyView();
        // 取消定时器
        if (smsTimer != null) smsTimer.cancel();
    }

    /** 显示未绑定手机号的状态 */
    private void showUnboundState() {
        // 手机号
        phoneEdit.setText("");
        phoneEdit.setEnabled(true);
        // 验证码
        codeEdit.setText("");
        // Any running countdown is cancelled before the button text and enabled state are reset,
        // so the timer cannot overwrite them afterwards.
        if (smsTimer != null) smsTimer.cancel();
        codeButton.setText(getStringId("gz_fragment_bindphone_hqyzm"));
        codeButton.setEnabled(true);
        // 绑定按钮
        bindButton.setText(getStringId("gz_fragment_bindphone_title"));
        // 提示
        tipsText.setVisibility(View.VISIBLE);
        tipsText.setText(getStringId("gz_fragment_bindphone_tishi1"));
    }

    /** 显示已绑定手机号的状态 */
    private void showBoundState(String phone) {
        // onBindSuccess passes null here, which keeps whatever number the user just typed in the
        // field.
        if (!TextUtils.isEmpty(phone))
            phoneEdit.setText(phone);
        // Disabling the field is what makes bindPhone take the verifyUserPhone branch on the next
        // submit.
        phoneEdit.setEnabled(false);
        // 验证码
        codeEdit.setText("");
        if (smsTimer != null) smsTimer.cancel();
        codeButton.setText(getStringId("gz_fragment_bindphone_hqyzm"));
        codeButton.setEnabled(true);
        // 绑定按钮
        bindButton.setText(getStringId("gz_fragment_bindphone_ghsjh"));
        // 提示
        tipsText.setVisibility(View.VISIBLE);
        tipsText.setText(getStringId("gz_fragment_bindphone_tishi"));
    }

    /** 显示绑定新手机号的状态 */
    private void showRebindState() {
        // 手机号
        phoneEdit.setText("");
        // Same as the unbound layout except for the button and tip texts; the field is re-enabled
        // so the next submit goes through setPhoneNumber.
        phoneEdit.setEnabled(true);
        // 验证码
        codeEdit.setText("");
        if (smsTimer != null) smsTimer.cancel();
        codeButton.setText(getStringId("gz_fragment_bindphone_hqyzm"));
        codeButton.setEnabled(true);
        // 绑定按钮
        bindButton.setText(getStringId("gz_fragment_bindphone_bdxsjh"));
        // 提示
        tipsText.setVisibility(View.VISIBLE);
        tipsText.setText(getStringId("gz_fragment_bindphone_tishi"));
    }

    // 绑定手机
    private void bindPhone(String verifyCode) {
        // 判斷输入
        final String phoneNumber = phoneEdit.getText().toString().trim();
        // Both fields are checked before showLoading, so these early returns never leave a loading
        // dialog open.
        if (TextUtils.isEmpty(phoneNumber)) {
            callback.showToast(getString(getStringId("gz_fragment_resetpwd_sjhbnwk")));
            return;
        }
        String code = codeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            callback.showToast(getString(getStringId("gz_login_hint_yzm")));
            return;
        }

        // 显示加载框
        callback.showLoading();
        // The field's enabled state selects the request: enabled binds a number, disabled verifies
        // the current one.
        if (phoneEdit.isEnabled()) {
            // 绑定手机号的状态
            String isRemove = null;
            // A non-empty verifyCode replaces the typed code and sets the flag to "1", which is how the
            // forced unbind-and-bind request is sent.
            if (!TextUtils.isEmpty(verifyCode)) {
                isRemove = "1";
                code = verifyCode;
            }
            // isBind true routes success to the bound state; isRemove stays null on a normal bind.
            SdkApiClient.API.setPhoneNumber(getActivity().getApplicationContext(), phoneNumber,
                    code, isRemove, new BindPhoneCallback(this,true));
        } else {
            // 换绑手机号的状态
            SdkApiClient.API.verifyUserPhone(getActivity().getApplicationContext(),
                    code, new BindPhoneCallback(this,false));
        }

    }

    // 绑定手机号的回调
    private static class BindPhoneCallback extends ApiCallback {
        /**
         * A weak reference lets a pending request outlive the fragment; every handler returns
         * early when the fragment is gone.
         */
        private WeakReference<BindPhoneFragment> fragmentRef;

        private boolean isBind;

        BindPhoneCallback(BindPhoneFragment fragment, boolean isBind) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.isBind = isBind;
        }


        @Override
        protected Object parse(JSONObject response) {
            // parse hands back the raw response, which onSuccess casts back to JSONObject.
            return parseResponse(response);
        }

        protected JSONObject parseResponse(JSONObject response) {
            return response;
        }

        @Override
        protected void onFailure(JSONObject errInfo) {
            if (fragmentRef == null || fragmentRef.get() == null)
                return;
            final BindPhoneFragment fragment = fragmentRef.get();
            try {
                // Code 10015 refreshes the account info with a listener that ignores the result
                // and tells the user to reopen the page; it returns before the hideLoading call at
                // the end.
                if (errInfo.getString("res_code").equals("10015")) {
                    // 重新验证身份
                    SdkApiClient.API.fetchAccountUserInfo(fragment.getActivity(),
                            true, new ApiListener() {
                                @Override public void onSuccess(int code, String msg) { }
                                @Override public void onFailure(int code, String msg) { }
                            });
                    fragment.callback.showToast("身份验证已过期，请关闭界面重试");
                    return;
                } else if (errInfo.getString("res_code").equals("-1023")) {
                    fragment.callback.hideLoading();
                    JSONObject json = errInfo.getJSONObject("data");
                    final String verifyCode = json.getString("verifyCode");
                    final String remind = json.getString("remind");
                    // 弹出解绑并绑定的确认框
                    new MessageDialog(fragment.getActivity(), new DialogContent(
                            "温馨提示", remind, "解绑并绑定", "取消"),
                            new MessageDialog.OnMessageDialogClickListener() {
                                @Override
                                public void onLeftClick(View v) {
                                    // 弹出二次确认的提示
                                    new MessageDialog(fragment.getActivity(),
                                            new DialogContent("请再次确认", remind,
                                                    "确认解绑并绑定", "取消"),
                                            new MessageDialog.OnMessageDialogClickListener() {
                                                // Cancelling the second dialog does nothing, so the
                                                // bound number is left unchanged.
                                                @Override public void onRightClick(View v) { }
                                                @Override
                                                public void onLeftClick(View v2) {
                                                    // bindPhone still re-reads both fields, so the phone
                                                    // and code inputs must remain non-empty for this
                                                    // resend to go out.
                                                    fragment.bindPhone(verifyCode);
                                                }
                                            }).show();
                                }
                                @Override public void onRightClick(View v) { }
                            }).show();
                    return;
                } else {
                    fragment.callback.showToast(errInfo.getString("err_msg"));
                }
            } catch (JSONException e) {
                // A malformed error body falls through to the hideLoading call below.
                e.printStackTrace();
            }
            fragment.callback.hideLoading();
        }

        @Override
        protected void onError(String errInfo) {
            if (fragmentRef == null || fragmentRef.get() == null)
                return;
            BindPhoneFragment fragment = fragmentRef.get();
            // Transport errors hide the loading dialog and show the message as-is.
            fragment.callback.hideLoading();
            fragment.callback.showToast(errInfo);
        }

        @Override
        protected void onSuccess(Object response) {
            onBindSuccess((JSONObject) response);
        }

        @Override
        protected void onFinish() { }

        protected void onBindSuccess(JSONObject data) {
            if (fragmentRef == null || fragmentRef.get() == null)
                return;
            BindPhoneFragment fragment = fragmentRef.get();
            fragment.callback.hideLoading();
            // isBind is true for a completed bind: a user who already had a number must log in
            // again, a first-time binder just closes the page.
            if (isBind) {
                // After a successful bind the number stays on screen in the now-disabled field.
                fragment.showBoundState(null);
                if (fragment.hasBound) {
                    fragment.callback.showToast("绑定新手机号成功，请重新登录");
                    fragment.callback.switchAccount();
                } else {
                    fragment.callback.closeBindPage();
                    fragment.callback.showToast("手机号绑定成功");
                }
            } else {
                // Verifying the old number succeeded, so the form is cleared and re-enabled for
                // the new number.
                fragment.showRebindState();
            }
        }

    }

}
