package com.melrolor.sdk.api.ui.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.network.ApiCallback;
import com.melrolor.sdk.api.network.SdkApiClient;
import com.melrolor.sdk.api.util.ResourceUtils;

import org.json.JSONObject;

/**
 * Base of the SDK pages: wraps the page's view in a frame with a title bar (back, title, close) and an empty-state view.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    /** The hosting activity, set while the page is attached. */
    protected ActivityCallback callback;

    private TextView titleView;
    private View emptyView;
    /**
     * Counts taps on the title toward the log page. It is reset only when that page opens, so taps
     * add up for as long as this instance lives.
     */
    private int adminTapCount;

    /** Takes the hosting activity as the callback. */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host that implements ActivityCallback is kept. Otherwise callback stays null and
        // every handler that checks it does nothing.
        if (context instanceof ActivityCallback) {
            callback = (ActivityCallback) context;
        }
    }

    /** Drops the callback. */
    @Override
    public void onDetach() {
        super.onDetach();
        // Requests can finish after this point. Their callbacks check callback for null and drop
        // the result.
        callback = null;
    }

    /** The page's view from createView, inside the frame. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // createView runs before createFrame inflates the frame, so titleView and emptyView are
        // still null inside createView and setTitle there has no effect.
        return createFrame(createView());
    }

    /** Runs initViews once the view exists. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The frame exists by now, so setTitle and the empty-state calls in initViews take effect.
        initViews();
    }

    /** Puts the page's view into the frame: title bar, content and the empty-state view. */
    View createFrame(View content) {
        View frame = inflateLayout("gz_fragment_base");
        titleView = frame.findViewById(getViewId("gz_base_tv_title"));
        emptyView = frame.findViewById(getViewId("gz_base_tv_empty"));
        FrameLayout contentLayout = frame.findViewById(getViewId("gz_base_fl_content"));
        // Index 0 places the page's view beneath any views already in the content frame.
        contentLayout.addView(content, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frame.findViewById(getViewId("gz_base_btn_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        frame.findViewById(getViewId("gz_base_btn_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClose();
            }
        });
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The log page does not count taps, so it cannot open another log page over
                // itself.
                if (!isLogView()) {
                    showAdminDialog();
                }
            }
        });
        return frame;
    }

    /** Builds the page's own view (called from onCreateView). */
    protected abstract View createView();

    /** Called once the view exists: titles, listeners, first data. */
    protected void initViews() {
    }

    /** Click on a view that has this fragment as its listener, by view id. */
    protected void onViewClick(int viewId) {
    }

    /** Hands the click to onViewClick with the view's id. */
    @Override
    public void onClick(View v) {
        onViewClick(v.getId());
    }

    /** True only for the debug log page, which is shown straight over the activity content. */
    protected boolean isLogView() {
        return false;
    }

    /** Back button of the title bar. */
    protected void handleBack() {
        if (callback != null) {
            callback.onFragmentBack(this);
        }
    }

    /** Close button of the title bar. */
    protected void handleClose() {
        if (callback != null) {
            callback.closeFragment(this);
        }
    }

    /** Hidden tap on the title: after 7 taps opens the debug log page. */
    protected void showAdminDialog() {
        adminTapCount++;
        // "> 6" opens the page on the 7th tap, e.g. taps 1..7 take the count to 7. If callback is
        // null the count keeps growing, and the next tap with a host opens the page.
        if (adminTapCount > 6 && callback != null) {
            adminTapCount = 0;
            callback.showLogPage(getClass().getSimpleName());
        }
    }

    /** Sets the title from a string resource id. */
    protected void setTitle(int resId) {
        // Before createFrame has run this does nothing.
        if (titleView != null) {
            titleView.setText(resId);
        }
    }

    /** Sets the title text. */
    protected void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /** Shows the empty-state view over the content. */
    protected void showEmptyState() {
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /** Hides the empty-state view. */
    protected void hideEmptyState() {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /** Inflates the layout of that name. */
    protected View inflateLayout(String layoutName) {
        // The layout is inflated with no parent, so the layout_ attributes of its root are
        // dropped. Callers pass LayoutParams when adding the view.
        return LayoutInflater.from(getActivity()).inflate(ResourceUtils.getLayoutId(getActivity(), layoutName), null);
    }

    /** Id of the view of that name. */
    protected int getViewId(String idName) {
        return ResourceUtils.getViewId(getActivity(), idName);
    }

    /** Id of the string of that name. */
    protected int getStringId(String stringName) {
        return ResourceUtils.getStringId(getActivity(), stringName);
    }

    /** Colour value of the colour resource of that name. */
    protected int getColorValue(String colorName) {
        // getIdentifier returns 0 for an unknown name, and getColor(0) then throws
        // Resources.NotFoundException.
        return getResources().getColor(getResources().getIdentifier(colorName, "color", getActivity().getPackageName()));
    }

    /** 账号密码登录或注册：账号、密码均不为空时发出，isLogin 为 "1" 登录，否则注册 */
    protected void accountLogin(EditText accountEdit, EditText passwordEdit, String isLogin) {
        // Must run while attached, because callback and getActivity() are used unchecked. Input
        // that is only spaces counts as empty, and the trimmed values are sent.
        String account = accountEdit.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            callback.showToast(getString(getStringId("gz_login_zhbnwk")));
            return;
        }
        String password = passwordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            callback.showToast(getString(getStringId("gz_login_mmbnwk")));
            return;
        }
        UserLogin userLogin = new UserLogin();
        userLogin.setUserName(account);
        userLogin.setPassword(password);
        userLogin.setIsLogin(isLogin);
        SdkApiClient.API.accountLogin(getActivity().getApplicationContext(), userLogin, new LoginCallback(callback, userLogin));
    }

    /** A request of this screen: the server's err_msg or the network error is shown, and the loading hidden at the end. */
    protected abstract class ScreenCallback<T> extends ApiCallback<T> {
        @Override
        protected void onFailure(JSONObject json) {
            if (callback != null) {
                // optString gives "" when err_msg is missing, so an empty string reaches
                // showToast.
                callback.showToast(json.optString("err_msg"));
            }
        }

        @Override
        protected void onError(String msg) {
            if (callback != null) {
                callback.showToast(msg);
            }
        }

        @Override
        protected void onFinish() {
            // This pairs with the showLoading that callers make before the request. It runs even
            // when no loading was shown.
            if (callback != null) {
                callback.hideLoading();
            }
        }
    }
}
