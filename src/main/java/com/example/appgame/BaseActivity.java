/*
 * Hosts a web game inside an activity: it keeps the screen on, builds content through the subclass
 * hooks getLayoutResource, initView and initData in that order, and replaces that content with a
 * full-screen GWebView when loadWebGame is called. A LoadFragment covers the web view while it
 * loads. The fragment is tracked in mLoadFragment so that only one is held at a time. The
 * navigation bar is hidden in immersive mode on focus gain and on each global layout of the web
 * view. The web view is torn down in onDestroy.
 */
package com.example.appgame;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

public abstract class BaseActivity extends Activity implements ViewTreeObserver.OnGlobalLayoutListener, YXActivityControl {
    protected static final String TAG = "GZYX";

    private GWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // getLayoutResource is called once for this null check and again for setContentView; a
        // null view leaves the window's default content.
        if (getLayoutResource() != null) {
            setContentView(getLayoutResource());
        }
        initView();
        initData();
    }

    protected abstract View getLayoutResource();

    protected abstract void initView();

    protected abstract void initData();


    @Override
    public void toast(String msg) {

    }

    @Override
    public void openUrl(String url) {

    }

    @Override
    public void openApp(String url) {

    }

    /**
     * getRootLayout clears every child of the content container, so the layout set in onCreate is
     * dropped and the web view becomes the only child. The loading fragment is then added to the
     * same container after it, so it sits above the web view until hideLoadFragment removes it.
     */
    protected synchronized void loadWebGame(String url) {
        webView = new GWebView(this, this);
        getRootLayout().addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Each global layout of the web view calls onGlobalLayout, which hides the navigation bar
        // again.
        webView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        webView.loadUrl(url);
        showLoadFragment();
    }

    private LoadFragment mLoadFragment;

    /**
     * 显示加载视图
     */
    @Override
    public synchronized void showLoadFragment() {
        // Removing any earlier fragment first keeps mLoadFragment pointing at the only one shown.
        // commitAllowingStateLoss lets the transaction run even after the activity's state has
        // been saved.
        hideLoadFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        mLoadFragment = LoadFragment.newInstance();
        transaction.replace(getRootLayoutID(), mLoadFragment, "load").commitAllowingStateLoss();
    }

    /**
     * 隐藏加载视图
     */
    @Override
    public synchronized void hideLoadFragment() {
        // Null means nothing is shown, so a repeated call does nothing.
        if (mLoadFragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(mLoadFragment).commitAllowingStateLoss();
            mLoadFragment = null;
        }
    }

    /**
     * android.R.id.content is the FrameLayout that holds the content view; both the web view and
     * the loading fragment are placed there.
     */
    protected int getRootLayoutID() {
        return android.R.id.content;
    }

    /**
     * 获取根布局
     *
     * @return FrameLayout
     */
    protected FrameLayout getRootLayout() {
        // Falls back to the decor view when no content container is found. Every call empties the
        // root, and destroyWebView calls this only for that side effect.
        FrameLayout root = findViewById(getRootLayoutID());
        if (root == null) {
            root = (FrameLayout) getWindow().getDecorView();
        }
        root.removeAllViews();
        return root;
    }

    /**
     * 获取xml中metadata的值
     */
    protected String getMetaData(Context context, String key) {
        // Any missing piece yields "": an unknown package, no meta-data bundle or no such key.
        // Non-string values come back through toString, so an integer entry 1001 becomes "1001".
        String result = "";
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
                Object obj = info.metaData.get(key);
                result = obj != null ? obj.toString() : "";
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    /**
     * 是否有虚拟导航条
     * 比较屏幕的物理大小和和真实大小；如果真实大小大的话则存在虚拟导航，否则不存在。
     */
    private boolean isExistNavigationBar() {
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(realDisplayMetrics);
        }
        // Below API 17 the real metrics stay zero, so both differences are negative and the result
        // is false; hideNavigationBar only calls this from API 19 up. Example: real 1080x2340
        // against usable 1080x2210 gives a height gap of 130, so a bar is reported.
        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;
        return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void hideNavigationBar() {
        // IMMERSIVE_STICKY lets a swipe show the bars for a moment before they hide again. This
        // runs on every focus gain and web view layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isExistNavigationBar()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideNavigationBar();
        }
    }

    @Override
    public void onGlobalLayout() {
        hideNavigationBar();
    }

    @Override
    protected void onDestroy() {
        destroyWebView();
        super.onDestroy();
    }

    protected void destroyWebView() {
        // On API 21 and up, the web view is detached from the root before it is destroyed; below
        // that, it is destroyed first and detached afterwards. Nulling the field makes a second
        // call do nothing.
        if (webView != null) {
            webView.clearCache(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getRootLayout();
                webView.removeAllViews();
                webView.destroy();
            } else {
                webView.removeAllViews();
                webView.destroy();
                getRootLayout();
            }
            webView = null;
        }
    }
}
