/*
 * Builds a help screen that fetches FAQ data through SdkApiClient, lists the questions, renders a
 * row of contact entries and stores a chat URL for later use. initViews creates the backing list
 * and adapter and then calls onRefresh, which starts the request, and a swipe gesture re-runs the
 * same request. The static FaqCallback holds the fragment only weakly. On success it fills the
 * contact row through showQqGroups, saves the chat URL through SdkPrefsStore, and replaces the
 * question list in place so the adapter, which shares that list, sees the change. Taps on list
 * rows and on the two header rows are routed to the host callback.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.ApiCallback;
import com.melrolor.sdk.api.network.SdkApiClient;
import com.melrolor.sdk.api.network.SdkPrefsStore;
import com.melrolor.sdk.api.ui.adapter.Question;
import com.melrolor.sdk.api.ui.adapter.QuestionAdapter;
import com.melrolor.sdk.api.util.DeviceInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KefuFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
    private LinearLayout llFeedback;
    private LinearLayout llOnlineService;
    private SwipeRefreshLayout swipeRefresh;
    private ListView listView;
    private LinearLayout qqContainer;
    /**
     * This is the same list object handed to QuestionAdapter in initViews. FaqCallback clears and
     * refills it rather than replacing it, so the adapter keeps seeing current data, and
     * onItemClick indexes into it by row position.
     */
    private List<Question> questions;
    private QuestionAdapter adapter;

    public static KefuFragment newInstance() {
        return new KefuFragment();
    }

    @Override
    protected View createView() {
        // The layout and views are looked up by string name through inflateLayout and getViewId,
        // so these names must match the ones defined in gz_fragment_kefu.
        View root = inflateLayout("gz_fragment_kefu");
        llFeedback = root.findViewById(getViewId("gz_kefu_linl_yjfk"));
        llOnlineService = root.findViewById(getViewId("gz_kefu_linl_rgkf"));
        swipeRefresh = root.findViewById(getViewId("gz_kefu_srl"));
        listView = root.findViewById(getViewId("gz_kefu_lv"));
        qqContainer = root.findViewById(getViewId("gz_kefu_linl_qqqs"));
        swipeRefresh.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        llFeedback.setOnClickListener(this);
        llOnlineService.setOnClickListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_orange_light,
                android.R.color.holo_green_light,
                android.R.color.holo_red_light,
                android.R.color.holo_blue_bright);
        return root;
    }

    /**
     * Rebuilds the contact row from the array. Each element needs name, qq and url strings. An
     * element missing any of them throws JSONException before addView, which is printed and
     * skipped, so later elements still show. A null array, a detached fragment or a missing
     * container leaves the row untouched.
     */
    private void showQqGroups(JSONArray qqs) {
        if (qqs != null && getActivity() != null) {
            if (qqContainer == null) return;
            // Clears the entries from a previous refresh so that repeated pulls don't stack
            // duplicate views.
            qqContainer.removeAllViews();
            // One LayoutParams instance is shared by every TextView, and its left margin is
            // reassigned to the same 12dp value on each pass.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            for (int i = 0; i < qqs.length(); i++) {
                try {
                    final JSONObject item = qqs.getJSONObject(i);
                    params.leftMargin = DeviceInfo.dpToPx(getResources(), 12);
                    TextView textView = new TextView(qqContainer.getContext());
                    textView.setLayoutParams(params);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextColor(getColorValue("gz_color_txt_6767"));
                    textView.setTextSize(12);
                    // Only the qq value is wrapped in underline and font tags, and the whole
                    // string is parsed as HTML. For example, name "Group " and qq "123" render as
                    // plain "Group " followed by an underlined, colored "123".
                    String con = item.getString("name") + "<u><font color='#ff8338'>" + item.getString("qq") + "</font></u>";
                    // The single-argument Html.fromHtml is deprecated from API 24 (N), so the
                    // flagged overload is used there, with FROM_HTML_MODE_LEGACY matching the
                    // older behaviour.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        textView.setText(Html.fromHtml(con, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        textView.setText(Html.fromHtml(con));
                    }
                    // Read once while building the row. At click time, an empty url copies the qq
                    // value to the clipboard, and any other url goes to callback.openUrl.
                    final String url = item.getString("url");
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (TextUtils.isEmpty(url)) {
                                try {
                                    if (getActivity() != null) {
                                        ClipboardManager cm = (ClipboardManager) getActivity().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                        // qq is read again from the captured item when the entry
                                        // is clicked. The ClipData label "text" is only a
                                        // description, not the copied content.
                                        ClipData clipData = ClipData.newPlainText("text", item.getString("qq"));
                                        cm.setPrimaryClip(clipData);
                                        if (callback != null)
                                            callback.showToast("已将号码复制到剪切板");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (callback != null) callback.openUrl(url, false);
                            }
                        }
                    });
                    qqContainer.addView(textView);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing without a host callback. Ids are resolved by name on every call because they
     * are not compile-time constants here. The online-service row opens a page titled with the
     * gz_fragment_kefu_rgkf string, and only when the stored chat URL is non-empty.
     */
    @Override
    protected void onViewClick(int id) {
        if (callback == null) return;
        if (id == getViewId("gz_kefu_linl_yjfk")) {
            callback.openFeedback();
        } else if (id == getViewId("gz_kefu_linl_rgkf")) {
            String url = SdkPrefsStore.getInstance().getKefuChatUrl(getActivity().getApplicationContext());
            if (!TextUtils.isEmpty(url)) {
                callback.openWeb(getString(getStringId("gz_fragment_kefu_rgkf")), url);
            }
        }
    }

    /**
     * Uses listView, so it must run after createView. The list and adapter must exist before
     * onRefresh, because the response handler writes into questions and notifies adapter.
     */
    @Override
    protected void initViews() {
        setTitle(getStringId("gz_fragment_kefu_title"));
        questions = new ArrayList<Question>();
        adapter = new QuestionAdapter(questions, getActivity());
        listView.setAdapter(adapter);
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // Shown here as well because initViews calls this directly, not only on a swipe.
        swipeRefresh.setRefreshing(true);
        // Each call creates a new FaqCallback, so overlapping refreshes each apply their own
        // response, and the last one to arrive decides what the list shows.
        SdkApiClient.API.getFaqService(getActivity().getApplicationContext(), new FaqCallback(this));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (callback != null) {
            Question q = questions.get(position);
            callback.openWeb(q.getQuestion(), SdkApiClient.API.getFaqDetailUrl(q.getId()));
        }
    }

    /**
     * 采用弱引用持有外部Fragment，避免请求回调引起内存泄露
     */
    private static class FaqCallback extends ApiCallback {
        /**
         * Every handler checks get() before touching the fragment, because the referent is gone
         * once the fragment is collected.
         */
        private WeakReference<KefuFragment> fragmentRef;

        FaqCallback(KefuFragment fragment) {
            fragmentRef = new WeakReference<KefuFragment>(fragment);
        }

        /**
         * Acts as an identity hook: the whole response, including its data envelope, is passed on,
         * and handleFaqData unwraps data itself.
         */
        protected JSONObject extractData(JSONObject jsonObject) {
            return jsonObject;
        }

        @Override
        protected Object parse(JSONObject jsonObject) {
            return extractData(jsonObject);
        }

        /**
         * Parses into a fresh local list and swaps it into the shared list only at the end. A
         * JSONException midway keeps the questions parsed before it and still refreshes the
         * adapter. If data itself is missing, the list ends up empty.
         */
        protected void handleFaqData(JSONObject jsonObject) {
            if (fragmentRef != null && fragmentRef.get() != null) {
                KefuFragment fragment = fragmentRef.get();
                // A detached fragment is skipped entirely, since every step below needs an
                // Activity context.
                if (fragment.getActivity() == null) return;
                List<Question> questions = new ArrayList<Question>();
                try {
                    JSONObject data = jsonObject.getJSONObject("data");
                    if (!data.isNull("qqquns")) {
                        fragment.showQqGroups(data.getJSONArray("qqquns"));
                    }
                    if (!data.isNull("chat_url")) {
                        String kefuUrl = data.getString("chat_url");
                        if (!TextUtils.isEmpty(kefuUrl)) {
                            // The query starts from the SDK's base params and adds user_id when a
                            // user is stored. gzyx_sign is removed before buildQueryFromJson
                            // appends the pairs to chat_url.
                            JSONObject params = SdkApiClient.API.getBaseParams(fragment.getActivity().getApplicationContext());
                            if (params != null) {
                                Users users = SdkPrefsStore.getInstance().getUser(fragment.getActivity().getApplicationContext());
                                if (users != null) params.put("user_id", users.getUser_id());
                                params.remove("gzyx_sign");
                                // The chat URL is stored, not opened; onViewClick reads it back
                                // later, so a tap before the first FAQ response succeeds does
                                // nothing.
                                SdkPrefsStore.getInstance().saveKefuChatUrl(fragment.getActivity().getApplicationContext(), SdkApiClient.API.buildQueryFromJson(kefuUrl, params));
                            }
                        }
                    }
                    if (!data.isNull("fqa")) {
                        JSONArray faqs = data.getJSONArray("fqa");
                        // Each entry needs question and id. A missing key aborts the loop but
                        // keeps the entries already added.
                        for (int i = 0; i < faqs.length(); i++) {
                            JSONObject item = faqs.getJSONObject(i);
                            Question question = new Question();
                            question.setQuestion(item.getString("question"));
                            question.setId(item.getString("id"));
                            questions.add(question);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even after a caught JSONException, so the screen shows this response's
                // questions rather than the previous ones.
                fragment.questions.clear();
                fragment.questions.addAll(questions);
                fragment.adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onSuccess(Object o) {
            // The cast holds because parse returns the response JSONObject unchanged.
            handleFaqData((JSONObject) o);
        }

        @Override
        protected void onFailure(JSONObject jsonObject) {
            // Shows the server's err_msg as a toast. A failure body without err_msg is only
            // printed.
            if (fragmentRef != null && fragmentRef.get() != null) {
                KefuFragment fragment = fragmentRef.get();
                try {
                    // callback is not null-checked here, unlike in the fragment's own
                    // handlers.
                    fragment.callback.showToast(jsonObject.getString("err_msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onError(String value) {
            if (fragmentRef != null && fragmentRef.get() != null) {
                KefuFragment fragment = fragmentRef.get();
                // Transport errors show the given text as a toast, provided the fragment is still
                // reachable.
                fragment.callback.showToast(value);
            }
        }

        @Override
        protected void onFinish() {
            // Stops the spinner that onRefresh started, but only while the fragment is still
            // reachable.
            if (fragmentRef != null && fragmentRef.get() != null) {
                KefuFragment fragment = fragmentRef.get();
                if (fragment.swipeRefresh.isRefreshing()) fragment.swipeRefresh.setRefreshing(false);
            }
        }
    }
}
