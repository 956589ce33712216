/*
 * Adds nothing to SdkCallback; implementing SdkCallback's methods satisfies it.
 */
package com.melrolor.sdk.openapi.newly;

import com.melrolor.sdk.api.callback.SdkCallback;

public interface GZYXSDKCallback extends SdkCallback {
}
