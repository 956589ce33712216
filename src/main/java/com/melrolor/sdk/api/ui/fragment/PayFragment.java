/*
 * Real-name form that takes a name and an ID card number. Two boolean arguments set its behaviour:
 * the reverify flag swaps the tip text and sends type "1" instead of "0", and the finishLogin flag
 * decides whether success finishes the whole activity or only closes this page. Submission checks
 * both trimmed fields, shows loading and sends the request, while the shared screen callback
 * toasts errors and hides the loading.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolor.sdk.api.network.SdkApiClient;

import org.json.JSONObject;

/**
 * <p>文件描述：实名认证（身份证）界面<p>
 */
public class PayFragment extends BaseFragment {

    private TextView tipText;
    private EditText nameEdit;
    private EditText idCardEdit;
    private Button submitButton;

    /**
     * @param reverify    true 为重新认证
     * @param finishLogin true 时认证完成后结束界面
     */
    public static PayFragment newInstance(boolean reverify, boolean finishLogin) {
        PayFragment fragment = new PayFragment();
        fragment.setArguments(createArguments(reverify, finishLogin));
        return fragment;
    }

    /**
     * Shared with RealNameFragment, so both build the same argument keys.
     */
    protected static Bundle createArguments(boolean reverify, boolean finishLogin) {
        Bundle args = new Bundle();
        args.putBoolean("REAL_NAME_VISIBLE", reverify);
        args.putBoolean("REAL_NAME_FINISH_LOGIN", finishLogin);
        return args;
    }

    @Override
    protected View createView() {
        View root = inflateLayout("gz_fragment_realname");
        tipText = root.findViewById(getViewId("gz_realname_tv_tip"));
        nameEdit = root.findViewById(getViewId("gz_realname_et_name"));
        idCardEdit = root.findViewById(getViewId("gz_realname_et_idcard"));
        submitButton = root.findViewById(getViewId("gz_realname_btn_submit"));
        return root;
    }

    @Override
    protected void initViews() {
        setTitle(getStringId("gz_fragment_realname_title"));
        // Without reverify, the tip keeps the layout's own text.
        if (getArguments().getBoolean("REAL_NAME_VISIBLE")) {
            tipText.setText(getStringId("gz_fragment_realname_reverify"));
        }
        submitButton.setOnClickListener(this);
    }

    @Override
    protected void onViewClick(int viewId) {
        if (viewId == getViewId("gz_realname_btn_submit")) {
            String name = nameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                callback.showToast("请输入真实姓名");
                return;
            }
            String idCard = idCardEdit.getText().toString().trim();
            if (TextUtils.isEmpty(idCard)) {
                callback.showToast("请输入身份证号码");
                return;
            }
            submit(name, idCard);
        }
    }

    private void submit(String name, String idCard) {
        // The loading is hidden in ScreenCallback.onFinish after any outcome.
        callback.showLoading();
        // For example, newInstance(true, false) sends "1" and, on success, closes only this page.
        String type = getArguments().getBoolean("REAL_NAME_VISIBLE") ? "1" : "0";
        SdkApiClient.API.authIdCard(getActivity().getApplicationContext(), name, idCard, type, new ScreenCallback<JSONObject>() {
            @Override
            protected JSONObject parse(JSONObject json) {
                return json;
            }

            @Override
            protected void onSuccess(JSONObject result) {
                if (callback == null) {
                    return;
                }
                callback.showToast("实名认证成功");
                if (getArguments().getBoolean("REAL_NAME_FINISH_LOGIN")) {
                    // Ends the hosting activity instead of returning to a previous page.
                    getActivity().finish();
                } else {
                    callback.closeFragment(PayFragment.this);
                }
            }
        });
    }
}
