package com.melrolor.sdk.api.ui.fragment;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Base of the SDK pages shown as a dialog: the page's view centred over a dimmed backdrop, without a title bar.
 */
public abstract class BaseDialogFragment extends BaseFragment {

    @Override
    View createFrame(View content) {
        FrameLayout backdrop = new FrameLayout(getActivity());
        // This is translucent black with alpha 0x99, about 60%, behind the page.
        backdrop.setBackgroundColor(0x99000000);
        // The backdrop is clickable so taps on it are consumed and do not reach the views
        // underneath.
        backdrop.setClickable(true);
        // The content is wrap-content and centred, so the page keeps its own size.
        backdrop.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return backdrop;
    }
}
