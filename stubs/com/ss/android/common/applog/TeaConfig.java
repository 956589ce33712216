// Stand-in for the Toutiao AppLog ad/analytics SDK's config (not served by Maven Central): it holds nothing that is sent anywhere.
package com.ss.android.common.applog;

public class TeaConfig {
}
