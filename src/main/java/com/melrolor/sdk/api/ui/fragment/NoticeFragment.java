/*
 * Lists the user's messages and opens one in a dialog on tap. initViews requests the list, and the
 * response's data.list array is rendered as one row per message, or the empty-state view is shown
 * when there are none. Opening a message also sends a read report whose result is ignored. Closing
 * from the title bar hides the notice page through the activity instead of closing the fragment.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolor.sdk.api.network.ApiCallback;
import com.melrolor.sdk.api.network.SdkApiClient;
import com.melrolor.sdk.api.ui.view.DialogContent;
import com.melrolor.sdk.api.ui.view.MessageDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>文件描述：用户消息列表，点开一条即标记为已读<p>
 */
public class NoticeFragment extends BaseFragment {

    private LinearLayout listLayout;

    public static NoticeFragment newInstance() {
        return new NoticeFragment();
    }

    @Override
    protected View createView() {
        View root = inflateLayout("gz_fragment_notice");
        listLayout = root.findViewById(getViewId("gz_notice_linl_list"));
        return root;
    }

    @Override
    protected void initViews() {
        setTitle(getStringId("gz_fragment_notice_title"));
        SdkApiClient.API.getUserMsg(getActivity().getApplicationContext(), new ScreenCallback<JSONArray>() {
            @Override
            protected JSONArray parse(JSONObject json) {
                // A missing data object or list yields null, which showMessages treats like an
                // empty list.
                return json.optJSONObject("data") == null ? null : json.optJSONObject("data").optJSONArray("list");
            }

            @Override
            protected void onSuccess(JSONArray messages) {
                // The response can arrive after the page is gone, and without an activity there is
                // nothing to inflate rows with.
                if (getActivity() != null) {
                    showMessages(messages);
                }
            }
        });
    }

    @Override
    protected void handleClose() {
        if (callback != null) {
            callback.hideNotice();
        }
    }

    private void showMessages(JSONArray messages) {
        // Old rows are removed so that a second call does not append to the first.
        listLayout.removeAllViews();
        if (messages == null || messages.length() == 0) {
            showEmptyState();
            return;
        }
        hideEmptyState();
        for (int i = 0; i < messages.length(); i++) {
            try {
                final JSONObject message = messages.getJSONObject(i);
                TextView row = (TextView) inflateLayout("gz_item_notice");
                // getString throws when a title is missing, so that message gets no row while the
                // others still do.
                row.setText(message.getString("title"));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openMessage(message);
                    }
                });
                listLayout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** 显示消息内容并通知后台标记为已读 */
    private void openMessage(JSONObject message) {
        // Both click handlers are empty; the dialog only displays the message's title and text.
        new MessageDialog(getActivity(), new DialogContent(message.optString("title"), message.optString("message"), "关闭", null),
                new MessageDialog.OnMessageDialogClickListener() {
                    @Override
                    public void onLeftClick(View v) {
                    }

                    @Override
                    public void onRightClick(View v) {
                    }
                }).show();
        // The read report goes out as soon as the dialog opens, and every outcome handler is
        // empty, so failures are silent and no loading or toast is involved.
        SdkApiClient.API.readUserMsg(getActivity().getApplicationContext(), message.optString("id"), message.optString("msg_type"), new ApiCallback<Object>() {
            @Override
            protected Object parse(JSONObject json) {
                return json;
            }

            @Override
            protected void onSuccess(Object result) {
            }

            @Override
            protected void onFailure(JSONObject json) {
            }

            @Override
            protected void onError(String msg) {
            }

            @Override
            protected void onFinish() {
            }
        });
    }
}
