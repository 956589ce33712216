/*
 * Lets a logged-in user change the password by entering the old one and the new one twice. The
 * inputs are checked locally, then sent with changePasswordWithOld. retryCount is shared by the
 * click handler and the anonymous callback: set to 1 on each submit and incremented on each
 * failure, so only the first failure (error code 10015 or any transport error) resubmits, with
 * isRetry true. Success clears the stored login credentials and switches account.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melrolor.sdk.api.network.ApiCallback;
import com.melrolor.sdk.api.network.SdkApiClient;
import com.melrolor.sdk.api.network.SdkPrefsStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>文件描述：修改密码的界面<p>
 */
public class ChangePasswordFragment extends BaseFragment {

    // ---------------------------- View ----------------------------

    /** 原密码输入框 */
    private EditText oldPwdEdit;

    /** 新密码输入框 */
    private EditText newPwdEdit;

    /** 新密码确认输入框 */
    private EditText confirmPwdEdit;

    /** 提交按钮 */
    private Button submitButton;

    /** 获取当前的UI实例 */
    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    @Override
    protected View createView() {
        // 加载布局文件
        View root = inflateLayout("gz_fragment_changepwd");
        // 原密码框
        oldPwdEdit = root.findViewById(getViewId("gz_bind_et_old_pwd"));
        // 新密码框
        newPwdEdit = root.findViewById(getViewId("gz_bind_et_new_pwd"));
        // 确认密码框
        confirmPwdEdit = root.findViewById(getViewId("gz_bind_et_new_pwd2"));
        // 提交按钮
        submitButton = root.findViewById(getViewId("gz_bind_btn_bind"));
        return root;
    }

    @Override
    protected void onViewClick(int viewId) {
        // Checks run in order: old non-empty, new non-empty, new at least 6 characters after
        // trimming, confirmation equal to new; the first failure shows a toast and stops.
        if (viewId == getViewId("gz_bind_btn_bind")) {
            // 判断原密码是否为空
            final String oldPwd = oldPwdEdit.getText().toString().trim();
            if (TextUtils.isEmpty(oldPwd)) {
                callback.showToast("请输入原密码");
                return;
            }
            // 判断新密码是否为空
            final String newPwd = newPwdEdit.getText().toString().trim();
            if (TextUtils.isEmpty(newPwd)) {
                callback.showToast("请输入新密码");
                return;
            }
            // 判断新密码长度
            if (newPwd.length() < 6) {
                callback.showToast(getString(getStringId(
                        "gz_fragment_resetpwd_mmcdbns")));
                return;
            }
            // 判断确认密码是否为空或不一致
            final String confirmPwd = confirmPwdEdit.getText().toString().trim();
            // Both values are trimmed before comparing, so "abc123 " and "abc123" count as equal.
            if (TextUtils.isEmpty(confirmPwd) || !newPwd.equals(confirmPwd)) {
                callback.showToast("两次输入的新密码不一致");
                return;
            }
            // 请求参数合法，开始修改密码
            retryCount = 1;
            submitChange(oldPwd, newPwd, confirmPwd, false);
        }
    }

    @Override
    protected void initViews() {
        setTitle(getStringId("gz_fragment_changepwd_title"));
        // 设置按钮点击事件
        submitButton.setOnClickListener(this);
    }

    /**
     * Shared across the original request and its retry, so it is reset on each new submit.
     */
    private int retryCount;

    /** 提交修改密码的操作 */
    private void submitChange(final String oldPwd, final String newPwd,
                              final String confirmPwd, boolean isRetry) {
        // 显示加载框
        callback.showLoading();
        // isRetry is false on the user's submit and true on the automatic retry.
        SdkApiClient.API.changePasswordWithOld(getActivity().getApplicationContext(),
                isRetry, oldPwd, newPwd, confirmPwd, new ApiCallback() {
            /** Set when this response started the retry, whose loading dialog stays up. */
            private boolean retried;

            @Override
            protected Object parse(JSONObject response) {
                return parseResponse(response);
            }

            protected JSONObject parseResponse(JSONObject response) {
                return response;
            }

            @Override
            protected void onFailure(JSONObject errInfo) {
                try {
                    if (callback != null) {
                        retryCount++;
                        // Only code 10015 is retried among server failures; other codes still
                        // increment the counter but go straight to the toast.
                        if (errInfo.getString("res_code").equals("10015") && retryCount <= 2) {
                            // 重新提交
                            retried = true;
                            submitChange(oldPwd, newPwd, confirmPwd, true);
                        } else {
                            callback.showToast(errInfo.getString("err_msg"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onError(String errInfo) {
                // Any transport error is retried once under the same counter.
                if (callback != null) {
                    retryCount++;
                    if (retryCount <= 2) {
                        retried = true;
                        submitChange(oldPwd, newPwd, confirmPwd, true);
                    } else {
                        callback.showToast(errInfo);
                    }
                }
            }

            @Override
            protected void onSuccess(Object response) {
                onChangeSuccess((JSONObject) response);
            }

            @Override
            protected void onFinish() {
                // Runs after every response; one that triggered a retry leaves the retry's loading
                // dialog up.
                if (callback != null && !retried) {
                    // A response that started a retry leaves the loading dialog for the retry's
                    // own onFinish to hide.
                    callback.hideLoading();
                }
            }

            protected void onChangeSuccess(JSONObject data) {
                if (callback != null) {
                    // The toast comes first, then the credentials are cleared before switchAccount
                    // runs.
                    callback.showToast("密码修改成功，请重新登录");
                    // 清除登录数据
                    SdkPrefsStore.getInstance().clearLoginCredentials(
                            getActivity().getApplicationContext());
                    callback.switchAccount();
                }
            }

        });
    }

}
