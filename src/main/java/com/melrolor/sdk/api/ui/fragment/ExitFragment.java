/*
 * A confirm dialog whose two buttons report the choice through callback.finishWithCode: 0 for exit
 * and -1 for continuing the game. The listeners are attached in createView, so initViews has
 * nothing left to set up.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.Button;

/**
 * <p>文件描述：提示退出弹窗<p>
 */
public class ExitFragment extends BaseDialogFragment {

    /** 确认退出的按钮 */
    private Button exitButton;

    /** 继续游戏的按钮 */
    private Button cancelButton;

    /** 获取当前的UI实例 */
    public static ExitFragment newInstance() {
        return new ExitFragment();
    }

    @Override
    protected View createView() {
        // 加载布局文件
        View root = inflateLayout("gz_fragment_exit");
        // 确认退出的按钮
        exitButton = root.findViewById(getViewId("gz_exit_btn_exit"));
        // 继续游戏的按钮
        cancelButton = root.findViewById(getViewId("gz_exit_btn_cancel"));
        exitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return root;
    }

    @Override
    protected void onViewClick(int viewId) {
        // The button id picks the result code passed to the host.
        if (viewId == getViewId("gz_exit_btn_exit")) {
            // 退出游戏
            callback.finishWithCode(0);
        } else if (viewId == getViewId("gz_exit_btn_cancel")) {
            callback.finishWithCode(-1);
        }
    }

    @Override
    protected void initViews() { }

}
