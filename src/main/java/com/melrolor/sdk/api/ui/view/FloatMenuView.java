/*
 * Builds a floating menu ball: a round orange label that forwards clicks to the caller's listener,
 * with a small red count badge over its top-right corner. The first show attaches the view to the
 * activity window's decor view, and later calls only change its visibility. hide keeps the view
 * attached. destroy detaches it and clears the activity, so show must not be called after destroy.
 */
package com.melrolor.sdk.api.ui.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 游戏界面上的悬浮球：点击交给调用者的监听，右上角显示未读消息数。
 */
public class FloatMenuView extends FrameLayout {

    /** 未读客服消息数 */
    public static int unreadKefu;

    /** 未读站内消息数 */
    public static int unreadMessage;

    private Activity activity;
    private TextView badgeView;

    public FloatMenuView(Activity activity, View.OnClickListener listener) {
        super(activity);
        this.activity = activity;
        float density = getResources().getDisplayMetrics().density;
        // Sizes are in dp scaled by screen density; at density 3 the ball is 144 px and the badge
        // 54 px.
        int ballSize = (int) (48 * density);
        int badgeSize = (int) (18 * density);

        // Alpha 0xCC makes the ball partly see-through, while the badge colour at 0xFF is opaque.
        TextView ball = roundLabel(activity, 12, 0xCCFF8338);
        ball.setText("菜单");
        ball.setOnClickListener(listener);
        LayoutParams ballParams = new LayoutParams(ballSize, ballSize);
        // Margins of half the badge size on the top and right leave room in the wrap-content
        // frame, so the badge pinned top-right overlaps the ball by half its size and still fits
        // inside the frame.
        ballParams.topMargin = badgeSize / 2;
        ballParams.rightMargin = badgeSize / 2;
        addView(ball, ballParams);

        badgeView = roundLabel(activity, 10, 0xFFF43015);
        badgeView.setVisibility(GONE);
        addView(badgeView, new LayoutParams(badgeSize, badgeSize, Gravity.TOP | Gravity.RIGHT));
    }

    /** 圆形底色上的白字 */
    private static TextView roundLabel(Activity activity, int textSize, int color) {
        TextView label = new TextView(activity);
        label.setTextColor(Color.WHITE);
        label.setTextSize(textSize);
        label.setGravity(Gravity.CENTER);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        label.setBackground(shape);
        return label;
    }

    /** 显示悬浮球（第一次显示时加到游戏界面上） */
    public void show() {
        // Adding only when there is no parent keeps repeated show calls from adding the view a
        // second time, which ViewGroup rejects with an exception; with no window, the view is only
        // made visible.
        if (getParent() == null && activity.getWindow() != null) {
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            decor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        }
        setVisibility(VISIBLE);
    }

    /** 隐藏悬浮球 */
    public void hide() {
        setVisibility(GONE);
    }

    /** 从游戏界面上移除悬浮球 */
    public void destroy() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        activity = null;
    }

    /** 设置角标数字，0 时不显示 */
    public void setBadgeText(int count) {
        if (count > 0) {
            // Counts above 99 are capped, so 150 shows as 99+ and fits the small badge; zero or a
            // negative count hides the badge.
            badgeView.setText(count > 99 ? "99+" : String.valueOf(count));
            badgeView.setVisibility(VISIBLE);
        } else {
            badgeView.setVisibility(GONE);
        }
    }
}
