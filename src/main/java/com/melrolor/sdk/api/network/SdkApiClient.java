/*
 * Builds and sends the SDK's HTTP requests: JSON POSTs, one multipart upload and a few signed GET
 * URLs, all through one OkHttpClient held by a single-constant enum. Most request methods start
 * from getBaseParams, which merges a cached base parameter string with game_id, channel_id,
 * gzyx_sign and a fresh timestamp read from SdkPrefsStore. Each method then adds its own fields
 * and computes a "sign", either as an MD5 over a fixed concatenation or through signParams over
 * the sorted fields. It usually removes gzyx_sign and then enqueues the call with a
 * caller-supplied or inline ApiCallback. Relative paths go through resolveUrl, which maps each
 * prefix to its host and, when testMode is set, to the test host over http. The account operations
 * first call fetchAccountUserInfo to get a user_key, from the cache or from getUserInfo, and send
 * their own request only from inside its success callback.
 */
package com.melrolor.sdk.api.network;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.melrolor.sdk.api.bean.PayOrder;
import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.util.DeviceInfo;
import com.melrolor.sdk.api.util.ResourceUtils;
import com.melrolor.sdk.api.util.SdkLogger;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the shared HTTP client and every request builder; the single constant API makes one
 * instance per process, so all callers share the same connection pool and dispatcher.
 */
public enum SdkApiClient {
    API;
    /**
     * Static so the anonymous ApiListener bodies further down can reach it as
     * SdkApiClient.jsonMediaType when they build their request bodies.
     */
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * Filled on the first getBaseParams call and never reassigned anywhere in this class, so later
     * changes to what buildHttpParameter would return are not seen while the process lives.
     */
    private static String cachedBaseParams;
    private final OkHttpClient httpClient;
    /**
     * Only uploadImage uses this, as the media type of the file part.
     */
    private final MediaType textMediaType = MediaType.parse("text/plain; charset=utf-8");
    /**
     * Read on every resolveUrl call, so changing it affects URLs resolved afterwards but not
     * requests or URLs already built.
     */
    private boolean testMode = false;

