package com.melrolor.sdk.social;

/**
 * Result of a QQ / WeChat call: onResult when the other app has answered, then onSuccess or onFailure
 * (a null message means the user cancelled).
 */
public interface SdkListener {
    void onResult();

    void onSuccess(String result);

    void onFailure(String error);
}
