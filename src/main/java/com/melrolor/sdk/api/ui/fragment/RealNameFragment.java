/*
 * A PayFragment always created with both flags false, so it shows the default tip and closes
 * itself after success.
 */
package com.melrolor.sdk.api.ui.fragment;

/**
 * <p>文件描述：实名认证界面，按个人中心菜单的方式打开（不结束登录）<p>
 */
public class RealNameFragment extends PayFragment {

    public static RealNameFragment newInstance() {
        RealNameFragment fragment = new RealNameFragment();
        fragment.setArguments(createArguments(false, false));
        return fragment;
    }
}
