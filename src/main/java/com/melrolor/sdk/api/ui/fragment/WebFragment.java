/*
 * Hosts a ProgressWebView inside a fragment, loads the title and URL passed through newInstance,
 * and implements WebViewCallback. Most callback methods forward to the inherited callback when one
 * is set. payOrderId stores the order id itself, and sdkExpansion keeps a customer-service close
 * prompt that back and close show instead of leaving. A WebChromeClient draws load progress,
 * replaces JavaScript alerts with a native dialog and sends file-chooser requests through
 * startActivityForResult to onActivityResult. Loading the QQ web-login URL registers a broadcast
 * receiver that reloads a URL sent in an intent; onDestroyView unregisters it.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.network.SdkApiClient;
import com.melrolor.sdk.api.network.SdkPrefsStore;
import com.melrolor.sdk.api.ui.GameUiController;
import com.melrolor.sdk.api.ui.view.DialogContent;
import com.melrolor.sdk.api.ui.view.MessageDialog;
import com.melrolor.sdk.api.ui.view.ProgressWebView;
import com.melrolor.sdk.api.util.ResourceUtils;
import com.melrolor.sdk.api.util.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class WebFragment extends BaseFragment implements WebViewCallback {
    /**
     * Static, so the count carries across fragment instances for the life of the process; the
     * password dialog appears only from the seventh call onward.
     */
    private static int adminPromptCount = 0;
    private ProgressWebView webView;
    private UrlReloadReceiver urlReceiver;
    /**
     * Non-null while the page has asked for a confirmation before closing customer service; back
     * and close then show the dialog instead of leaving.
     */
    private JSONObject pendingKeFuJson;

    private ValueCallback<Uri> fileCallback;
    /**
     * Holds the chooser callback between onShowFileChooser and onActivityResult; it must be
     * answered exactly once and then cleared.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Request code the pre-Lollipop branch of onActivityResult expects.
     */
    private static final int ACTIVITY_RESULT_CODE = 2;
    /**
     * Last URL given to loadPage while the WebView existed; the admin dialog shows it as the
     * title.
     */
    private String currentUrl;

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(null);
            builder.setMessage(message);
            builder.setCancelable(false);
            // The dialog cannot be cancelled, so OK is the only way out, and result.confirm() is
            // what releases the page's blocked alert call.
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
            builder.show();
            return true; // 返回true 接管点击事件,取消默认窗口
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (webView != null) {
                // The bar stays visible until progress reaches 100. Values of 5 or less are not
                // applied, so a report of 3 leaves the bar at its previous value.
                if (newProgress < 100) {
                    webView.getProgressView().setVisibility(View.VISIBLE);
                    if (newProgress > 5) { // 显示进度到5%以上
                        webView.getProgressView().setProgress(newProgress);
                    }
                } else {
                    webView.getProgressView().setVisibility(View.GONE);
                }
            }

        }

        // For Android 5.0+
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean onShowFileChooser(WebView view,
                ValueCallback<Uri[]> filePath, FileChooserParams fileChooserParams) {

            boolean isSuccess = true;
            // Double check that we don't have any existing callbacks
            if (filePathCallback != null) {
                // A callback still pending is answered with null, so the page's earlier request
                // completes as cancelled before the new one replaces it.
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
            filePathCallback = filePath;

            Intent intent = fileChooserParams.createIntent();
            try {
                // Started on the activity with request code 100, so the result reaches
                // onActivityResult here only if the activity passes it on.
                getActivity().startActivityForResult(intent, 100);
            } catch (ActivityNotFoundException e) {
                // Clearing the callback and returning false tells the WebView no chooser opened,
                // so it finishes the page's request itself.
                filePathCallback = null;
                Toast.makeText(getActivity(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                isSuccess = false;
            }
            return isSuccess;
        }
    };

    public static WebFragment newInstance(String title, String url) {

        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString("WEB_TITLE", title);
        // These keys are read back in initViews.
        args.putString("WEB_LOAD_URL", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createView() {
        webView = new ProgressWebView(getActivity(), this);
        return webView;
    }

    // 监听返回键
    @Override
    protected void handleBack() {
        // The prompt stays set after a back press, so each back press shows it again until the
        // right button clears it.
        if (pendingKeFuJson != null) {
            showKeFuDialog(pendingKeFuJson);
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.handleBack();
        }

    }

    // 监听关闭按钮
    @Override
    protected void handleClose() {
        // Close shows the prompt only once and then clears it, so a second close goes to the base
        // handling.
        if (pendingKeFuJson != null) {
            showKeFuDialog(pendingKeFuJson);
            pendingKeFuJson = null;
        } else {
            super.handleClose();
        }
    }

    // 显示客服关闭确认弹窗，确认后通知页面关闭客服
    private void showKeFuDialog(JSONObject json) {
        // optString returns "" for any missing key, so a partial JSON object still builds a
        // dialog.
        DialogContent content = new DialogContent(json.optString("title"), json.optString("message"), json.optString("leftButton"), json.optString("rightButton"));
        MessageDialog dialog = new MessageDialog(getActivity(), content, new MessageDialog.OnMessageDialogClickListener() {
            @Override
            public void onLeftClick(View v) {

            }

            @Override
            public void onRightClick(View v) {
                pendingKeFuJson = null;
                // Only the right button clears the prompt and calls the page's closeKeFu function;
                // the left button leaves the state unchanged.
                webView.loadUrl("javascript:closeKeFu()");
            }
        });
        dialog.show();
    }

    @Override
    protected void showAdminDialog() {
        adminPromptCount++;
        // For example, the first six calls only count; the seventh and every later call shows the
        // dialog.
        if (adminPromptCount > 6) {
            final EditText input = new EditText(getActivity());
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder
                    .setTitle("请输入管理员密码")
                    .setView(input);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String value = input.getText().toString().trim();
                    String sGameId = SdkPrefsStore.getInstance().getString(getActivity(), "game_id");
                    // The input, trimmed, is compared with a fixed prefix joined to the stored
                    // game_id; a match replaces the title with the current URL.
                    if (value.equals("<ADMIN_PASSWORD_PREFIX>" + sGameId)) {
                        setTitle(currentUrl);
                    }
                }
            }).show();
        }
    }

    @Override
    protected void initViews() {
        // Set before the first load, so progress, alerts and file choosing are handled from the
        // start.
        webView.setWebChromeClient(chromeClient); // 扩展浏览器功能
        Bundle arguments = getArguments();
        // Assumes the fragment was built by newInstance; without arguments getArguments() is null
        // and this throws.
        setTitle(arguments.getString("WEB_TITLE"));
        loadPage(arguments.getString("WEB_LOAD_URL"));
    }

    public void loadPage(String url) {
        if (webView != null) {
            currentUrl = url;
            webView.loadUrl(url);
        }
        // 如果是在加载qq登录页,注册广播
        if (urlReceiver == null && !TextUtils.isEmpty(url) && url.startsWith(SdkApiClient.API.resolveUrl("/login/authLogin/qqWebLogin"))) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.melrolor.sdk.api.ui.fragment.WebFragment");
            urlReceiver = new UrlReloadReceiver();
            ResourceUtils.registerAppReceiver(getActivity(), urlReceiver, intentFilter);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        SdkLogger.log("onActivityResult*****" + requestCode + resultCode + intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // parseResult yields null when the user cancels. The callback is cleared afterwards so
            // the next chooser request starts fresh.
            if (requestCode == 100) {
                if (null == filePathCallback) {
                    return;
                }
                Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            }
        } else {
            // Any other request code on older versions is reported as a failed upload.
            if (requestCode != ACTIVITY_RESULT_CODE) {
                Toast.makeText(getActivity(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
                return;
            }
            if (fileCallback != null) {
                Uri result = null;
                if (intent != null) {
                    // The URI is passed only when the result is RESULT_OK; otherwise the page
                    // receives null.
                    result = resultCode != Activity.RESULT_OK ? null : intent.getData();
                    fileCallback.onReceiveValue(result);
                    fileCallback = null;
                } else {
                    fileCallback.onReceiveValue(null);
                    fileCallback = null;
                }
            }
        }


    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.clearCache(false);
            webView.destroy();
            webView.removeAllViews();
            // Nulling the view makes the progress handler and loadPage skip it after destruction.
            webView = null;
        }
        if (urlReceiver != null) {
            // Unregistered on the activity so the receiver cannot call loadPage after the view is
            // gone.
            getActivity().unregisterReceiver(urlReceiver);
            urlReceiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void setRealNameVisible(boolean visible, boolean finishLogin) {
        // callback comes from BaseFragment and may be null, in which case this and the forwarding
        // methods below do nothing.
        if (callback != null) {
            callback.setRealNameVisible(visible, finishLogin);
        }
    }

    @Override
    public void showBindPhone() {
        if (callback != null) {
            callback.showBindPhone();
        }
    }


    @Override
    public void showLoading() {
        if (callback != null) {
            callback.showLoading();
        }
    }

    @Override
    public void hideLoading() {
        if (callback != null) {
            callback.hideLoading();
        }
    }

    @Override
    public void setBadge(int number) {
        if (callback != null) {
            callback.setBadge(number);
        }
    }

    @Override
    public void showWindow(String title, String url) {
        if (callback != null) {
            callback.showWindow(title, url);
        }
    }

    @Override
    public void closeWindow() {
        if (callback != null) {
            // The interface's closeWindow maps to closeWebWindow on the host callback.
            callback.closeWebWindow();
        }
    }

    @Override
    public void switchAccount() {
        if (callback != null) {
            callback.switchAccount();
        }
    }

    @Override
    public void payAlipay(String json) {
        if (callback != null) {
            callback.payAlipay(json);
        }
    }

    @Override
    public void payWx(String json) {
        if (callback != null) {
            callback.payWx(json);
        }
    }

    @Override
    public void payYsdk(String json) {
        if (callback != null) {
            callback.payYsdk(json);
        }
    }

    @Override
    public void payOpen(String json) {
        if (callback != null) {
            callback.payOpen(json);
        }
    }

    @Override
    public void payOrderId(String order_id) {
        // Skipped when the fragment is detached. Otherwise it saves the order id with the
        // application context, sets the global pending-order flag and reports a conversion log
        // entry.
        if (getActivity() != null) {
            SdkPrefsStore.getInstance().savePayOrderId(getActivity().getApplicationContext(), order_id);
            GameUiController.pendingOrderCheck = true;
            SdkApiClient.API.reportConvertLog(getActivity().getApplicationContext(), "game", 5, null);
        }
    }

    @Override
    public void onQqLogin(UserLogin login) {
        if (callback != null) {
            callback.onQqLogin(login);
        }
    }

    @Override
    public void showLoginError(String message) {
        if (callback != null) {
            callback.showLoginError(message);
        }
    }

    @Override
    public void onWxLogin(UserLogin login) {
        if (callback != null) {
            callback.onWxLogin(login);
        }
    }

    @Override
    public boolean openUrl(String url, boolean finishActivity) {
        if (callback != null) {
            return callback.openUrl(url, finishActivity);
        }
        // Reports the URL as not handled when there is no host callback.
        return false;
    }

    @Override
    public void setTitle(String title) {
        // Makes the interface method resolve to BaseFragment's title handling.
        super.setTitle(title);
    }

    @Override
    public void sdkExpansion(String json) {
        try {
            // Expects {"action":"closeKeFu","data":{"type":"1",…}}. Type "1" stores the data
            // object, whose title, message, leftButton and rightButton fields feed the dialog. Any
            // other type clears it, other actions are ignored, and malformed JSON is only logged.
            JSONObject jsonObject = new JSONObject(json);
            String action = jsonObject.getString("action");
            if (action.equals("closeKeFu")) {
                JSONObject dataObj = jsonObject.getJSONObject("data");
                String type = dataObj.getString("type");
                if (type.equals("1")) {
                    pendingKeFuJson = dataObj;
                } else {
                    pendingKeFuJson = null;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner class, so it uses the fragment's callback and loadPage directly.
     */
    private class UrlReloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (callback != null) {
                    callback.showLoading();
                }
                // loadPage does not register again here, because urlReceiver is already set.
                String url = intent.getStringExtra("WEB_LOAD_URL");
                loadPage(url);
            }
        }
    }
}