    /**
     * Runs once, when the enum constant is first touched, and sets a 30 000 ms read, write and
     * connect timeout on the client.
     */
    private SdkApiClient() {
        // Created every time, but attached only when SdkLogger.debug is true at construction;
        // turning debug on later does not add logging to the already built client.
        LogInterceptor logInterceptor = new LogInterceptor();
        logInterceptor.setLevel(LogInterceptor.Level.BODY);
        OkHttpClient.Builder builder = createClientBuilder();
        builder.readTimeout(30000, TimeUnit.MILLISECONDS);
        builder.writeTimeout(30000, TimeUnit.MILLISECONDS);
        builder.connectTimeout(30000, TimeUnit.MILLISECONDS);
        if (SdkLogger.debug) {
            builder.addInterceptor(logInterceptor);
        }
        // The built client is final and reused by every method, which is what lets cancelAll reach
        // every outstanding call through one dispatcher.
        this.httpClient = builder.build();
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    private OkHttpClient.Builder createClientBuilder() {
        return new OkHttpClient.Builder();
    }

    /**
     * Maps a relative path to an absolute URL by its first segment: "/app", "/login", "/pay",
     * "/h5api" and "/ad" each select their own host and the prefix is dropped, so
     * "/login/Sms/smsSend" becomes the login host plus "/Sms/smsSend". "/app" is tested before
     * "/ad", and the checks are plain startsWith, so any path beginning with "/ad" takes the ad
     * host. A null url throws from startsWith.
     */
    public String resolveUrl(String url) {
        if (this.testMode) {
            if (url.startsWith("/app")) {
                url = "https://app.gamesdk.example" + url.substring("/app".length(), url.length());
            } else if (url.startsWith("/login")) {
                url = "https://login.gamesdk.example" + url.substring("/login".length(), url.length());
            } else if (url.startsWith("/pay")) {
                url = "https://pay.gamesdk.example" + url.substring("/pay".length(), url.length());
            } else if (url.startsWith("/h5api")) {
                url = "https://h5api.gamesdk.example" + url.substring("/h5api".length(), url.length());
            } else if (url.startsWith("/ad")) {
                url = "https://ad.gamesdk.example" + url.substring("/ad".length(), url.length());
            }
            // In test mode this rewrite runs on every URL, even one that matched no prefix: the
            // first "https" becomes "http" and every occurrence of the domain gets the "test."
            // subdomain, so an absolute URL passed in is redirected too.
            return url.replaceFirst("https", "http").replace("gamesdk.example", "test.gamesdk.example");
        } else if (url.startsWith("/app")) {
            return "https://app.gamesdk.example" + url.substring("/app".length(), url.length());
        } else {
            if (url.startsWith("/login")) {
                return "https://login.gamesdk.example" + url.substring("/login".length(), url.length());
            } else if (url.startsWith("/pay")) {
                return "https://pay.gamesdk.example" + url.substring("/pay".length(), url.length());
            } else if (url.startsWith("/h5api")) {
                return "https://h5api.gamesdk.example" + url.substring("/h5api".length(), url.length());
            } else if (url.startsWith("/ad")) {
                return "https://ad.gamesdk.example" + url.substring("/ad".length(), url.length());
            } else {
                // Paths with none of the known prefixes, such as absolute URLs, pass through
                // unchanged outside test mode.
                return url;
            }
        }
    }

    /**
     * Returns a fresh JSONObject on every call, parsed from the cached string, so callers can add
     * and remove fields without touching the cache. It returns null when the cached string is not
     * valid JSON or a put fails, and every caller that checks for null then skips or aborts its
     * request.
     */
    public JSONObject getBaseParams(Context context) {
        if (cachedBaseParams == null) {
            // The expensive build runs only while nothing is cached; once a string is stored it is
            // reused for the process lifetime.
            cachedBaseParams = SdkPrefsStore.getInstance().buildHttpParameter(context);
        }
        try {
            JSONObject params = new JSONObject(cachedBaseParams);
            // These three values are re-read from the store on each call, unlike the cached base,
            // so changes to game_id, channel_id or gzyx_sign show up in the next request.
            params.put("game_id", SdkPrefsStore.getInstance().getString(context, "game_id"));
            params.put("channel_id", SdkPrefsStore.getInstance().getString(context, "channel_id"));
            // gzyx_sign is carried in the object so callers can fold it into their MD5 sign; most
            // callers remove it again before the body is sent.
            params.put("gzyx_sign", SdkPrefsStore.getInstance().getString(context, "gzyx_sign"));
            // A new timestamp on every call, so two requests built moments apart carry different
            // values, and signs that include the timestamp differ too.
            params.put("timestamp", ResourceUtils.getTimestamp());
            return params;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the install report at most once per stored flag: when "userInstall" is "0" or "1" the
     * method only logs, and any other value, including an absent one, triggers the request.
     */
    public void reportInstall(Context context, final ApiCallback callback) {
        String userInstall = SdkPrefsStore.getInstance().getString(context, "userInstall");
        if ("0".equals(userInstall)) {
            SdkLogger.log("/app/InstallData/userInstall已成功调用接口-----");
        } else if ("1".equals(userInstall)) {
            SdkLogger.log("/app/InstallData/userInstall请求已调用过-----");
        } else {
            // The flag is set to "1" before the request is even built, so a failed request, or a
            // null from getBaseParams, still prevents any later attempt through this method.
            SdkPrefsStore.getInstance().saveString(context, "userInstall", "1");
            JSONObject json = getBaseParams(context);
            if (json != null) {
                try {
                    json.put("device_oaid", SdkPrefsStore.getInstance().getOaid(context));
                    // Sign is MD5 of game_id + channel_id + device_id + gzyx_sign concatenated
                    // with no separators. device_id must come from the cached base params; if it
                    // is missing, getString throws, the catch logs it and the body goes out
                    // without a sign.
                    json.put("sign", ResourceUtils.md5(json.getString("game_id") + json.getString("channel_id") + json.getString("device_id") + json.getString("gzyx_sign")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Removed only after the sign has been computed from it, so moving this line above
                // the try would break the sign.
                json.remove("gzyx_sign");
                SdkLogger.log("/app/InstallData/userInstall请求==" + json.toString());
                this.httpClient.newCall(new Request.Builder().url(resolveUrl("/app/InstallData/userInstall")).post(RequestBody.create(jsonMediaType, json.toString())).build()).enqueue(callback);
            }
        }
    }

    /**
     * Builds its body from scratch instead of from getBaseParams, so it carries no device fields
     * from the base and no sign, and it reports the fixed SDK version "2.2" and type "android_sy".
     */
    public void checkLatestVersion(Context context, ApiCallback callback) {
        try {
            JSONObject json = new JSONObject();
            json.put("game_id", SdkPrefsStore.getInstance().getString(context, "game_id"));
            json.put("channel_id", SdkPrefsStore.getInstance().getString(context, "channel_id"));
            json.put("timestamp", ResourceUtils.getTimestamp());
            json.put("os_version", DeviceInfo.getOsVersion());
            json.put("device_model", DeviceInfo.getDeviceModel());
            json.put("device_type", "android");
            json.put("app_bundle_identifier", context.getPackageName());
            json.put("sdk_version", "2.2");
            json.put("sdk_type", "android_sy");
            json.put("app_version", DeviceInfo.getAppVersion(context));
            SdkLogger.log("/app/Version/lastest请求==" + json.toString());
            this.httpClient.newCall(new Request.Builder().url(resolveUrl("/app/Version/lastest")).post(RequestBody.create(jsonMediaType, json.toString())).build()).enqueue(callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cache-first fetch of the init configuration. When data is cached, the listener gets
     * onSuccess(0, cached) at once, and the method stops unless isPriorityGetData asks for a
     * refresh. With a refresh, the network result is stored but success and ordinary failures are
     * not reported again. The invalid-data branch of handleSuccess still calls onFailure either
     * way.
     */
    public void fetchDynamicInitData(Context context, boolean isPriorityGetData, final ApiListener listener) {
        final JSONObject cacheData = SdkPrefsStore.getInstance().getDynamicInitData(context);
        if (cacheData != null) {
            listener.onSuccess(0, cacheData.toString());
            if (!isPriorityGetData) {
                return;
            }
        }
        // The body repeats checkLatestVersion's fields one for one, without getBaseParams and
        // without a sign.
        JSONObject json = new JSONObject();
        try {
            json.put("game_id", SdkPrefsStore.getInstance().getString(context, "game_id"));
            json.put("channel_id", SdkPrefsStore.getInstance().getString(context, "channel_id"));
            json.put("timestamp", ResourceUtils.getTimestamp());
            json.put("os_version", DeviceInfo.getOsVersion());
            json.put("device_model", DeviceInfo.getDeviceModel());
            json.put("device_type", "android");
            json.put("app_bundle_identifier", context.getPackageName());
            json.put("sdk_version", "2.2");
            json.put("sdk_type", "android_sy");
            json.put("app_version", DeviceInfo.getAppVersion(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SdkLogger.log("/app/AppInit/dynamicInitData请求==" + json.toString());
        this.httpClient.newCall(new Request.Builder().url(resolveUrl("/app/AppInit/dynamicInitData")).post(RequestBody.create(jsonMediaType, json.toString())).build()).enqueue(new ApiCallback() {
            @Override
            protected void onFinish() {
            }

            @Override
            protected void onError(String msg) {
                // Network errors are hidden from the listener when the cached copy was already
                // delivered, so the caller sees one outcome in that case.
                if (cacheData == null) {
                    listener.onFailure(-1, msg);
                }
            }

            @Override
            protected Object parse(JSONObject json) {
                // parse hands the whole response object through unchanged, so onSuccess receives
                // the full envelope and handleSuccess must unwrap "data" itself.
                return parseJson(json);
            }

            @Override
            protected void onSuccess(Object obj) {
                handleSuccess((JSONObject) obj);
            }

            @Override
            protected void onFailure(JSONObject obj) {
                try {
                    if (cacheData == null) {
                        // Reads the server's "msg"; if the field is missing, the catch reports a
                        // fixed retry message, even when a cached copy was already delivered.
                        listener.onFailure(-1, obj.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure(-1, "请求异常，请重试");
                }
            }

            protected JSONObject parseJson(JSONObject obj) {
                return obj;
            }

            protected void handleSuccess(JSONObject obj) {
                try {
                    // getJSONObject throws when "data" is missing or not an object, which lands in
                    // the catch and reports the same "data error" failure as a missing
                    // app_setting.
                    JSONObject realData = obj.getJSONObject("data");
                    if (realData == null || realData.isNull("app_setting") || realData.getJSONObject("app_setting") == null) {
                        listener.onFailure(-1, "数据异常");
                        return;
                    }
                    // Stored before the listener runs, so code reacting to the callback, such as
                    // authLogin reading app_setting, already sees the new copy.
                    SdkPrefsStore.getInstance().saveDynamicInitData(context, realData.toString());
                    if (cacheData == null) {
                        // The network result is reported with code -1, and only when no cached
                        // copy went out; a cached delivery uses code 0, which lets the caller tell
                        // the two sources apart.
                        listener.onSuccess(-1, realData.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure(-1, "数据异常");
                }
            }
        });
    }

    /**
     * Reports a UI control click while the stored flag gzyx_sdk_isRegister is false; once it is
     * true, nothing is sent. The result is ignored, since every callback body below is empty.
     */
    public void reportClick(Context context, final String control_code, String pid) {
        if (!SdkPrefsStore.getInstance().getBoolean(context, "gzyx_sdk_isRegister")) {
            JSONObject json = getBaseParams(context);
            if (json != null) {
                try {
                    json.put("control_code", control_code);
                    // Every report counts a single click; no counts are aggregated here.
                    json.put("click_num", 1);
                    json.put("click_time", ResourceUtils.getCurrentTime());
                    // user_id rules: a non-empty pid gives "0"; with an empty pid, one of the
                    // seven register, login or password-reset codes gives the stored user id, or
                    // "-1" when there is none, and any other code gives "0".
                    if (TextUtils.isEmpty(pid)) {
                        if ("reg_btn_confirm_reg".equals(control_code) || "reg_btn_wx".equals(control_code) || "reg_btn_qq".equals(control_code) || "login_btn_login".equals(control_code) || "login_btn_wx".equals(control_code) || "login_btn_qq".equals(control_code) || "forget_btn_confirm_modify".equals(control_code)) {
                            Users user = SdkPrefsStore.getInstance().getUser(context);
                            if (user == null || TextUtils.isEmpty(user.getUser_id())) {
                                json.put("user_id", "-1");
                            } else {
                                json.put("user_id", user.getUser_id());
                                // The first such click with a known user id sets the flag, so from
                                // then on reportClick sends nothing at all, for any control.
                                SdkPrefsStore.getInstance().saveBoolean(context, "gzyx_sdk_isRegister", true);
                            }
                        } else {
                            json.put("user_id", "0");
                        }
                    } else {
                        json.put("user_id", "0");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Removed after all puts, so gzyx_sign never leaves in the click body; no sign is
                // computed for this endpoint.
                json.remove("gzyx_sign");
                SdkLogger.log("/ad/appClick/click请求==" + json.toString());
                this.httpClient.newCall(new Request.Builder().url(resolveUrl("/ad/appClick/click")).post(RequestBody.create(jsonMediaType, json.toString())).build()).enqueue(new ApiCallback() {
                    @Override
                    protected void onFinish() {
                    }

                    @Override
                    protected void onError(String msg) {
                    }

                    @Override
                    protected Object parse(JSONObject json) {
                        return parseJson(json);
                    }

                    @Override
                    protected void onSuccess(Object obj) {
                        handleSuccess((JSONObject) obj);
                    }

                    @Override
                    protected void onFailure(JSONObject obj) {
                    }

                    protected JSONObject parseJson(JSONObject obj) {
                        return obj;
                    }

                    protected void handleSuccess(JSONObject obj) {
                    }
                });
            }
        }
    }

    /**
     * Fire-and-forget conversion report: the callback ignores every outcome, and any JSONException
     * leaves the fields added so far in the body.
     */
    public void reportConvertLog(Context context, String source, int convertType, String identify) {
        JSONObject json = getBaseParams(context);
        if (json != null) {
            try {
                Users user = SdkPrefsStore.getInstance().getUser(context);
                // With no stored user the body has no user_id key at all, rather than a
                // placeholder value.
                if (user != null) {
                    json.put("user_id", user.getUser_id());
                }
                // identify comes from the stored user only when convertType is 1 and a user
                // exists. Convert type 2 with a user, or type 1 without one, uses the identify
                // argument.
                if (convertType != 1 || user == null) {
                    json.put("identify", identify);
                } else {
                    json.put("identify", user.getIdentify());
                }
                json.put("convert_type", convertType);
                json.put("source", source);
                // notify_status is always 2 here, whatever the convert type.
                json.put("notify_status", 2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            json.remove("gzyx_sign");
            SdkLogger.log("/ad/promotion/convert_log请求==" + json.toString());
            this.httpClient.newCall(new Request.Builder().url(resolveUrl("/ad/promotion/convert_log")).post(RequestBody.create(jsonMediaType, json.toString())).build()).enqueue(new ApiCallback() {
                @Override
                protected void onFinish() {
                }

                @Override
                protected void onError(String msg) {
                }

                @Override
                protected Object parse(JSONObject json) {
                    return parseJson(json);
                }

                @Override
                protected void onSuccess(Object obj) {
                    handleSuccess((JSONObject) obj);
                }

                @Override
                protected void onFailure(JSONObject obj) {
                }

                protected JSONObject parseJson(JSONObject obj) {
                    return obj;
                }

                protected void handleSuccess(JSONObject obj) {
                }
            });
        }
    }

    /**
     * Third-party login. It needs the init data that fetchDynamicInitData stores, since appid
     * comes from its app_setting: qq_appid when the source is exactly "QQ", wx_appid for any other
     * source. If nothing is cached, the chained call throws a NullPointerException, which the
     * JSONException catch does not handle.
     */
    public void authLogin(Context context, UserLogin userLogin, ApiCallback callback) {
        JSONObject json = getBaseParams(context);
        if (json != null) {
            try {
                // equals is called on getSource(), so a UserLogin without a source throws here.
                if (userLogin.getSource().equals("QQ")) {
                    json.put("appid", SdkPrefsStore.getInstance().getDynamicInitData(context).getJSONObject("app_setting").getString("qq_appid"));
                } else {
                    json.put("appid", SdkPrefsStore.getInstance().getDynamicInitData(context).getJSONObject("app_setting").getString("wx_appid"));
                }
                json.put("openid", userLogin.getOpenid());
                json.put("unionid", userLogin.getUnionid());
                json.put("access_token", userLogin.getAccessToken());
                json.put("nickname", userLogin.getNickname());
                json.put("sex", userLogin.getSex());
                json.put("country", userLogin.getCountry());
                json.put("province", userLogin.getProvince());
                json.put("headimgurl", userLogin.getHeadimgurl());
                json.put("source", userLogin.getSource());
                // Sign is MD5 of openid + game_id + channel_id + source + gzyx_sign. Unlike
                // accountLogin, this method does not remove gzyx_sign before sending.
                json.put("sign", ResourceUtils.md5(userLogin.getOpenid() + json.getString("game_id") + json.getString("channel_id") + userLogin.getSource() + json.getString("gzyx_sign")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SdkLogger.log("/login/AuthLogin/login请求==" + json.toString());
            this.httpClient.newCall(new Request.Builder().url(resolveUrl("/login/AuthLogin/login")).post(RequestBody.create(jsonMediaType, json.toString())).build()).enqueue(callback);
        }
    }

    /**
     * Account and password login or registration; is_login selects which one.
     */
    public void accountLogin(Context context, UserLogin userLogin, ApiCallback callback) {
        JSONObject json = getBaseParams(context);
        if (json != null) {
            try {
                json.put("user_name", userLogin.getUserName());
                json.put("user_password", userLogin.getPassword());
                json.put("verify_code", userLogin.getVerifyCode());
                String source = userLogin.getSource();
                // When is_login is "1" the source is dropped. JSONObject.put with a null value
                // removes the key, so the body has no "source", but string concatenation in the
                // sign turns null into the text "null".
                if (userLogin.getIsLogin().equals("1")) {
                    source = null;
                }
                json.put("source", source);
                json.put("is_login", userLogin.getIsLogin());
                // Attaches whatever ad_url_id is stored, so the login can be linked back to an ad
                // click.
                json.put("ad_url_id", SdkPrefsStore.getInstance().getString(context, "ad_url_id"));
                // Example: user "abc", game_id "7", channel_id "3", is_login "1" gives
                // MD5("abc73null" + gzyx_sign). The server must build the same string, including
                // the literal "null".
                json.put("sign", ResourceUtils.md5(userLogin.getUserName() + json.getString("game_id") + json.getString("channel_id") + source + json.getString("gzyx_sign")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            json.remove("gzyx_sign");
            SdkLogger.log("/login/AccountLogin/login请求==" + json.toString());
            this.httpClient.newCall(new Request.Builder().url(resolveUrl("/login/AccountLogin/login")).post(RequestBody.create(jsonMediaType, json.toString())).build()).enqueue(callback);
        }
    }

    /**
     * Requests an SMS code for a phone number, using the same user_name field as the login
     * requests.
     */
    public void sendSmsCode(Context context, String phone, String type, ApiCallback callback) {
        JSONObject json = getBaseParams(context);
        if (json != null) {
            try {
                json.put("user_name", phone);
                // The base timestamp is overwritten with the type argument, so the server receives
                // the code type in the "timestamp" field, and the sign below uses that same value.
                json.put("timestamp", type);
                // Sign is MD5 of phone + type + game_id + gzyx_sign; channel_id is left out of
                // this sign.
                json.put("sign", ResourceUtils.md5(phone + type + json.getString("game_id") + json.getString("gzyx_sign")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            json.remove("gzyx_sign");
            SdkLogger.log("/login/Sms/smsSend请求==" + json.toString());
            this.httpClient.newCall(new Request.Builder().url(resolveUrl("/login/Sms/smsSend")).post(RequestBody.create(jsonMediaType, json.toString())).build()).enqueue(callback);
        }
    }

    /**
     * Resets a password through an SMS verify code.
     */
    public void changePassword(Context context, UserLogin userLogin, ApiCallback callback) {
        JSONObject json = getBaseParams(context);
        if (json != null) {
            try {
                json.put("user_name", userLogin.getUserName());
                json.put("new_user_password", userLogin.getPassword());
                json.put("verify_code", userLogin.getVerifyCode());
                // Sign is MD5 of user name + verify code + gzyx_sign, with no game or channel id;
                // the new password is sent but not signed.
                json.put("sign", ResourceUtils.md5(userLogin.getUserName() + userLogin.getVerifyCode() + json.getString("gzyx_sign")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            json.remove("gzyx_sign");
            SdkLogger.log("/login/Account/changePassword请求==" + json.toString());
            this.httpClient.newCall(new Request.Builder().url(resolveUrl("/login/Account/changePassword")).post(RequestBody.create(jsonMediaType, json.toString())).build()).enqueue(callback);
        }
    }

    /**
     * Sends caller-supplied data on top of the base params with no sign. timestamp and gzyx_sign
     * are removed before merging, so the caller can add its own timestamp.
     */
    public void recordClientData(Context context, JSONObject actionParams, ApiCallback<JSONObject> callback) {
        JSONObject json = getBaseParams(context);
        if (json != null) {
            json.remove("timestamp");
            json.remove("gzyx_sign");
            // mergeJson writes actionParams over the base fields, so a caller key such as game_id
            // replaces the stored value, and every merged value is sent as a string.
            JSONObject sendJson = mergeJson(actionParams, json);
            SdkLogger.log("/app/GameClientData/record请求==" + sendJson.toString());
            this.httpClient.newCall(new Request.Builder().url(resolveUrl("/app/GameClientData/record")).post(RequestBody.create(jsonMediaType, sendJson.toString())).build()).enqueue(callback);
        }
    }

    /**
     * Same merge-and-send pattern as recordClientData, for the create-role endpoint under
     * "/h5api".
     */
    public void createRole(Context context, JSONObject actionParams, ApiCallback<JSONObject> callback) {
        JSONObject json = getBaseParams(context);
        if (json != null) {
            json.remove("timestamp");
            json.remove("gzyx_sign");
            JSONObject sendJson = mergeJson(actionParams, json);
            SdkLogger.log("/h5api/Player/iosSdkCreateRole请求==" + sendJson.toString());
            this.httpClient.newCall(new Request.Builder().url(resolveUrl("/h5api/Player/iosSdkCreateRole")).post(RequestBody.create(jsonMediaType, sendJson.toString())).build()).enqueue(callback);
        }
    }

    /**
     * Same merge-and-send pattern as recordClientData, for the update-role endpoint.
     */
    public void updateRole(Context context, JSONObject actionParams, ApiCallback<JSONObject> callback) {
        JSONObject json = getBaseParams(context);
        if (json != null) {
            json.remove("timestamp");
            json.remove("gzyx_sign");
            JSONObject sendJson = mergeJson(actionParams, json);
            SdkLogger.log("/h5api/Player/updateRole请求==" + sendJson.toString());
            this.httpClient.newCall(new Request.Builder().url(resolveUrl("/h5api/Player/updateRole")).post(RequestBody.create(jsonMediaType, sendJson.toString())).build()).enqueue(callback);
        }
    }

    /**
     * Real-name verification. Problems before sending are reported synchronously on the caller's
     * thread, onError first and then onFinish, while network outcomes arrive later on the client's
     * threads.
     */
    public void authIdCard(Context context, String true_name, String id_card, String type, final ApiCallback callback) {
        JSONObject json = getBaseParams(context);
        if (json == null) {
            callback.onError("初始化错误请退出重试或联系客服");
            callback.onFinish();
            return;
        }
        try {
            json.put("name", true_name);
            json.put("id_card", id_card);
            json.put("type", type);
            Users user = SdkPrefsStore.getInstance().getUser(context);
            // Checked after the fields are already put, but the early return means nothing is sent
            // without a stored user.
            if (user == null) {
                callback.onError("未登录不能实名认证");
                callback.onFinish();
                return;
            }
            json.put("user_id", user.getUser_id());
            // Sign is MD5 of name + id card + gzyx_sign; type and user_id are not part of it.
            json.put("sign", ResourceUtils.md5(true_name + id_card + json.getString("gzyx_sign")));
            json.remove("gzyx_sign");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SdkLogger.log("/app/AuthIdCard/auth请求==" + json.toString());
        this.httpClient.newCall(new Request.Builder().url(resolveUrl("/app/AuthIdCard/auth")).post(RequestBody.create(jsonMediaType, json.toString())).build()).enqueue(callback);
    }

    /**
     * Fetches share content and caches it in the store. The listener never receives the content
     * itself; onSuccess always passes null, and callers read the stored copy instead.
     */
    public void shareContent(final Context context, final ApiListener listener) {
        final PayOrder cachePayOrder = SdkPrefsStore.getInstance().getShareContent(context);
        if (cachePayOrder != null) {
            // A cached copy is reported at once, but there is no return, so the request is always
            // sent as well.
            listener.onSuccess(0, null);
        }
        JSONObject json = getBaseParams(context);
        if (json != null) {
            SdkLogger.log("/app/Share/shareContent请求==" + json.toString());
            this.httpClient.newCall(new Request.Builder().url(resolveUrl("/app/Share/shareContent")).post(RequestBody.create(jsonMediaType, json.toString())).build()).enqueue(new ApiCallback() {
                @Override
                protected void onFinish() {
                }

                @Override
                protected void onError(String msg) {
                    // Errors reach the listener even when the cached success was already
                    // delivered, so a caller may see onSuccess followed by onFailure.
                    listener.onFailure(0, msg);
                }

                @Override
                protected Object parse(JSONObject json) {
                    return parseJson(json);
                }

                @Override
                protected void onSuccess(Object obj) {
                    handleSuccess((JSONObject) obj);
                }

                @Override
                protected void onFailure(JSONObject obj) {
                    // The whole response object, as text, is passed as the failure message rather
                    // than a "msg" field.
                    listener.onFailure(0, obj.toString());
                }

                protected JSONObject parseJson(JSONObject obj) {
                    return obj;
                }

                protected void handleSuccess(JSONObject obj) {
                    // The full response envelope is stored, not its "data" field.
                    SdkPrefsStore.getInstance().saveShareContent(context, obj);
                    if (cachePayOrder == null) {
                        listener.onSuccess(0, null);
                    }
                }
            });
        }
    }

    /**
     * Queries an order's state. A missing order id, stored user or base params ends the call with
     * onFinish alone, with no onError, so callers should not rely on an error message for these
     * cases.
     */
    public void getPayOrderState(Context context, String orderId, final ApiCallback callback) {
        if (TextUtils.isEmpty(orderId)) {
            callback.onFinish();
            return;
        }
        Users user = SdkPrefsStore.getInstance().getUser(context);
        if (user == null) {
            callback.onFinish();
            return;
        }
        JSONObject json = getBaseParams(context);
        if (json == null) {
            callback.onFinish();
            return;
        }
        try {
            json.put("user_id", user.getUser_id());
            json.put("order_id", orderId);
            // Sign is MD5 of order id + user id + timestamp + gzyx_sign, using the same timestamp
            // value that is sent in the body.
            json.put("sign", ResourceUtils.md5(orderId + user.getUser_id() + json.getString("timestamp") + json.getString("gzyx_sign")));
            json.remove("gzyx_sign");
            SdkLogger.log("/app/payOrder/getOrderStateById请求==" + json.toString());
            this.httpClient.newCall(new Request.Builder().url(resolveUrl("/app/payOrder/getOrderStateById")).post(RequestBody.create(jsonMediaType, json.toString())).build()).enqueue(callback);
        } catch (JSONException e) {
            e.printStackTrace();
            // onFinish is called only for a JSON failure; once the call is enqueued, completion is
            // left to the callback.
            callback.onFinish();
        }
    }

    /**
     * Fetches a page of the game download list with a signParams signature.
     */
    public void gameDownload(Context context, int page, ApiCallback callback) {
        JSONObject json = getBaseParams(context);
        if (json != null) {
            try {
                // Sent as a string, so signParams, which reads values through getString, signs
                // exactly the text sent.
                json.put("page", String.valueOf(page));
                // Removed before signing, since signParams appends gzyx_sign itself as "secret="
                // and it must not also appear in the sorted field list.
                json.remove("gzyx_sign");
                json.put("sign", signParams(context, json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SdkLogger.log("/app/game/gameDownload请求==" + json.toString());
            this.httpClient.newCall(new Request.Builder().url(resolveUrl("/app/game/gameDownload")).post(RequestBody.create(jsonMediaType, json.toString())).build()).enqueue(callback);
        }
    }

    /**
     * Fetches the account info from which the other account methods take user_key. A missing base
     * or missing login is reported synchronously with onError then onFinish.
     */
    public void getUserInfo(Context context, ApiCallback callback) {
        JSONObject json = getBaseParams(context);
        if (json == null) {
            callback.onError("未初始化");
            callback.onFinish();
            return;
        }
        try {
            UserLogin userLogin = SdkPrefsStore.getInstance().getDefaultUserLogin(context.getApplicationContext());
            if (userLogin == null) {
                callback.onError("请登录");
                callback.onFinish();
                return;
            }
            String userName = userLogin.getUserName();
            // User name fallback order: the login's user name, then its unionid, then its openid,
            // so third-party logins without a user name still get an identifier.
            if (TextUtils.isEmpty(userName)) {
                userName = userLogin.getUnionid();
                if (TextUtils.isEmpty(userName)) {
                    userName = userLogin.getOpenid();
                }
            }
            json.put("user_name", userName);
            // Sign is MD5 of user name + game_id + timestamp + gzyx_sign. If the JSON steps fail,
            // the request still goes out without a sign.
            json.put("sign", ResourceUtils.md5(userName + json.getString("game_id") + json.getString("timestamp") + json.getString("gzyx_sign")));
            json.remove("gzyx_sign");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SdkLogger.log("/login/account/getUserInfo请求==" + json.toString());
        this.httpClient.newCall(new Request.Builder().url(resolveUrl("/login/account/getUserInfo")).post(RequestBody.create(jsonMediaType, json.toString())).build()).enqueue(callback);
    }

    /**
     * Returns account info from the store or the network. The network path runs when refresh is
     * true, when tryAcquireUserInfoRefresh returns true, or when nothing is cached. Because ||
     * short-circuits, tryAcquireUserInfoRefresh is not called at all when refresh is true. Both
     * paths report success with code 0.
     */
    public void fetchAccountUserInfo(Context context, boolean refresh, final ApiListener listener) {
        final JSONObject accountUserInfo = SdkPrefsStore.getInstance().getAccountUserInfo(context);
        if (refresh || SdkPrefsStore.getInstance().tryAcquireUserInfoRefresh(context) || accountUserInfo == null) {
            getUserInfo(context, new ApiCallback() {
                @Override
                protected void onFinish() {
                }

                @Override
                protected void onError(String msg) {
                    listener.onFailure(-1, msg);
                }

                @Override
                protected Object parse(JSONObject json) {
                    return parseJson(json);
                }

                @Override
                protected void onSuccess(Object obj) {
                    handleSuccess((JSONObject) obj);
                }

                @Override
                protected void onFailure(JSONObject obj) {
                    // The full error response is passed as text to the listener, which the account
                    // methods below replace with their own fixed message.
                    listener.onFailure(-1, obj.toString());
                }

                protected JSONObject parseJson(JSONObject obj) {
                    return obj;
                }

                protected void handleSuccess(JSONObject obj) {
                    try {
                        // A missing "data" throws into the catch and ends in the "data error"
                        // failure below instead of storing anything.
                        JSONObject realObject = obj.getJSONObject("data");
                        if (realObject != null) {
                            // Stored before the listener runs, so a second call made from inside
                            // the listener finds the cache filled.
                            SdkPrefsStore.getInstance().saveAccountUserInfo(context, realObject.toString());
                            listener.onSuccess(0, realObject.toString());
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onFailure(-1, "data异常");
                }
            });
        } else {
            // Cache hit: no request is made and the stored object goes to the listener as text.
            listener.onSuccess(0, accountUserInfo.toString());
        }
    }

    /**
     * Two-step request: first gets user_key through fetchAccountUserInfo, refreshed when
     * forceRefreshUserKey is true, then posts the code request from inside the success callback,
     * possibly on a network thread.
     */
    public void sendPhoneVerifyCode(final Context context, boolean forceRefreshUserKey, final String phone, final ApiCallback callback) {
        fetchAccountUserInfo(context, forceRefreshUserKey, new ApiListener() {
            @Override
            public void onSuccess(int result, String msg) {
                JSONObject json = SdkApiClient.this.getBaseParams(context);
                try {
                    // msg is the account info JSON text; without a "user_key" field this throws
                    // and the caller gets onError with the user_key message and then onFinish.
                    json.put("user_key", new JSONObject(msg).getString("user_key"));
                    json.put("phone_number", phone);
                    // Type 1 when no phone is given and type 2 otherwise, the phone being sent in
                    // either case.
                    if (TextUtils.isEmpty(phone)) {
                        json.put("type", 1);
                    } else {
                        json.put("type", 2);
                    }
                    json.remove("gzyx_sign");
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError("user_key异常，请重试或联系客服");
                    callback.onFinish();
                    return;
                }
                SdkLogger.log("/login/account/sendPhoneVerifyCode请求==" + json.toString());
                SdkApiClient.this.httpClient.newCall(new Request.Builder().url(SdkApiClient.this.resolveUrl("/login/account/sendPhoneVerifyCode")).post(RequestBody.create(SdkApiClient.jsonMediaType, json.toString())).build()).enqueue(callback);
            }

            @Override
            public void onFailure(int result, String msg) {
                // The listener's own message is dropped; the callback always gets this fixed
                // message, followed by onFinish.
                callback.onError("接口数据获取异常，请重试或联系客服");
                callback.onFinish();
            }
        });
    }

    /**
     * Binds or unbinds a phone number using the cached user_key; no refresh is forced.
     */
    public void setPhoneNumber(final Context context, final String phone, final String verifyCode, final String isRemove, final ApiCallback callback) {
        fetchAccountUserInfo(context, false, new ApiListener() {
            @Override
            public void onSuccess(int result, String msg) {
                JSONObject json = SdkApiClient.this.getBaseParams(context);
                try {
                    json.put("user_key", new JSONObject(msg).getString("user_key"));
                    json.put("phone_number", phone);
                    json.put("verify_code", verifyCode);
                    // isRemove is sent only when non-empty, so an empty or null argument leaves
                    // the field out entirely.
                    if (!TextUtils.isEmpty(isRemove)) {
                        json.put("isRemove", isRemove);
                    }
                    json.remove("gzyx_sign");
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError("user_key异常，请重试或联系客服");
                    callback.onFinish();
                    return;
                }
                SdkLogger.log("/login/account/setPhoneNumber请求==" + json.toString());
                SdkApiClient.this.httpClient.newCall(new Request.Builder().url(SdkApiClient.this.resolveUrl("/login/account/setPhoneNumber")).post(RequestBody.create(SdkApiClient.jsonMediaType, json.toString())).build()).enqueue(callback);
            }

            @Override
            public void onFailure(int result, String msg) {
                callback.onError("接口数据获取异常，请重试或联系客服");
                callback.onFinish();
            }
        });
    }

    /**
     * Checks an SMS code against the account's bound phone, through the same user_key chain.
     */
    public void verifyUserPhone(final Context context, final String verifyCode, final ApiCallback callback) {
        fetchAccountUserInfo(context, false, new ApiListener() {
            @Override
            public void onSuccess(int result, String msg) {
                JSONObject json = SdkApiClient.this.getBaseParams(context);
                try {
                    json.put("user_key", new JSONObject(msg).getString("user_key"));
                    json.put("verify_code", verifyCode);
                    json.remove("gzyx_sign");
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError("user_key异常，请重试或联系客服");
                    callback.onFinish();
                    return;
                }
                SdkLogger.log("/login/account/verifyUserPhone请求==" + json.toString());
                SdkApiClient.this.httpClient.newCall(new Request.Builder().url(SdkApiClient.this.resolveUrl("/login/account/verifyUserPhone")).post(RequestBody.create(SdkApiClient.jsonMediaType, json.toString())).build()).enqueue(callback);
            }

            @Override
            public void onFailure(int result, String msg) {
                callback.onError("接口数据获取异常，请重试或联系客服");
                callback.onFinish();
            }
        });
    }

    /**
     * Changes the password with the old one, after fetching user_key; forceRefreshUserKey decides
     * whether the cached account info may be used.
     */
    public void changePasswordWithOld(final Context context, boolean forceRefreshUserKey, final String passwordOld, final String password, final String passwordSure, final ApiCallback callback) {
        fetchAccountUserInfo(context, forceRefreshUserKey, new ApiListener() {
            @Override
            public void onSuccess(int result, String msg) {
                JSONObject json = SdkApiClient.this.getBaseParams(context);
                try {
                    json.put("user_key", new JSONObject(msg).getString("user_key"));
                    json.put("password_old", passwordOld);
                    json.put("password", password);
                    // All three password fields are sent as given; nothing here checks that
                    // password and passwordSure match.
                    json.put("password_sure", passwordSure);
                    json.remove("gzyx_sign");
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError("user_key异常，请重新登录或联系客服");
                    callback.onFinish();
                    return;
                }
                SdkLogger.log("/login/account/changePasswordWithOld请求==" + json.toString());
                SdkApiClient.this.httpClient.newCall(new Request.Builder().url(SdkApiClient.this.resolveUrl("/login/account/changePasswordWithOld")).post(RequestBody.create(SdkApiClient.jsonMediaType, json.toString())).build()).enqueue(callback);
            }

            @Override
            public void onFailure(int result, String msg) {
                callback.onError("接口数据获取异常，请重试或联系客服");
                callback.onFinish();
            }
        });
    }

    /**
     * Fetches FAQ service data with the base params and no sign.
     */
    public void getFaqService(Context context, ApiCallback callback) {
        JSONObject json = getBaseParams(context);
        if (json != null) {
            json.remove("gzyx_sign");
            SdkLogger.log("/app/fqa/service请求==" + json.toString());
            this.httpClient.newCall(new Request.Builder().url(resolveUrl("/app/fqa/service")).post(RequestBody.create(jsonMediaType, json.toString())).build()).enqueue(callback);
        }
    }

    /**
     * The id is appended after resolution without URL encoding, so it must already be safe for a
     * path.
     */
    public String getFaqDetailUrl(String detail_id) {
        return resolveUrl("/app/fqa/detail/id/") + detail_id;
    }

    /**
     * Uploads an image and returns its URL, or null when there is no stored user id, the call
     * throws IOException, the body is empty or not JSON, or res_code is not "0". It blocks on
     * execute, so on Android it must not run on the main thread.
     */
    public String uploadImage(Context context, File file) {
        Users user = SdkPrefsStore.getInstance().getUser(context);
        if (!(user == null || TextUtils.isEmpty(user.getUser_id()))) {
            String timestamp = ResourceUtils.getTimestamp();
            // ".jpg" is appended to the name whatever extension the file already has, and the part
            // below is sent as text/plain.
            String file_name = file.getName() + ".jpg";
            String game_id = SdkPrefsStore.getInstance().getString(context, "game_id");
            String channel_id = SdkPrefsStore.getInstance().getString(context, "channel_id");
            // Sign is MD5 of user id + game_id + channel_id + timestamp + gzyx_sign, and the same
            // timestamp is sent as its own form field.
            RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("user_id", user.getUser_id()).addFormDataPart("game_id", game_id).addFormDataPart("channel_id", channel_id).addFormDataPart("timestamp", timestamp).addFormDataPart("sign", ResourceUtils.md5(user.getUser_id() + game_id + channel_id + timestamp + SdkPrefsStore.getInstance().getString(context, "gzyx_sign"))).addFormDataPart("file", file_name, RequestBody.create(this.textMediaType, file)).build();
            try {
                Response res = this.httpClient.newCall(new Request.Builder().url(resolveUrl("/app/upload/image")).post(requestBody).build()).execute();
                if (res != null) {
                    String res_body = res.body().string();
                    if (!TextUtils.isEmpty(res_body)) {
                        try {
                            JSONObject json = new JSONObject(res_body);
                            // Only res_code "0" returns data.url; a success without "data" or
                            // "url" throws into the catch and returns null.
                            if (json.getString("res_code").equals("0")) {
                                return json.getJSONObject("data").getString("url");
                            }
                            return null;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return null;
                        }
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Sends feedback after getting user_key from the cached account info. On either failure path
     * it calls clearUserInfoRefreshTime before reporting, so that state is reset whenever user_key
     * could not be used.
     */
    public void addFeedback(final Context context, final String contact, final String msg, final String pic, final ApiCallback callback) {
        fetchAccountUserInfo(context, false, new ApiListener() {
            @Override
            public void onSuccess(int result, String data) {
                JSONObject json = SdkApiClient.this.getBaseParams(context);
                try {
                    json.put("user_key", new JSONObject(data).getString("user_key"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    SdkPrefsStore.getInstance().clearUserInfoRefreshTime(context);
                    callback.onError("user_key异常，请重新登录或联系客服");
                    callback.onFinish();
                    return;
                }
                try {
                    json.put("contact", contact);
                    json.put("msg", msg);
                    // A null pic removes the key, because JSONObject.put with null deletes the
                    // mapping, so the field is then neither sent nor signed.
                    json.put("pic", pic);
                    json.remove("gzyx_sign");
                    // Signed over every remaining field, user_key and the base params included,
                    // after gzyx_sign is removed.
                    json.put("sign", SdkApiClient.this.signParams(context, json));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SdkLogger.log("/login/account/addFeedback请求==" + json.toString());
                SdkApiClient.this.httpClient.newCall(new Request.Builder().url(SdkApiClient.this.resolveUrl("/login/account/addFeedback")).post(RequestBody.create(SdkApiClient.jsonMediaType, json.toString())).build()).enqueue(callback);
            }

            @Override
            public void onFailure(int result, String msg) {
                SdkPrefsStore.getInstance().clearUserInfoRefreshTime(context);
                callback.onError("接口数据获取异常，请重试或联系客服");
                callback.onFinish();
            }
        });
    }

    /**
     * Fetches pop-up messages only when a user is stored; without one, nothing is sent and the
     * callback is never invoked.
     */
    public void getPopMsg(Context context, ApiCallback callback) {
        JSONObject json = getBaseParams(context);
        if (json != null) {
            try {
                json.remove("gzyx_sign");
                Users user = SdkPrefsStore.getInstance().getUser(context);
                if (user != null) {
                    JSONObject accountUserInfo = SdkPrefsStore.getInstance().getAccountUserInfo(context);
                    // server_id is added only when the cached account info has a non-null value,
                    // and it then takes part in the signParams sign.
                    if (!(accountUserInfo == null || accountUserInfo.isNull("server_id"))) {
                        json.put("server_id", accountUserInfo.getString("server_id"));
                    }
                    json.put("user_id", user.getUser_id());
                    json.put("sign", signParams(context, json));
                    SdkLogger.log("/login/message/getPopMsg请求==" + json.toString());
                    this.httpClient.newCall(new Request.Builder().url(resolveUrl("/login/message/getPopMsg")).post(RequestBody.create(jsonMediaType, json.toString())).build()).enqueue(callback);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks a pop-up message as read, with the same user check and server_id rule as getPopMsg.
     */
    public void readPopMsg(Context context, String msg_id, ApiCallback callback) {
        JSONObject json = getBaseParams(context);
        if (json != null) {
            try {
                json.remove("gzyx_sign");
                Users user = SdkPrefsStore.getInstance().getUser(context);
                if (user != null) {
                    JSONObject accountUserInfo = SdkPrefsStore.getInstance().getAccountUserInfo(context);
                    if (!(accountUserInfo == null || accountUserInfo.isNull("server_id"))) {
                        json.put("server_id", accountUserInfo.getString("server_id"));
                    }
                    json.put("user_id", user.getUser_id());
                    json.put("msg_id", msg_id);
                    json.put("sign", signParams(context, json));
                    SdkLogger.log("/login/message/readPopMsg请求==" + json.toString());
                    this.httpClient.newCall(new Request.Builder().url(resolveUrl("/login/message/readPopMsg")).post(RequestBody.create(jsonMediaType, json.toString())).build()).enqueue(callback);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches user messages, with the same user check and server_id rule as getPopMsg.
     */
    public void getUserMsg(Context context, ApiCallback callback) {
        JSONObject json = getBaseParams(context);
        if (json != null) {
            try {
                json.remove("gzyx_sign");
                Users user = SdkPrefsStore.getInstance().getUser(context);
                if (user != null) {
                    JSONObject accountUserInfo = SdkPrefsStore.getInstance().getAccountUserInfo(context);
                    if (!(accountUserInfo == null || accountUserInfo.isNull("server_id"))) {
                        json.put("server_id", accountUserInfo.getString("server_id"));
                    }
                    json.put("user_id", user.getUser_id());
                    json.put("sign", signParams(context, json));
                    SdkLogger.log("/login/message/getUserMsg请求==" + json.toString());
                    this.httpClient.newCall(new Request.Builder().url(resolveUrl("/login/message/getUserMsg")).post(RequestBody.create(jsonMediaType, json.toString())).build()).enqueue(callback);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks a user message as read. It does not add server_id, unlike the other message calls, so
     * its sign covers only the base fields plus user_id, msg_id and msg_type.
     */
    public void readUserMsg(Context context, String msg_id, String msg_type, ApiCallback callback) {
        JSONObject json = getBaseParams(context);
        if (json != null) {
            try {
                json.remove("gzyx_sign");
                Users user = SdkPrefsStore.getInstance().getUser(context);
                if (user != null) {
                    json.put("user_id", user.getUser_id());
                    json.put("msg_id", msg_id);
                    json.put("msg_type", msg_type);
                    json.put("sign", signParams(context, json));
                    SdkLogger.log("/login/message/readUserMsg请求==" + json.toString());
                    this.httpClient.newCall(new Request.Builder().url(resolveUrl("/login/message/readUserMsg")).post(RequestBody.create(jsonMediaType, json.toString())).build()).enqueue(callback);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts to a fixed absolute URL that bypasses resolveUrl, so test mode does not change where
     * this request goes.
     */
    public void connectKefu(Context context, String cid, ApiCallback callback) {
        JSONObject json = getBaseParams(context);
        if (json != null) {
            try {
                json.remove("gzyx_sign");
                Users user = SdkPrefsStore.getInstance().getUser(context);
                if (user != null) {
                    json.put("user_id", user.getUser_id());
                    json.put("cid", cid);
                    // Sign is MD5 of user id + cid + timestamp followed by a fixed string constant
                    // in place of gzyx_sign.
                    json.put("sign", ResourceUtils.md5(user.getUser_id() + cid + json.getString("timestamp") + "YOUR_KEFU_SIGN_SECRET"));
                    SdkLogger.log("https://kefu.gamesdk.example/index.php/Sdk/Client/sdkconnect请求==" + json.toString());
                    this.httpClient.newCall(new Request.Builder().url("https://kefu.gamesdk.example/index.php/Sdk/Client/sdkconnect").post(RequestBody.create(jsonMediaType, json.toString())).build()).enqueue(callback);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a signed GET URL for the VIP message page; it returns null when base params or a
     * stored user are missing, or when a JSON step fails.
     */
    public String getVipMsgUrl(Context context) {
        String url = null;
        JSONObject json = getBaseParams(context);
        if (json != null) {
            try {
                Users user = SdkPrefsStore.getInstance().getUser(context);
                if (user != null) {
                    json.put("user_id", user.getUser_id());
                    JSONObject accountUserInfo = SdkPrefsStore.getInstance().getAccountUserInfo(context);
                    if (!(accountUserInfo == null || accountUserInfo.isNull("server_id"))) {
                        json.put("server_id", accountUserInfo.getString("server_id"));
                    }
                    json.remove("gzyx_sign");
                    json.put("sign", signParams(context, json));
                    // The sign is put last, so the query lists every signed field followed by
                    // "sign".
                    url = buildQueryFromJson(resolveUrl("/login/Message/msgVip"), json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    /**
     * Signs any caller-supplied URL with the base params and, when a user is stored, user_id. The
     * url is not resolved, so it must already be absolute, and buildQueryFromJson appends "?"
     * unconditionally, so it should not already carry a query.
     */
    public String getSignedUrl(Context context, String url) {
        String signedUrl = null;
        JSONObject json = getBaseParams(context);
        if (json != null) {
            try {
                Users user = SdkPrefsStore.getInstance().getUser(context);
                if (user != null) {
                    json.put("user_id", user.getUser_id());
                }
                json.remove("gzyx_sign");
                json.put("sign", signParams(context, json));
                signedUrl = buildQueryFromJson(url, json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return signedUrl;
    }

    /**
     * Builds the signed web login URL for the QQ path; no user is needed.
     */
    public String getQqLoginUrl(Context context) {
        String url = null;
        JSONObject json = getBaseParams(context);
        if (json != null) {
            try {
                json.remove("gzyx_sign");
                json.put("sign", signParams(context, json));
                url = buildQueryFromJson(resolveUrl("/login/authLogin/qqWebLogin"), json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    /**
     * Same as getQqLoginUrl for the WeChat path.
     */
    public String getWxLoginUrl(Context context) {
        String url = null;
        JSONObject json = getBaseParams(context);
        if (json != null) {
            try {
                json.remove("gzyx_sign");
                json.put("sign", signParams(context, json));
                url = buildQueryFromJson(resolveUrl("/login/authLogin/wxWebLogin"), json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    /**
     * Plain GET of a given absolute URL. An exception while building the request, such as an
     * unparseable URL, is printed and the callback is never invoked.
     */
    public void getUrl(String locationUrl, ApiCallback callback) {
        try {
            this.httpClient.newCall(new Request.Builder().url(locationUrl).build()).enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocking GET. Any IOException is rethrown unchecked through sneakyThrow, and the caller owns
     * the returned Response and must close it.
     */
    public Response requestSync(String url) {
        try {
            return this.httpClient.newCall(new Request.Builder().url(url).build()).execute();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Copies the top-level fields into a TreeMap, so keys come out in String natural order,
     * case-sensitive with uppercase first. getString turns numbers into text, so {"page":2} yields
     * "2".
     */
    public Map<String, String> toSortedMap(JSONObject json) {
        Map<String, String> treeMap = new TreeMap<>();
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            try {
                String paramKey = it.next();
                treeMap.put(paramKey, json.getString(paramKey));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return treeMap;
    }

    /**
     * Keys are appended as given and only the values go through Uri.encode. Example: "u" with
     * {a:"1 2"} gives "u?a=1%202". Dropping the last character removes the trailing "&", or the
     * "?" itself when params is empty.
     */
    public String buildQuery(String urlString, Map<String, String> params) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(urlString).append("?");
        for (String key : params.keySet()) {
            buffer.append(key).append("=").append(Uri.encode(params.get(key))).append("&");
        }
        return buffer.toString().substring(0, buffer.toString().length() - 1);
    }

    /**
     * Same as buildQuery, but in the JSON object's own key order rather than sorted. A field that
     * getString cannot read is skipped and printed.
     */
    public String buildQueryFromJson(String urlString, JSONObject json) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(urlString).append("?");
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                buffer.append(key).append("=").append(Uri.encode(json.getString(key))).append("&");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return buffer.toString().substring(0, buffer.toString().length() - 1);
    }

    /**
     * Mutates and returns initJson: each appendJson value, read with getString and so stored as a
     * string, overwrites any same-named field.
     */
    public JSONObject mergeJson(JSONObject appendJson, JSONObject initJson) {
        Iterator<String> it = appendJson.keys();
        while (it.hasNext()) {
            try {
                String paramKey = it.next();
                initJson.put(paramKey, appendJson.getString(paramKey));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return initJson;
    }

    /**
     * Cancels every queued and running call on the shared client, including those started by other
     * callers of this enum.
     */
    public void cancelAll() {
        if (this.httpClient != null) {
            this.httpClient.dispatcher().cancelAll();
        }
    }

    /**
     * Builds "k1=v1&k2=v2&" from the sorted fields, skipping empty values, logs it, appends
     * "secret=" plus gzyx_sign and hashes the whole string with MD5. Example: {game_id:"7",
     * page:"2"} hashes "game_id=7&page=2&secret=" followed by the stored gzyx_sign. On any
     * exception it returns null, and a later put("sign", null) then leaves no sign field at all.
     */
    public String signParams(Context context, JSONObject params) {
        try {
            StringBuilder buff = new StringBuilder();
            for (Map.Entry<String, String> entry : toSortedMap(params).entrySet()) {
                // Empty values are skipped, so a field sent as "" is not part of the signed
                // string; the server has to skip the same fields.
                if (!TextUtils.isEmpty(entry.getValue())) {
                    buff.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
                }
            }
            SdkLogger.log("MD5前：" + buff.toString());
            buff.append("secret=").append(SdkPrefsStore.getInstance().getString(context, "gzyx_sign"));
            return ResourceUtils.md5(buff.toString());
        } catch (Exception e) {
            return null;
        }
    }

    // Rethrows a checked exception without declaring it in the signature.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets callers write "throw sneakyThrow(th)" so the
        // compiler accepts the method as always throwing.
        throw (T) thrown;
    }
}
