/*
 * Shows four share buttons from the gz_fragment_share layout and turns a click on one of them into
 * callback.shareContent, passing that button's index in BUTTONS as the share type. createView must
 * run before initViews, because initViews looks up the buttons inside root.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.view.View;

/**
 * <p>文件描述：分享游戏：微信、QQ、复制链接、系统分享<p>
 */
public class ShareFragment extends BaseFragment {

    /**
     * The order of this array is the share type sent to shareContent, so reordering or inserting
     * names changes the type each button sends.
     */
    private static final String[] BUTTONS = {"gz_share_btn_wx", "gz_share_btn_qq", "gz_share_btn_copy", "gz_share_btn_more"};

    private View root;

    public static ShareFragment newInstance() {
        return new ShareFragment();
    }

    @Override
    protected View createView() {
        root = inflateLayout("gz_fragment_share");
        return root;
    }

    @Override
    protected void initViews() {
        setTitle(getStringId("gz_fragment_share_title"));
        for (String button : BUTTONS) {
            root.findViewById(getViewId(button)).setOnClickListener(this);
        }
    }

    @Override
    protected void onViewClick(int viewId) {
        // With no callback set, a click does nothing.
        if (callback == null) {
            return;
        }
        // 按钮的顺序即分享类型：0 微信，1 QQ，2 复制链接，3 系统分享
        for (int type = 0; type < BUTTONS.length; type++) {
            if (viewId == getViewId(BUTTONS[type])) {
                callback.shareContent(type);
            }
        }
    }
}
