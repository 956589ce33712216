// Stand-in for the Toutiao AppLog ad/analytics SDK's events (not served by Maven Central): it accepts the calls and sends nothing.
package com.ss.android.common.lib;

public class EventUtils {

    public static void setPurchase(String contentType, String contentName, String contentId, int contentNumber,
                                   String paymentChannel, String currency, boolean isSuccess, int currencyAmount) {
    }

    public static void setRegister(String method, boolean isSuccess) {
    }

    public static void setUpdateLevel(int level) {
    }
}
