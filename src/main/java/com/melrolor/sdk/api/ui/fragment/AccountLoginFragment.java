/*
 * Username-and-password login page that also starts QQ or WeChat login and leads to registration
 * and phone login. createView wires six controls to this fragment as click listener, and
 * onViewClick dispatches by view id, sending most actions to the host activity's callback. On
 * setup the first stored login is filled in. The more button opens a drop-down of all stored
 * logins: an account-password entry fills the fields, while a QQ or WX entry starts that login
 * with the stored record.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.network.SdkApiClient;
import com.melrolor.sdk.api.network.SdkPrefsStore;
import com.melrolor.sdk.api.ui.adapter.EditPopAdapter;

import java.util.ArrayList;

/**
 * <p>文件描述：账号密码登录界面<p>
 */
public class AccountLoginFragment extends BaseFragment {

    /** 账号输入框 */
    private EditText accountEdit;

    /** 密码输入框 */
    private EditText passwordEdit;

    /** 已保存账号的下拉框 */
    private PopupWindow accountPopup;

    /** 获取当前的UI实例 */
    public static AccountLoginFragment newInstance() {
        return new AccountLoginFragment();
    }

    @Override
    protected View createView() {
        // 加载布局文件
        View root = inflateLayout("gz_fragment_accountlogin");
        accountEdit = root.findViewById(getViewId("gz_login_et_account"));
        passwordEdit = root.findViewById(getViewId("gz_login_et_pwd"));
        root.findViewById(getViewId("gz_login_btn_more")).setOnClickListener(this);
        root.findViewById(getViewId("gz_login_btn_login")).setOnClickListener(this);
        root.findViewById(getViewId("gz_login_btn_qq")).setOnClickListener(this);
        root.findViewById(getViewId("gz_login_btn_wx")).setOnClickListener(this);
        root.findViewById(getViewId("gz_login_tv_register")).setOnClickListener(this);
        root.findViewById(getViewId("gz_login_tv_phone")).setOnClickListener(this);
        return root;
    }

    @Override
    protected void initViews() {
        setTitle(getStringId("gz_fragment_accountlogin_title"));
        // 默认填入最近登录的账号
        ArrayList<UserLogin> userLogins = SdkPrefsStore.getInstance().getAllUserLogins(getActivity().getApplicationContext());
        // With no stored logins, both fields stay empty.
        if (userLogins.size() > 0) {
            fillAccount(userLogins.get(0));
        }
    }

    @Override
    protected void onViewClick(int viewId) {
        if (viewId == getViewId("gz_login_btn_more")) {
            showAccountPopup();
        } else if (viewId == getViewId("gz_login_btn_login")) {
            // For each login button, the click is reported before the action starts.
            SdkApiClient.API.reportClick(getActivity().getApplicationContext(), "login_btn_login", null);
            accountLogin(accountEdit, passwordEdit, "1");
        } else if (viewId == getViewId("gz_login_btn_qq")) {
            SdkApiClient.API.reportClick(getActivity().getApplicationContext(), "login_btn_qq", null);
            // null makes the host start a new QQ authorisation rather than reuse a saved one.
            callback.onQqLogin(null);
        } else if (viewId == getViewId("gz_login_btn_wx")) {
            SdkApiClient.API.reportClick(getActivity().getApplicationContext(), "login_btn_wx", null);
            callback.onWxLogin(null);
        } else if (viewId == getViewId("gz_login_tv_register")) {
            callback.showRegister();
        } else if (viewId == getViewId("gz_login_tv_phone")) {
            callback.showPhoneLogin();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The popup is dismissed together with the view, so it does not stay on screen after its
        // anchor is gone.
        if (accountPopup != null) accountPopup.dismiss();
    }

    /** 账号输入框下显示已保存的账号，点选后填入；QQ、微信账号直接登录 */
    private void showAccountPopup() {
        ArrayList<UserLogin> userLogins = SdkPrefsStore.getInstance().getAllUserLogins(getActivity().getApplicationContext());
        // No stored logins gives a toast and no popup.
        if (userLogins.size() <= 0) {
            callback.showToast(getString(getStringId("gz_login_wbczh")));
            return;
        }
        // The logins are read again on every open, so the drop-down reflects the store at that
        // moment.
        final EditPopAdapter adapter = new EditPopAdapter(userLogins, getActivity());
        ListView listView = new ListView(getActivity());
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(adapter);
        // The last argument makes the popup focusable, so it takes input focus and the back key
        // closes it.
        accountPopup = new PopupWindow(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissed first, so the popup is gone before any login flow starts.
                accountPopup.dismiss();
                UserLogin userLogin = (UserLogin) adapter.getItem(position);
                if ("QQ".equals(userLogin.getSource())) {
                    callback.onQqLogin(userLogin);
                } else if ("WX".equals(userLogin.getSource())) {
                    callback.onWxLogin(userLogin);
                } else {
                    fillAccount(userLogin);
                }
            }
        });
        // Touches outside the popup close it.
        accountPopup.setOutsideTouchable(true);
        accountPopup.showAsDropDown(accountEdit);
    }

    /** 填入账号登录的账号和密码（QQ、微信账号不填） */
    private void fillAccount(UserLogin userLogin) {
        // QQ and WX records, and any record with an empty user name, are ignored, so the fields
        // keep what they held.
        if (!"QQ".equals(userLogin.getSource()) && !"WX".equals(userLogin.getSource()) && !TextUtils.isEmpty(userLogin.getUserName())) {
            accountEdit.setText(userLogin.getUserName());
            passwordEdit.setText(userLogin.getPassword());
        }
    }
}
