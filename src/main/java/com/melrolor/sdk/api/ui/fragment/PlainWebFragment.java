package com.melrolor.sdk.api.ui.fragment;

/**
 * <p>文件描述：网页调用 showWindow 打开的普通网页窗口<p>
 */
public class PlainWebFragment extends WebFragment {

    public static PlainWebFragment newInstance(String title, String url) {
        PlainWebFragment fragment = new PlainWebFragment();
        // A WebFragment is built only for its argument bundle, so this page reads the same title
        // and url keys.
        fragment.setArguments(WebFragment.newInstance(title, url).getArguments());
        return fragment;
    }

    /** A window closes itself alone; the pages openWeb opened close through closeWebWindow. */
    @Override
    public void closeWindow() {
        // Clicks after detach leave the window open.
        if (callback != null) {
            callback.closeFragment(this);
        }
    }
}
