/*
 * Collects a contact and a feedback text and submits them. A click on submit checks both trimmed
 * fields in order and toasts the first empty one, then shows loading and sends the request. The
 * shared screen callback toasts server or network errors and hides the loading when the request
 * ends, while success thanks the user and closes the page.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melrolor.sdk.api.network.SdkApiClient;

import org.json.JSONObject;

/**
 * <p>文件描述：意见反馈：联系方式和内容<p>
 */
public class FeedbackFragment extends BaseFragment {

    private EditText contactEdit;
    private EditText msgEdit;
    private Button submitButton;

    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    @Override
    protected View createView() {
        View root = inflateLayout("gz_fragment_feedback");
        contactEdit = root.findViewById(getViewId("gz_feedback_et_contact"));
        msgEdit = root.findViewById(getViewId("gz_feedback_et_msg"));
        submitButton = root.findViewById(getViewId("gz_feedback_btn_submit"));
        return root;
    }

    @Override
    protected void initViews() {
        setTitle(getStringId("gz_fragment_feedback_title"));
        submitButton.setOnClickListener(this);
    }

    @Override
    protected void onViewClick(int viewId) {
        if (viewId == getViewId("gz_feedback_btn_submit")) {
            String contact = contactEdit.getText().toString().trim();
            if (TextUtils.isEmpty(contact)) {
                callback.showToast("请输入联系方式");
                return;
            }
            String msg = msgEdit.getText().toString().trim();
            if (TextUtils.isEmpty(msg)) {
                callback.showToast("请输入反馈内容");
                return;
            }
            // Reached only when both fields hold non-blank text; whitespace-only input counts as
            // empty because it is trimmed first.
            submit(contact, msg);
        }
    }

    private void submit(String contact, String msg) {
        // The loading shown here is hidden by ScreenCallback.onFinish, whatever the outcome.
        callback.showLoading();
        SdkApiClient.API.addFeedback(getActivity().getApplicationContext(), contact, msg, "", new ScreenCallback<JSONObject>() {
            @Override
            protected JSONObject parse(JSONObject json) {
                // The response is passed through unchanged, and onSuccess does not read it.
                return json;
            }

            @Override
            protected void onSuccess(JSONObject result) {
                if (callback != null) {
                    callback.showToast("反馈提交成功，感谢您的意见");
                    callback.closeFragment(FeedbackFragment.this);
                }
            }
        });
    }
}
