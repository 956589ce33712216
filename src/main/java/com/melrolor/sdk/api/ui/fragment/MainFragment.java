/*
 * Personal centre page that shows the logged-in user's id, a phone line, a message badge and a
 * menu of six entries. initViews reads the stored user, builds the menu rows and sets the badge
 * from the unread counts kept in FloatMenuView's static fields, which clearBadge also writes. The
 * phone line is filled only through showUserInfo, which MainFragmentListener calls when an
 * account-info response arrives. Menu taps and the message entry are handed to the hosting
 * activity through the callback.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.ApiListener;
import com.melrolor.sdk.api.network.SdkApiClient;
import com.melrolor.sdk.api.network.SdkPrefsStore;
import com.melrolor.sdk.api.ui.adapter.MenuItem;
import com.melrolor.sdk.api.ui.view.FloatMenuView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>文件描述：个人中心：账号信息、消息角标和菜单<p>
 */
public class MainFragment extends BaseFragment {

    private TextView accountText;
    private TextView phoneText;
    private TextView msgText;
    private TextView badgeText;
    private LinearLayout menuLayout;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    protected View createView() {
        View root = inflateLayout("gz_fragment_main");
        accountText = root.findViewById(getViewId("gz_main_tv_account"));
        phoneText = root.findViewById(getViewId("gz_main_tv_phone"));
        msgText = root.findViewById(getViewId("gz_main_tv_msg"));
        badgeText = root.findViewById(getViewId("gz_main_tv_badge"));
        menuLayout = root.findViewById(getViewId("gz_main_linl_menu"));
        return root;
    }

    @Override
    protected void initViews() {
        setTitle(getStringId("gz_fragment_main_title"));
        msgText.setOnClickListener(this);
        Users user = SdkPrefsStore.getInstance().getUser(getActivity().getApplicationContext());
        // With no stored user, the id is formatted with an empty string instead of failing.
        accountText.setText(getString(getStringId("gz_fragment_main_id"), user == null ? "" : user.getUser_id()));
        showMenu();
        // The badge shows the sum of the two unread counters; for example, 2 messages and 3
        // customer-service messages give "5".
        setBadge(FloatMenuView.unreadMessage + FloatMenuView.unreadKefu);
    }

    @Override
    protected void onViewClick(int viewId) {
        if (viewId == getViewId("gz_main_tv_msg") && callback != null) {
            callback.showNotice();
        }
    }

    private void showMenu() {
        List<MenuItem> items = new ArrayList<MenuItem>();
        items.add(new MenuItem(0, getString(getStringId("gz_fragment_main_menu_account")), null));
        items.add(new MenuItem(1, getString(getStringId("gz_fragment_main_menu_kefu")), null));
        items.add(new MenuItem(2, getString(getStringId("gz_fragment_main_menu_gzh")), null));
        // Only the entry with id 3 carries a URL, taken from resolveUrl; the other entries pass
        // null.
        items.add(new MenuItem(3, getString(getStringId("gz_fragment_main_menu_vip")), SdkApiClient.API.resolveUrl("/login/Message/msgVip")));
        items.add(new MenuItem(4, getString(getStringId("gz_fragment_main_menu_realname")), null));
        items.add(new MenuItem(5, getString(getStringId("gz_fragment_main_menu_share")), null));
        // Clearing first keeps rows from doubling if the menu is built again.
        menuLayout.removeAllViews();
        for (final MenuItem item : items) {
            TextView row = (TextView) inflateLayout("gz_item_menu");
            row.setText(item.getTitle());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onMenuItemClick(item);
                    }
                }
            });
            menuLayout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /** 显示账号信息接口返回的数据 */
    private void showUserInfo(JSONObject info) {
        // The view fields are set in createView, so a response that arrives before then finds
        // phoneText null and is dropped.
        if (phoneText == null) {
            return;
        }
        // The phone line uses the "openid" field of the response, and an empty or missing value
        // shows the "none" string instead.
        String phone = info.optString("openid");
        phoneText.setText(getString(getStringId("gz_fragment_main_phone"),
                TextUtils.isEmpty(phone) ? getString(getStringId("gz_fragment_main_phone_none")) : phone));
    }

    /** 设置消息角标，0 及以下隐藏 */
    public void setBadge(int count) {
        if (badgeText == null) {
            return;
        }
        // Zero or negative counts hide the badge instead of showing "0".
        if (count > 0) {
            badgeText.setText(String.valueOf(count));
            badgeText.setVisibility(View.VISIBLE);
        } else {
            badgeText.setVisibility(View.GONE);
        }
    }

    /** 客服消息已读：客服未读数置为 unreadKefu，并刷新角标 */
    public void clearBadge(int unreadKefu) {
        // The customer-service counter is shared static state, so setting it here also changes
        // what later sums read; for example, with 2 unread messages, clearBadge(0) leaves the
        // badge at 2.
        FloatMenuView.unreadKefu = unreadKefu;
        setBadge(FloatMenuView.unreadMessage + FloatMenuView.unreadKefu);
    }

    /**
     * 账号信息请求的回调，采用弱引用持有外部Fragment
     */
    public static class MainFragmentListener implements ApiListener {
        /**
         * A weak reference, so a pending request does not keep a closed page in memory.
         */
        private WeakReference<MainFragment> fragmentRef;

        public MainFragmentListener(MainFragment fragment) {
            fragmentRef = new WeakReference<MainFragment>(fragment);
        }

        @Override
        public void onSuccess(int code, String msg) {
            MainFragment fragment = fragmentRef.get();
            // Results are dropped when the fragment has been collected or is no longer attached to
            // an activity, since showUserInfo needs getString.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            try {
                // The msg text is parsed as JSON, and a malformed body is only logged.
                fragment.showUserInfo(new JSONObject(msg));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int code, String msg) {
            MainFragment fragment = fragmentRef.get();
            // A failure needs only the callback, so it toasts even if the view is gone, but not
            // after detach, when callback is null.
            if (fragment != null && fragment.callback != null) {
                fragment.callback.showToast(msg);
            }
        }
    }
}
