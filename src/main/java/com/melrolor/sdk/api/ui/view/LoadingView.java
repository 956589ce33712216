/*
 * Shows a dimmed overlay with a spinner and a text. Because it is clickable and focusable, it
 * swallows touches meant for the views beneath it and takes key focus once attached, so the back
 * key reaches onKeyUp. Back then asks the listener to cancel loading. dismiss clears the listener
 * first, so a later back press falls through to the default handling.
 */
package com.melrolor.sdk.api.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载框：盖在界面上的转圈提示，吃掉点击；按返回键时通知监听者取消加载。
 */
public class LoadingView extends FrameLayout {

    private LoadingListener listener;

    public LoadingView(Context context, LoadingListener listener) {
        super(context);
        this.listener = listener;
        setBackgroundColor(0x66000000);
        // Being clickable makes touches on the overlay stop here instead of reaching the screen
        // underneath.
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(0xCC000000);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        box.setPadding(padding, padding, padding, padding);
        box.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText("加载中...");
        text.setTextColor(Color.WHITE);
        box.addView(text);
        addView(box, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Key events are delivered to the focused view, so without this the back key would never
        // reach onKeyUp.
        requestFocus();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is consumed only while a listener is set; after dismiss, or with a null listener,
        // super handles the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && listener != null) {
            listener.dismissLoading();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /** 结束加载：隐藏并不再通知监听者 */
    public void dismiss() {
        // The view stays attached and is only hidden, so the listener is cleared to stop any later
        // back press from calling dismissLoading.
        listener = null;
        setVisibility(GONE);
    }

    /** 加载框被用户取消时的回调 */
    public interface LoadingListener {
        void dismissLoading();
    }
}
