// Stand-in for the Kuaishou Turbo ad/analytics SDK (not served by Maven Central): it accepts the calls and sends nothing.
package com.kwai.monitor.log;

public class TurboAgent {

    public static void init(TurboConfig config) {
    }

    public static void onAppActive() {
    }

    public static void onPay(int payAmount) {
    }

    public static void onRegister() {
    }
}
