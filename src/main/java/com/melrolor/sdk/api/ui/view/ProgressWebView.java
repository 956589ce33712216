/*
 * Embeds a thin progress bar in a WebView and configures it to run script-heavy pages. It also
 * exposes a JsBridge to page scripts under the name JSModel. Links that are not http or https are
 * handed to the WebViewCallback through openUrl, with a flag marking the two app-payment schemes.
 * Certificate errors cancel the load. Script alerts appear as native dialogs. The chrome client's
 * progress reports drive the bar, which stays visible while progress is below 100 and hides at
 * 100.
 */
package com.melrolor.sdk.api.ui.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melrolor.sdk.api.util.DeviceInfo;
import com.melrolor.sdk.api.util.SdkLogger;
import com.melrolor.sdk.api.ui.fragment.JsBridge;
import com.melrolor.sdk.api.ui.fragment.WebViewCallback;

/**
 * 带加载进度条的WebView
 */
public class ProgressWebView extends WebView {
	
	/**
	 * Used both for non-web links and inside the JsBridge, so it must be set before initSettings
	 * runs; it may be null.
	 */
	private WebViewCallback listener;
	private ProgressView progressBar;
	
	public ProgressWebView(Context context, WebViewCallback listener) {
		super(context);
		this.listener = listener;
		// The bar is a 2dp-high, full-width child view; it starts at 5 and stays hidden until the
		// first progress report below 100.
		progressBar = new ProgressView(context);
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, DeviceInfo.dpToPx(getResources(), 2.0F)));
		progressBar.setColor(Color.GREEN);
		progressBar.setProgress(5);
		progressBar.setVisibility(View.GONE);
		addView(progressBar);
		// Field initializers for pageClient and chromeClient run right after super returns, so
		// both clients exist by the time this call installs them.
		initSettings();
	}

	public ProgressView getProgressView() {
		return progressBar;
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	private void initSettings() {
		CookieManager.getInstance().setAcceptCookie(true);
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setAppCacheEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		// Page scripts reach the bridge through the global name JSModel, and the bridge forwards
		// to the same listener.
		addJavascriptInterface(new JsBridge(listener), "JSModel");
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		setWebViewClient(pageClient);
		setWebChromeClient(chromeClient);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
	}

	/**
	 *  =========================== Web客户端设置 ===========================
	 */
	private WebViewClient pageClient = new WebViewClient() {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			//此方法判断是否要重新加载视图，对于微信、支付宝等头app的链接需要另行处理
			SdkLogger.log("shouldOverrideUrlLoading=====" + url);
			if ((listener != null) && (!url.startsWith("https://")) && (!url.startsWith("http://"))) {
				if (url.startsWith("weixin://") || url.startsWith("alipays://")) {
					listener.openUrl(url, true);
				} else {
					listener.openUrl(url, false);
				}
			} else {
				view.loadUrl(url);
			}
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			SdkLogger.log("onPageStarted=====" + url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			SdkLogger.log("onPageFinished=====" + url);
		}
		
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
			// The request method and URL are logged from API 21, and the error description is
			// added from API 23.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				SdkLogger.log("加载异常：" + request.getMethod() + "===" + request.getUrl().toString() + "***ERR***" + error.getDescription().toString());
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				SdkLogger.log("加载异常：" + request.getMethod() + "===" + request.getUrl().toString());
			}
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any certificate error stops the load; no error is ever allowed to proceed.
			handler.cancel();
		}
	};
	
	/**
	 *  =========================== Chrome客户端设置 ===========================
	 */
	private WebChromeClient chromeClient = new WebChromeClient() {
		
		// Returning true means the WebView shows no alert of its own. The page's script waits
		// until result.confirm runs, and since the dialog cannot be canceled, OK is the only way
		// to release it.
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(null);
			builder.setMessage(message);
			builder.setCancelable(false);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});
			builder.show();
			return true;
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			SdkLogger.log("加载进度" + newProgress);
			// Values up to 5 keep the initial 5 so the bar is never empty while shown; for
			// example, 3 shows as 5, 40 shows as 40, and 100 hides the bar.
			if (newProgress < 100) {
				progressBar.setVisibility(View.VISIBLE);
				if (newProgress > 5) {
					progressBar.setProgress(newProgress);
				}
			} else {
				progressBar.setVisibility(View.GONE);
			}
		}
	};

}
