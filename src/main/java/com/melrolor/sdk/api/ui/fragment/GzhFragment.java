/*
 * Shows a tip asking the user to follow a public account, with the account name colored through an
 * HTML font tag. From API 24 the flagged fromHtml overload is used in legacy mode; older systems
 * use the one-argument form, which only exists there.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

/**
 * <p>文件描述：关注公众号的提示界面<p>
 */
public class GzhFragment extends BaseFragment {

    private TextView tipsView;

    /** 获取当前的UI实例 */
    public static GzhFragment newInstance() {
        return new GzhFragment();
    }

    @Override
    protected View createView() {
        // 加载布局文件
        View root = inflateLayout("gz_fragment_gzh");
        tipsView = root.findViewById(getViewId("gz_gzh_tv_gzff2"));
        return root;
    }

    @Override
    protected void onViewClick(int viewId) { }

    @Override
    protected void initViews() {
        setTitle(getStringId("gz_fragment_gzh_title"));
        // The flag overload does not exist below API 24, so the version check must stay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tipsView.setText(Html.fromHtml(
                    "Ⅱ.微信搜索 <font color='#f43015'>“示例乐园”</font> 公众号进行关注",
                    Html.FROM_HTML_MODE_LEGACY));
        } else {
            tipsView.setText(Html.fromHtml(
                    "Ⅱ.微信搜索 <font color='#f43015'>“示例乐园”</font> 公众号进行关注"));
        }
    }
}
