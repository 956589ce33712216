/*
 * Disables a button and counts down 60 seconds on it while a verification-code request runs; a
 * failed send cancels the count early and restores the button. start sends the code itself, while
 * begin only starts the timer and leaves the caller to send, with sendCallback as the result
 * handler.
 */
package com.melrolor.sdk.api.ui;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolor.sdk.api.network.ApiCallback;
import com.melrolor.sdk.api.network.SdkApiClient;

import org.json.JSONObject;

/**
 * 发送手机验证码，并在按钮上倒计时 60 秒，期间按钮不可点。
 */
public class SmsCodeCountdown extends CountDownTimer {

    private static final long TOTAL_MILLIS = 60 * 1000;

    private final Context context;
    private final TextView button;
    private final CharSequence buttonText;

    private SmsCodeCountdown(Context context, TextView button) {
        super(TOTAL_MILLIS, 1000);
        this.context = context;
        this.button = button;
        // The label is captured before any tick overwrites it, so onFinish can restore it.
        this.buttonText = button.getText();
    }

    /**
     * 发送验证码并开始倒计时；phone 为空时发到已绑定的手机号。
     */
    public static SmsCodeCountdown start(Context context, TextView button, String phone) {
        SmsCodeCountdown countdown = begin(context, button);
        SdkApiClient.API.sendPhoneVerifyCode(context, false, phone, countdown.sendCallback());
        return countdown;
    }

    /**
     * 只开始倒计时，验证码由调用方发送，结果交给 {@link #sendCallback()}。
     */
    public static SmsCodeCountdown begin(Context context, TextView button) {
        SmsCodeCountdown countdown = new SmsCodeCountdown(context, button);
        button.setEnabled(false);
        countdown.start();
        return countdown;
    }

    /** 验证码发送结果：成功时提示，失败时停止倒计时并提示原因 */
    public ApiCallback<JSONObject> sendCallback() {
        return new ApiCallback<JSONObject>() {
            @Override
            protected JSONObject parse(JSONObject json) {
                return json;
            }

            @Override
            protected void onSuccess(JSONObject result) {
                showMessage("验证码已发送");
            }

            @Override
            protected void onFailure(JSONObject json) {
                stop(json.optString("err_msg"));
            }

            @Override
            protected void onError(String msg) {
                stop(msg);
            }

            // This is the request's own finish hook, not the timer's onFinish. The button is reset
            // only when the timer runs out or when stop is called.
            @Override
            protected void onFinish() {
            }
        };
    }

    private void stop(String msg) {
        cancel();
        // cancel() on a CountDownTimer does not call onFinish, so it is called here to restore the
        // label and re-enable the button.
        onFinish();
        showMessage(msg);
    }

    private void showMessage(String msg) {
        // A null or empty message shows no toast, so an error without text only resets the button.
        if (msg != null && msg.length() > 0) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Shows whole seconds, truncated: 59,400 ms left shows 59.
        button.setText((millisUntilFinished / 1000) + "秒后重新获取");
    }

    @Override
    public void onFinish() {
        button.setText(buttonText);
        button.setEnabled(true);
    }
}
