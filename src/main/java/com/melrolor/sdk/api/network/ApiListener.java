package com.melrolor.sdk.api.network;

/**
 * Result of an SDK request that hands back a status code and a text (usually JSON).
 */
public interface ApiListener {
    void onSuccess(int code, String msg);

    void onFailure(int code, String msg);
}
