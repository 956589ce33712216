/*
 * Account menu with three buttons: two open further pages through showMenuItem with indexes 1 and
 * 2, and the third asks the activity to switch account.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.view.View;

/**
 * <p>文件描述：账号菜单：修改密码、绑定手机、切换账号<p>
 */
public class MenuFragment extends BaseFragment {

    private View changePwdButton;
    private View bindPhoneButton;
    private View switchButton;

    public static MenuFragment newInstance() {
        return new MenuFragment();
    }

    @Override
    protected View createView() {
        View root = inflateLayout("gz_fragment_menu");
        changePwdButton = root.findViewById(getViewId("gz_menu_btn_changepwd"));
        bindPhoneButton = root.findViewById(getViewId("gz_menu_btn_bindphone"));
        switchButton = root.findViewById(getViewId("gz_menu_btn_switch"));
        return root;
    }

    @Override
    protected void initViews() {
        setTitle(getStringId("gz_fragment_menu_title"));
        changePwdButton.setOnClickListener(this);
        bindPhoneButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
    }

    @Override
    protected void onViewClick(int viewId) {
        // Once detached, the callback is null and every click is ignored.
        if (callback == null) {
            return;
        }
        if (viewId == getViewId("gz_menu_btn_changepwd")) {
            // The numbers are the indexes passed to the activity's showMenuItem: 1 for change
            // password, 2 for bind phone.
            callback.showMenuItem(1);
        } else if (viewId == getViewId("gz_menu_btn_bindphone")) {
            callback.showMenuItem(2);
        } else if (viewId == getViewId("gz_menu_btn_switch")) {
            callback.switchAccount();
        }
    }
}
