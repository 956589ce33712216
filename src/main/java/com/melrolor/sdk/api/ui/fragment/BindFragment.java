/*
 * Shows an update prompt built from a JSON string passed in the arguments. It offers an update
 * button that opens the download address and a later button that closes the page. When
 * force_update is 1, the later button is hidden and the title bar's back and close are ignored, so
 * the page can only be left by opening the download.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>文件描述：版本更新提示：打开下载地址；非强制更新时可以关闭<p>
 */
public class BindFragment extends BaseFragment {

    private Button updateButton;
    private Button laterButton;
    private boolean forceUpdate;
    private String downloadUrl;

    /** @param updateInfo 版本检查接口的返回（force_update、download_url） */
    public static BindFragment newInstance(String updateInfo) {
        // The raw JSON text is stored as it is and parsed only in initViews, after the view
        // exists.
        BindFragment fragment = new BindFragment();
        Bundle args = new Bundle();
        args.putString("UPDATE_INFO", updateInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createView() {
        View root = inflateLayout("gz_fragment_update");
        updateButton = root.findViewById(getViewId("gz_update_btn_update"));
        laterButton = root.findViewById(getViewId("gz_update_btn_later"));
        return root;
    }

    @Override
    protected void initViews() {
        setTitle(getStringId("gz_fragment_update_title"));
        try {
            JSONObject info = new JSONObject(getArguments().getString("UPDATE_INFO"));
            // Only the value 1 forces the update, and a missing key reads as 0. If parsing fails,
            // forceUpdate stays false and downloadUrl stays null.
            forceUpdate = info.optInt("force_update") == 1;
            downloadUrl = info.optString("download_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateButton.setOnClickListener(this);
        laterButton.setOnClickListener(this);
        laterButton.setVisibility(forceUpdate ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onViewClick(int viewId) {
        if (callback == null) {
            return;
        }
        // Ids are looked up by resource name on each click and compared with the clicked view's
        // id.
        if (viewId == getViewId("gz_update_btn_update")) {
            callback.openUrl(downloadUrl, false);
        } else if (viewId == getViewId("gz_update_btn_later")) {
            callback.closeFragment(this);
        }
    }

    @Override
    protected void handleBack() {
        if (!forceUpdate) {
            super.handleBack();
        }
    }

    @Override
    protected void handleClose() {
        if (!forceUpdate) {
            super.handleClose();
        }
    }
}
