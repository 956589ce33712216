/*
 * Provides a diagnostic screen. initViews fills an editable text box with identifiers, the URL
 * passed to newInstance, device details and the stored user. Three buttons read log files into
 * that box, and the payment button shows only a toast. Repeated taps on button a raise a counter
 * that turns on debug logging, then log saving, then test mode, and finally turns log saving and
 * the stored test flag back off. Each setting is persisted through SdkPrefsStore, and the
 * log-saving choice also goes to a .log_set file.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.SdkApiClient;
import com.melrolor.sdk.api.network.SdkPrefsStore;
import com.melrolor.sdk.api.util.DeviceInfo;
import com.melrolor.sdk.api.util.FileLogUtils;
import com.melrolor.sdk.api.util.SdkLogger;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class LogFragment extends BaseFragment {
	private EditText inputText;
	private Button btnA;
	private Button btnB;
	private Button btnC;
	private Button btnD;
	private Button btnPayLog;

	@Override
	protected boolean isLogView() {
		return true;
	}

	/**
	 * The URL travels in the arguments bundle under WEB_LOAD_URL, so it survives fragment
	 * re-creation, and initViews appends it to the text.
	 */
	public static LogFragment newInstance(String url) {
		LogFragment fragment = new LogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("WEB_LOAD_URL", url);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected View createView() {
		View root = inflateLayout("gz_fragment_log");
		inputText = root.findViewById(getViewId("gz_log_tv"));
		btnA = root.findViewById(getViewId("gz_log_btn_a"));
		btnB = root.findViewById(getViewId("gz_log_btn_b"));
		btnC = root.findViewById(getViewId("gz_log_btn_c"));
		btnD = root.findViewById(getViewId("gz_log_btn_d"));
		btnPayLog = root.findViewById(getViewId("gz_log_btn_zf"));
		btnPayLog.setOnClickListener(this);
		btnA.setOnClickListener(this);
		btnB.setOnClickListener(this);
		btnC.setOnClickListener(this);
		btnD.setOnClickListener(this);
		return root;
	}

	/**
	 * Counts taps on button a for the life of this instance. It is never reset, so once it passes
	 * 10, every further tap repeats the last band.
	 */
	private int clickCount;
	@Override
	protected void onViewClick(int id) {
		// Thresholds are checked from the highest down, so each tap falls into exactly one band.
		// Taps 1 to 3 change nothing, tap 4 enables debug logging, taps 5 to 8 turn log saving on,
		// taps 9 and 10 enable test mode, and tap 11 onward turns log saving off and clears the
		// stored test flag.
		if (id == getViewId("gz_log_btn_a")) {
			clickCount++;
			if(clickCount>10){
				SdkPrefsStore.getInstance().saveIsSaveLog(getActivity().getApplicationContext(),"0");
				// The same 0/1 flag goes both to preferences and to .log_set in the log directory,
				// and the file is overwritten because append is false.
				FileLogUtils.writeToFile("0",new File(FileLogUtils.getLogDir(), ".log_set"),false);
				callback.showToast("已关闭日志保存");
				SdkPrefsStore.getInstance().saveTestHttp(getActivity().getApplicationContext(),false);
			}else if(clickCount > 8){
				SdkApiClient.API.setTestMode(true);
				callback.showToast("已开启测试环境，继续点击关闭日志保存");
				SdkPrefsStore.getInstance().saveTestHttp(getActivity().getApplicationContext(),true);
			}else if(clickCount > 4){
				SdkPrefsStore.getInstance().saveIsSaveLog(getActivity().getApplicationContext(),"1");
				FileLogUtils.writeToFile("1",new File(FileLogUtils.getLogDir(), ".log_set"),false);
				callback.showToast("已开启日志保存，继续点击开测试环境");
			}else if(clickCount > 3){
				SdkLogger.debug =true;
				SdkPrefsStore.getInstance().saveDebug(getActivity().getApplicationContext(),true);
			}
			// Every tap on button a, in any band, makes the text box editable.
			inputText.setEnabled(true);
		} else if (id == getViewId("gz_log_btn_b")) {
			// Buttons b, c and d each show one file's contents, falling back to a fixed message
			// when the read text is empty.
			File file = new File(FileLogUtils.getLogDir(), "log_all.log");
			String txt = FileLogUtils.readFile(file);
			if(TextUtils.isEmpty(txt)){
				inputText.setText("没有日志");
			}else{
				inputText.setText(txt);
			}
		} else if (id == getViewId("gz_log_btn_c")) {
			String txt = FileLogUtils.readFile(FileLogUtils.getCrashLogFile(getActivity().getApplicationContext()));
			if(TextUtils.isEmpty(txt)){
				inputText.setText("没有异常日志");
			}else{
				inputText.setText(txt);
			}
		} else if (id == getViewId("gz_log_btn_d")) {
			File file = new File(FileLogUtils.getLogDir(), "log_gzyx.log");
			String txt = FileLogUtils.readFile(file);
			if(TextUtils.isEmpty(txt)){
				inputText.setText("没有果子日志");
			}else{
				inputText.setText(txt);
			}
		} else if (id == getViewId("gz_log_btn_zf")) {
			callback.showToast("paylog");
		}
	}

	@Override
	protected void initViews() {
		// A missing game_id or channel_id in the base params throws before setText, leaving the
		// box as it was inflated, because the catch wraps every append.
		try {
			JSONObject jsonObject = SdkApiClient.API.getBaseParams(getActivity().getApplicationContext());
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("game_id：" + jsonObject.getString("game_id"));
			stringBuffer.append("\n");
			stringBuffer.append("channel_id：" + jsonObject.getString("channel_id"));
			stringBuffer.append("\n");
			stringBuffer.append("广告ID：" + SdkPrefsStore.getInstance().getString(getActivity().getApplicationContext(),"ad_sdk_setting"));
			stringBuffer.append("\n");
			stringBuffer.append("\n");
			stringBuffer.append("ad_url_id：" + SdkPrefsStore.getInstance().getString(getActivity().getApplicationContext(),"ad_url_id"));
			stringBuffer.append("\n");
			// getArguments() is non-null only when the fragment was created through newInstance.
			stringBuffer.append(getArguments().getString("WEB_LOAD_URL"));
			stringBuffer.append("\n");
			stringBuffer.append("手机参数：" + jsonObject.toString());
			stringBuffer.append("\n");
			stringBuffer.append(DeviceInfo.getDeviceInfo(getActivity()));
			Users users = SdkPrefsStore.getInstance().getUser(getActivity());
			if(users!=null){
				stringBuffer.append(users.toString());
			}
			inputText.setText(stringBuffer);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
