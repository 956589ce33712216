/*
 * Lists the saved logins so the user can pick another account, and offers switch and menu buttons,
 * all routed through the host activity's callback. Clicking a different saved login records it and
 * then switches account.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.network.SdkPrefsStore;
import com.melrolor.sdk.api.ui.adapter.AccountAdapter;
import com.melrolor.sdk.api.util.ResourceUtils;

/**
 * <p>文件描述：个人中心的账号界面：已保存的账号（点选切换、删除）、账号管理和切换账号<p>
 */
public class AccountFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /** 账号列表 */
    private ListView accountList;

    private AccountAdapter adapter;

    /** 获取当前的UI实例 */
    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    @Override
    protected View createView() {
        // 加载布局文件
        View root = inflateLayout("gz_fragment_account");
        accountList = root.findViewById(getViewId("gz_account_lv"));
        root.findViewById(getViewId("gz_account_btn_switch")).setOnClickListener(this);
        root.findViewById(getViewId("gz_account_btn_menu")).setOnClickListener(this);
        return root;
    }

    @Override
    protected void initViews() {
        setTitle(getStringId("gz_fragment_account_title"));
        // The logins are read once here; the adapter is not refilled elsewhere in this page.
        adapter = new AccountAdapter(SdkPrefsStore.getInstance().getAllUserLogins(getActivity().getApplicationContext()), getActivity());
        accountList.setAdapter(adapter);
        accountList.setOnItemClickListener(this);
    }

    @Override
    protected void onViewClick(int viewId) {
        if (viewId == getViewId("gz_account_btn_switch")) {
            callback.switchAccount();
        } else if (viewId == getViewId("gz_account_btn_menu")) {
            // 0 asks the host for the account menu page.
            callback.showMenuItem(0);
        }
    }

    /**
     * 点选其他账号：记为最近登录的账号后切换账号，登录界面随即填入该账号。
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserLogin userLogin = (UserLogin) adapter.getItem(position);
        // The login flagged as default is skipped, so tapping it neither saves nor switches.
        if (userLogin.isDefaultLogin()) {
            return;
        }
        userLogin.setDateTime(ResourceUtils.getCurrentTime());
        // Saved before switchAccount, so the updated time is stored by the time the account is
        // switched.
        callback.saveLogin(userLogin);
        callback.switchAccount();
    }
}
