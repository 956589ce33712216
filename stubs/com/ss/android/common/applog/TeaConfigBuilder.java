// Stand-in for the Toutiao AppLog ad/analytics SDK's config builder (not served by Maven Central).
package com.ss.android.common.applog;

import android.content.Context;

public class TeaConfigBuilder {

    public static TeaConfigBuilder create(Context context) {
        return new TeaConfigBuilder();
    }

    public TeaConfigBuilder setAppName(String appName) {
        return this;
    }

    public TeaConfigBuilder setChannel(String channel) {
        return this;
    }

    public TeaConfigBuilder setAid(int aid) {
        return this;
    }

    public TeaConfig createTeaConfig() {
        return new TeaConfig();
    }
}
