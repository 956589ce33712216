/*
 * Shows a non-cancelable message dialog whose title, HTML message and one or two buttons are
 * filled from a DialogContent once the dialog is created. A null content makes the dialog dismiss
 * itself as soon as it is built. A tap on either button first dismisses the dialog. It then tells
 * the listener whether the left or the right button was tapped, judged by comparing view ids.
 */
package com.melrolor.sdk.api.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melrolor.sdk.api.util.ResourceUtils;

/**
 * 弹出提示框
 */
public class MessageDialog extends Dialog 
implements DialogInterface.OnDismissListener, View.OnClickListener {
	
	/**
	 * Read only in onCreate, so content must be supplied at construction; setting it later has no
	 * effect on a dialog already created.
	 */
	private DialogContent dialogContent;
	private OnMessageDialogClickListener clickListener;
	
	private TextView titleView;
	private TextView messageView;
	private Button leftButton;
	private Button rightButton;
	private View divider;

	public MessageDialog(Context context, DialogContent content, OnMessageDialogClickListener listener) {
		// The theme is looked up by resource name at runtime, so the style must exist in the host
		// app's resources under this exact name.
		super(context, ResourceUtils.getStyle(context, "gz_style_dialog_windowbackground_translucent"));
		this.dialogContent = content;
		this.clickListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtils.getLayoutId(getContext(), "gz_dialog_msg"));
		// Back presses and outside taps cannot close the dialog, so the buttons are the only way
		// out.
		setCancelable(false);
		setOnDismissListener(this);
		
		titleView = findViewById(ResourceUtils.getViewId(getContext(), "gz_dialog_msg_tv_title"));
		messageView = findViewById(ResourceUtils.getViewId(getContext(), "gz_dialog_msg_tv_msg"));
		leftButton = findViewById(ResourceUtils.getViewId(getContext(), "gz_dialog_msg_btn_left"));
		rightButton = findViewById(ResourceUtils.getViewId(getContext(), "gz_dialog_msg_btn_right"));
		divider = findViewById(ResourceUtils.getViewId(getContext(), "gz_dialog_msg_line"));
		
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		// Lets a long message scroll inside its TextView instead of stretching the dialog.
		messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
		if (dialogContent == null) {
			dismiss();
		} else {
			titleView.setText(dialogContent.getTitle());
			// From API 24 the flagged fromHtml overload is used; older releases only offer the
			// single-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				messageView.setText(Html.fromHtml(dialogContent.getMessage(), Html.FROM_HTML_MODE_LEGACY));
			} else {
				messageView.setText(Html.fromHtml(dialogContent.getMessage()));
			}
			leftButton.setText(dialogContent.getLeftText());
			// An empty or null right label hides both the divider and the right button, leaving a
			// single-button dialog.
			if (TextUtils.isEmpty(dialogContent.getRightText())) {
				divider.setVisibility(View.GONE);
				rightButton.setVisibility(View.GONE);
			} else {
				divider.setVisibility(View.VISIBLE);
				rightButton.setText(dialogContent.getRightText());
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}
	
	/**
	 * The dialog is dismissed before the listener runs, so a listener that opens another dialog
	 * does not stack on this one. Any view that is not the left button, including the right one,
	 * is reported as a right click.
	 */
	@Override
	public void onClick(View v) {
		if (clickListener == null) {
			dismiss();
		} else {
			dismiss();
			if (v.getId() == ResourceUtils.getViewId(getContext(), "gz_dialog_msg_btn_left")) {
				clickListener.onLeftClick(v);
			} else {
				clickListener.onRightClick(v);
			}
		}
	}
	
	public interface OnMessageDialogClickListener {
		void onLeftClick(View v);
		void onRightClick(View v);
	}

}
