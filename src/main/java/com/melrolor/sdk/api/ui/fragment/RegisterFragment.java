/*
 * Registration page whose button sends the entered account and password through
 * BaseFragment.accountLogin, which first checks both for blanks. The QQ and WeChat buttons hand
 * off to the activity's third-party login, and a link returns to account login.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.EditText;

import com.melrolor.sdk.api.network.SdkApiClient;

/**
 * <p>文件描述：注册账号界面<p>
 */
public class RegisterFragment extends BaseFragment {

    /** 账号输入框 */
    private EditText accountEdit;

    /** 密码输入框 */
    private EditText passwordEdit;

    /** 获取当前的UI实例 */
    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    @Override
    protected View createView() {
        // 加载布局文件
        View root = inflateLayout("gz_fragment_register");
        accountEdit = root.findViewById(getViewId("gz_reg_et_account"));
        passwordEdit = root.findViewById(getViewId("gz_reg_et_pwd"));
        root.findViewById(getViewId("gz_reg_btn_reg")).setOnClickListener(this);
        root.findViewById(getViewId("gz_reg_btn_qq")).setOnClickListener(this);
        root.findViewById(getViewId("gz_reg_btn_wx")).setOnClickListener(this);
        root.findViewById(getViewId("gz_reg_tv_login")).setOnClickListener(this);
        return root;
    }

    @Override
    protected void initViews() {
        setTitle(getStringId("gz_fragment_register_title"));
    }

    @Override
    protected void onViewClick(int viewId) {
        if (viewId == getViewId("gz_reg_btn_reg")) {
            // Each button reports its click before acting, so the count includes attempts that
            // fail validation.
            SdkApiClient.API.reportClick(getActivity().getApplicationContext(), "reg_btn_confirm_reg", null);
            accountLogin(accountEdit, passwordEdit, "0"); // is_login 不为 "1" 时服务器注册该账号并登录
        } else if (viewId == getViewId("gz_reg_btn_qq")) {
            SdkApiClient.API.reportClick(getActivity().getApplicationContext(), "reg_btn_qq", null);
            // QQ and WeChat logins are started through the activity with a null argument; no input
            // from this page is passed.
            callback.onQqLogin(null);
        } else if (viewId == getViewId("gz_reg_btn_wx")) {
            SdkApiClient.API.reportClick(getActivity().getApplicationContext(), "reg_btn_wx", null);
            callback.onWxLogin(null);
        } else if (viewId == getViewId("gz_reg_tv_login")) {
            // Goes back to the account login page through the activity.
            callback.showAccountLogin();
        }
    }
}
