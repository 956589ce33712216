/*
 * Persists SDK state in two private SharedPreferences files: one for settings, flags, cached
 * server data and the current user, the other for saved login accounts and report-once
 * bookkeeping. Sensitive values (pay order id, account info, init data, user and login records)
 * are turned into JSON where needed and passed through AesCipher with a random 16-character key
 * that is made on the first encryption and kept under "aes_key". Reads decrypt with that key and
 * parse back, and most return null when anything is missing. Several settings readers parse the
 * decrypted dynamic init data, so they depend on saveDynamicInitData having run.
 */
package com.melrolor.sdk.api.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.melrolor.sdk.api.util.AesCipher;
import com.melrolor.sdk.api.util.DeviceInfo;
import com.melrolor.sdk.api.util.DeviceSimulatorChecker;
import com.melrolor.sdk.api.util.FileLogUtils;
import com.melrolor.sdk.api.util.ResourceUtils;
import com.melrolor.sdk.api.util.SdkLogger;
import com.melrolor.sdk.api.bean.PayOrder;
import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.bean.Users;

import java.io.File;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkPrefsStore {

    /**
     * Holder idiom: the nested class, and so the single instance, is set up only when getInstance
     * first touches it, and class initialization makes that one-time setup thread-safe.
     */
    private static class InstanceHolder {
        private static final SdkPrefsStore INSTANCE = new SdkPrefsStore();
    }

    /**
     * Private so getInstance is the only way in; the store keeps no fields of its own, so all
     * state lives in SharedPreferences, reached through the Context passed to each call.
     */
    private SdkPrefsStore() {
    }

    public static SdkPrefsStore getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Settings file: general flags and strings, the encrypted blobs, the cipher key, the refresh
     * timestamp and the result permission set; saveString, getString and their boolean forms all
     * go through it.
     */
    private SharedPreferences getUserPrefs(Context context) {
        return context.getSharedPreferences("gzyx_user.pref", Context.MODE_PRIVATE);
    }

    /**
     * Login file: each saved account's encrypted record under its own key, the three key sets, the
     * "ysdk_login_def" pointer and the two report-once sets.
     */
    private SharedPreferences getUserLoginPrefs(Context context) {
        return context.getSharedPreferences("gzyx_user_login.pref", Context.MODE_PRIVATE);
    }

    public void saveString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getUserPrefs(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * An absent key reads as the empty string, never null, so callers test for emptiness rather
     * than null.
     */
    public String getString(Context context, String key) {
        return getUserPrefs(context).getString(key, "");
    }

    public void saveBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getUserPrefs(context).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * An absent key reads as false.
     */
    public boolean getBoolean(Context context, String key) {
        return getUserPrefs(context).getBoolean(key, false);
    }

    public void saveOaid(Context context, String oaid) {
        saveString(context, "key_gzyx_device_oaid", oaid);
    }

    public String getOaid(Context context) {
        return getString(context, "key_gzyx_device_oaid");
    }

    //保存游戏支付订单id（加密）
    public void savePayOrderId(Context context, String orderId) {
        // An empty order id encrypts to null, and putString with null removes the key, so saving
        // an empty id clears the stored one.
        saveString(context, "k_gzyx_game_pay_order_id", encryptString(context, orderId));
    }

    //获取游戏支付订单id（解密）
    public String getPayOrderId(Context context) {
        // Null when nothing is stored or no cipher key exists yet.
        return decryptString(context, getString(context, "k_gzyx_game_pay_order_id"));
    }

    /**
     * Empty input gives null without touching the key. The key is created lazily: the first
     * non-empty value generates and stores it, and every later encryption and decryption reuses
     * it, so replacing "aes_key" means earlier ciphertexts are decrypted with a different key.
     */
    private String encryptString(Context context, String value) {
        String result = null;

        if (!ResourceUtils.isEmpty(value)) {
            String key = getString(context, "aes_key");
            if (ResourceUtils.isEmpty(key)) {
                key = generateKey();
                saveString(context, "aes_key", key);
            }
            result = AesCipher.encrypt(key, value);
        }
        return result;
    }

    /**
     * Picks 16 characters, each uniformly from the 62 digits and letters via SecureRandom, giving
     * a 16-character key string; turning it into key bytes is left to AesCipher.
     */
    private static String generateKey() {
        final String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(16);
        for (int i = 0; i < 16; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /**
     * Needs both a stored key and a non-empty input; if either is missing the result is null,
     * which every JSON reader here treats as nothing saved.
     */
    private String decryptString(Context context, String value) {
        String key = getString(context, "aes_key");
        if (!ResourceUtils.isEmpty(key) && !ResourceUtils.isEmpty(value)) {
            return AesCipher.decrypt(key, value);
        }
        return null;
    }

    //true:测试模式，false:正式模式
    public void saveDebug(Context context, boolean debug) {
        saveBoolean(context, "sdk_gzyx_debug", debug);
    }

    public boolean isDebug(Context context) {
        return getBoolean(context, "sdk_gzyx_debug");
    }

    public void saveTestHttp(Context context, boolean testHttp) {
        saveBoolean(context, "k_sdk_gzyx_test_http", testHttp);
    }

    public boolean isTestHttp(Context context) {
        return getBoolean(context, "k_sdk_gzyx_test_http");
    }

    public void saveKefuChatUrl(Context context, String kefuChatUrl) {
        saveString(context, "k_gzyx_game_kefu_chat_url", kefuChatUrl);
    }

    /**
     * 获取客服链接url，未保存时根据基础参数拼接
     */
    public String getKefuChatUrl(Context context) {
        // With no saved URL one is built on every call: the base request params become a sorted
        // map that is appended as a query to the resolved "/app/Kefu/index" path. The built URL is
        // not saved, so later calls build it again.
        String kefuChatUrl = getString(context, "k_gzyx_game_kefu_chat_url");
        if (TextUtils.isEmpty(kefuChatUrl)) {
            JSONObject object = SdkApiClient.API.getBaseParams(context);
            Map<String, String> map = SdkApiClient.API.toSortedMap(object);
            kefuChatUrl = SdkApiClient.API.resolveUrl("/app/Kefu/index");
            kefuChatUrl = SdkApiClient.API.buildQuery(kefuChatUrl, map);
        }
        return kefuChatUrl;
    }

    /**
     * Refresh limiter kept in prefs: returns true and stamps the current time when no stamp exists
     * (0) or at least 6,000,000 ms (100 minutes) have passed, otherwise false. Example: with a
     * stamp at t, a call at t + 5,999,999 ms gives false and one at t + 6,000,000 ms gives true.
     */
    public boolean tryAcquireUserInfoRefresh(Context context) {
        final SharedPreferences prefs = getUserPrefs(context);
        final long now = System.currentTimeMillis();
        final long last = prefs.getLong("k_gzyx_isgq_account_userinfo", 0L);
        if (last > 0L && now < last + 6000000L) {
            return false;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("k_gzyx_isgq_account_userinfo", now);
        editor.apply();
        return true;
    }

    /**
     * Zero counts as never refreshed, so the next tryAcquireUserInfoRefresh succeeds at once.
     */
    public void clearUserInfoRefreshTime(Context context) {
        getUserPrefs(context).edit().putLong("k_gzyx_isgq_account_userinfo", 0L).apply();
    }

    /**
     * Empty input removes the key, since putString with null deletes it; a non-empty value whose
     * encryption comes back empty leaves the old value in place.
     */
    public void saveAccountUserInfo(Context context, String userInfo) {
        if (TextUtils.isEmpty(userInfo)) {
            saveString(context, "k_gzyx_account_userinfo", null);
        } else {
            String encryptedData = encryptString(context, userInfo);
            if (!ResourceUtils.isEmpty(encryptedData)) {
                saveString(context, "k_gzyx_account_userinfo", encryptedData);
            }
        }
    }

    /**
     * Null when nothing is stored, no key exists, or the decrypted text is not a JSON object.
     */
    public JSONObject getAccountUserInfo(Context context) {
        String decryptContent = decryptString(context, getString(context, "k_gzyx_account_userinfo"));
        if (decryptContent != null) {
            try {
                return new JSONObject(decryptContent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void saveDynamicInitData(Context context, String initData) {
        // Unlike saveAccountUserInfo, an empty initData is ignored rather than clearing the stored
        // copy, because encryptString returns null for it.
        String encryptedData = encryptString(context, initData);
        if (!ResourceUtils.isEmpty(encryptedData)) {
            saveString(context, "gzyx_sdk_dynamic_initdata", encryptedData);
        }
    }

    public JSONObject getDynamicInitData(Context context) {
        // Every settings reader below calls this, so each call decrypts and parses the whole blob
        // again.
        String decryptContent = decryptString(context, getString(context, "gzyx_sdk_dynamic_initdata"));
        if (decryptContent != null) {
            try {
                return new JSONObject(decryptContent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 获取QQappId标识
     */
    public int getQqAppIdFlag(Context context) {
        //获取动态初始化数据
        JSONObject initdata = getDynamicInitData(context);
        // Missing data or an absent or null "app_setting" gives 0 before any parsing.
        if (initdata == null || initdata.isNull("app_setting")) {
            return 0;
        }
        try {
            // getString throws when "qq_appid" is missing and getJSONObject throws when
            // "app_setting" is not an object; both land in the catch and give 0. Only the exact
            // strings "-1" and "-2" map to themselves, so "12345" gives 0.
            String qqAppIdFlag = initdata.getJSONObject("app_setting").getString("qq_appid");
            if (!TextUtils.isEmpty(qqAppIdFlag) && qqAppIdFlag.equals("-1")) {
                return -1;
            } else if (!TextUtils.isEmpty(qqAppIdFlag) && qqAppIdFlag.equals("-2")) {
                return -2;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Same rules as getQqAppIdFlag, reading "wx_appid" under "app_setting": "-1" gives -1, "-2"
     * gives -2, and anything else or any parse failure gives 0.
     */
    public int getWxAppIdFlag(Context context) {
        //获取动态初始化数据
        JSONObject initdata = getDynamicInitData(context);
        if (initdata == null || initdata.isNull("app_setting")) {
            return 0;
        }
        try {
            String wxAppIdFlag = initdata.getJSONObject("app_setting").getString("wx_appid");
            if (!TextUtils.isEmpty(wxAppIdFlag) && wxAppIdFlag.equals("-1")) {
                return -1;
            } else if (!TextUtils.isEmpty(wxAppIdFlag) && wxAppIdFlag.equals("-2")) {
                return -2;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    //保存分享文案
    public void saveShareContent(Context context, JSONObject shareObject) {
        // Stores the object's JSON text without encryption, unlike the other JSON blobs here.
        saveString(context, "k_gzyx_game_share_content", shareObject.toString());
    }

    //获取分享文案
    public PayOrder getShareContent(Context context) {
        // PayOrder serves as the holder for share text. Keys map to setters as "title" to title,
        // "text" to content, "title_url" to url and "share_image_url" to image url; if any of
        // these four is missing, the JSONException drops the whole result and null comes back.
        PayOrder result = null;
        try {
            String shareContent = getString(context, "k_gzyx_game_share_content");
            if (!ResourceUtils.isEmpty(shareContent)) {
                JSONObject shareObject = new JSONObject(shareContent);
                PayOrder shareInfo = new PayOrder();
                shareInfo.setTitle(shareObject.getString("title"));
                shareInfo.setContent(shareObject.getString("text"));
                shareInfo.setUrl(shareObject.getString("title_url"));
                shareInfo.setImageUrl(shareObject.getString("share_image_url"));
                // 二维码参数可能不存在
                if (!shareObject.isNull("share_qrcode")) {
                    shareInfo.setShareQrcode(shareObject.getString("share_qrcode"));
                }
                result = shareInfo;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    //获取是否显示手机号的配置
    public String getShowPhoneSetting(Context context) {
        // Returns the raw string under "all_setting", or null when the data, the section or the
        // key is missing or null.
        JSONObject initdata = getDynamicInitData(context);
        try {
            if (initdata != null && !initdata.isNull("all_setting")) {
                JSONObject allSetting = initdata.getJSONObject("all_setting");
                if (allSetting != null && !allSetting.isNull("k_gzyx_game_sdk_is_show_phone")) {
                    return allSetting.getString("k_gzyx_game_sdk_is_show_phone");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    //获取是否调用fcm变量
    public boolean isShowFcm(Context context) {
        // True only when the value is exactly "1"; "0", an absent key or broken data all give
        // false.
        JSONObject initdata = getDynamicInitData(context);
        try {
            if (initdata != null && !initdata.isNull("all_setting")) {
                JSONObject allSetting = initdata.getJSONObject("all_setting");
                if (allSetting != null && !allSetting.isNull("k_gzyx_game_is_show_fcm")) {
                    String show = allSetting.getString("k_gzyx_game_is_show_fcm");
                    return !TextUtils.isEmpty(show) && show.equals("1");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    //获取广告sdk配置返回的变量
    public String[] getAdSdkSettings(Context context) {
        // The stored value is a pipe-separated list, and the pipe is escaped because split takes a
        // regex. Example: "a|b" gives {"a", "b"}; "||" splits to an empty array because trailing
        // empty strings are dropped, so it returns null.
        String settings = getString(context, "ad_sdk_setting");
        if (!ResourceUtils.isEmpty(settings)) {
            String[] settingArrays = settings.split("\\|");
            if (settingArrays.length > 0) {
                return settingArrays;
            }
        }
        return null;
    }

    /**
     * 保存是否写Log文件到本地的标识
     *
     * @param isSaveLog “0”代表不写log  "1"代表写log
     */
    public void saveIsSaveLog(Context context, String isSaveLog) {
        // Kept as a string rather than a boolean so that an unset value can be told apart from "0"
        // in isSaveLog.
        saveString(context, "k_gzyx_game_is_save_log", isSaveLog);
    }

    /**
     * 获取是否写Log文件到本地的标识
     *
     * @return true 代表写log, false代表不写log
     */
    public boolean isSaveLog(Context context) {
        // The stored flag wins; only when it is empty is the ".log_set" file in the log directory
        // read, and its verdict ("1" or not) is written back so later calls skip the file. Editing
        // the file after that has no effect until the stored flag is emptied again.
        String isSaveLog = getString(context, "k_gzyx_game_is_save_log");
        if (TextUtils.isEmpty(isSaveLog)) {
            File file = new File(FileLogUtils.getLogDir(), ".log_set");
            String content = FileLogUtils.readFile(file);
            if (!TextUtils.isEmpty(content) && content.equals("1")) {
                saveIsSaveLog(context, "1");
                return true;
            } else {
                saveIsSaveLog(context, "0");
            }
        } else {
            // Any stored value other than "1", such as "0", gives false.
            if (isSaveLog.equals("1")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 当前用户是否在需要上传日志的用户ID列表中
     */
    public boolean isUpdateLogUser(Context context) {
        // The "k_gzyx_game_updata_log_user_id" setting is a pipe-separated list of user ids
        // compared exactly with the saved user's id. Example: list "1001|1002" with user id "1002"
        // returns true; no saved user or no match returns false.
        JSONObject initdata = getDynamicInitData(context);
        try {
            if (initdata != null && !initdata.isNull("all_setting")) {
                JSONObject allSetting = initdata.getJSONObject("all_setting");
                if (allSetting != null && !allSetting.isNull("k_gzyx_game_updata_log_user_id")) {
                    String userIds = allSetting.getString("k_gzyx_game_updata_log_user_id");
                    if (!ResourceUtils.isEmpty(userIds)) {
                        Users user = SdkPrefsStore.getInstance().getUser(context);
                        if (user != null) {
                            String[] settingArrays = userIds.split("\\|");
                            for (String setting : settingArrays) {
                                if (setting.equals(user.getUser_id())) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    //拼接请求服务器信息
    public String buildHttpParameter(Context context) {
        // Collects device and app identity into one JSON string for requests; sdk_version and
        // sdk_type are fixed literals, and device_simulator is the simulator check's result turned
        // into text.
        String result = "";
        JSONObject json = new JSONObject();
        try {
            json.put("device_id", DeviceInfo.getDeviceId(context));
            json.put("device_uuid", DeviceInfo.getDeviceUuid(context));
            json.put("device_mac", DeviceInfo.getDeviceMac(context));
            json.put("android_id", DeviceInfo.getAndroidId(context));
            json.put("os_version", DeviceInfo.getOsVersion());
            json.put("device_model", DeviceInfo.getDeviceModel());
            json.put("device_type", "android");
            json.put("app_bundle_identifier", context.getPackageName());
            json.put("sdk_version", "2.2");
            json.put("sdk_type", "android_sy");
            json.put("app_version", DeviceInfo.getAppVersion(context));
            json.put("device_simulator", String.valueOf(DeviceSimulatorChecker.check(context)));
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // Only on a JSON failure does it fall back to the decrypted "http_parameter" value,
            // which may be null.
            result = decryptString(context, getString(context, "http_parameter"));
        }
        return result;
    }

    /**
     * Null writes an empty string rather than removing the key; getUser then finds no content and
     * returns null.
     */
    public void saveUser(Context context, Users userInfo) {
        try {
            if (userInfo == null) {
                saveString(context, "user", "");
            } else {
                // A getter that returns null leaves its name out of the JSON, since put with a
                // null value removes the name, so getUser sees that field as absent.
                JSONObject jo = new JSONObject();
                jo.put("user_id", userInfo.getUser_id());
                jo.put("nickname", userInfo.getNickname());
                jo.put("headimgurl", userInfo.getHeadimgurl());
                jo.put("source", userInfo.getSource());
                jo.put("sign", userInfo.getSign());
                jo.put("unionid", userInfo.getUnionid());
                jo.put("game_url", userInfo.getGame_url());
                jo.put("timestamp", userInfo.getTimestamp());
                jo.put("is_register", userInfo.is_register());
                jo.put("verifytime", userInfo.getVerifytime());
                jo.put("verifysign", userInfo.getVerifysign());
                jo.put("idcard_status", userInfo.getIdcard_status());
                jo.put("idcard_force_verify", userInfo.getIdcard_force_verify());
                jo.put("reg_id", userInfo.getReg_id());
                // If the encrypted text is empty, the previous record stays.
                String content = encryptString(context, jo.toString());
                if (!ResourceUtils.isEmpty(content)) {
                    saveString(context, "user", content);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Users getUser(Context context) {
        try {
            // "user_id" is required: getString throws when it is missing and the catch turns that
            // into null. Every other field read here is optional and set only when present and not
            // null.
            String content = decryptString(context, getString(context, "user"));
            if (!ResourceUtils.isEmpty(content)) {
                JSONObject jo = new JSONObject(content);
                Users user = new Users();
                user.setUser_id(jo.getString("user_id"));
                if (!jo.isNull("nickname")) {
                    user.setNickname(jo.getString("nickname"));
                }
                if (!jo.isNull("game_url")) {
                    user.setGame_url(jo.getString("game_url"));
                }
                if (!jo.isNull("source")) {
                    user.setSource(jo.getString("source"));
                }
                if (!jo.isNull("headimgurl")) {
                    user.setHeadimgurl(jo.getString("headimgurl"));
                }
                if (!jo.isNull("verifytime")) {
                    user.setVerifytime(jo.getString("verifytime"));
                }
                if (!jo.isNull("verifysign")) {
                    user.setVerifysign(jo.getString("verifysign"));
                }
                if (!jo.isNull("idcard_status")) {
                    user.setIdcard_status(jo.getString("idcard_status"));
                }
                if (!jo.isNull("idcard_force_verify")) {
                    user.setIdcard_force_verify(jo.getString("idcard_force_verify"));
                }
                if (!jo.isNull("timestamp")) {
                    user.setTimestamp(jo.getString("timestamp"));
                }
                if (!jo.isNull("is_register")) {
                    user.setIs_register(jo.getBoolean("is_register"));
                }
                if (!jo.isNull("reg_id")) {
                    user.setReg_id(jo.getString("reg_id"));
                }
                return user;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Clears the current user, the current login and the account info, and drops the default
     * pointer. The per-account records and the three key sets stay, so getAllUserLogins still
     * lists earlier accounts, just with none marked default.
     */
    public void logout(Context context) {
        SdkLogger.log("清除了用户登录信息*******");
        saveUser(context, null);
        saveUserLogin(context, null);
        saveAccountUserInfo(context, null);
        SharedPreferences preferdef = getUserLoginPrefs(context);
        SharedPreferences.Editor editordef = preferdef.edit();
        // putString with null removes the pointer key from the login file.
        editordef.putString("ysdk_login_def", null);
        editordef.apply();
    }

    /**
     * Routes the encrypted record by source and sdkType, and each branch that saves makes the
     * record the default through its save helper. Null writes "" under "user_login" in the
     * settings file, which is separate from the login file's records. A record whose encryption
     * comes back empty is saved nowhere.
     */
    public void saveUserLogin(Context context, final UserLogin userLogin) {
        if (userLogin == null) {
            saveString(context, "user_login", "");
        } else {
            String content = encryptUserLogin(context, userLogin);
            if (!ResourceUtils.isEmpty(content)) {
                // "QQ" records are keyed by unionid, or by openid when unionid is empty, and go
                // into the QQ set; the file copy is written only for sdkType "ysdk".
                if (!TextUtils.isEmpty(userLogin.getSource()) && "QQ".equals(userLogin.getSource())) { //QQ登录的
                    String openId = userLogin.getUnionid();
                    if (ResourceUtils.isEmpty(openId)) {
                        openId = userLogin.getOpenid();
                    }
                    saveQqLogin(context, ResourceUtils.toKey(openId), content);
                    //将登录信息保存到文件中
                    if (!ResourceUtils.isEmpty(userLogin.getSdkType()) && userLogin.getSdkType().equals("ysdk")) {
                        final String account = openId;
                        // The file write runs on a new thread that reads userLogin after this
                        // method has returned, so the caller should leave that object unchanged
                        // afterwards.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                FileLogUtils.writeUserLogin(ResourceUtils.toKey(account), userLogin);
                            }
                        }).start();
                    }
                } else if (!TextUtils.isEmpty(userLogin.getSource()) && "WX".equals(userLogin.getSource())) { //微信登录的
                    // "WX" records are keyed by unionid in the WX set; saveWxLogin saves nothing
                    // when that key is empty.
                    saveWxLogin(context, ResourceUtils.toKey(userLogin.getUnionid()), content);
                    //将登录信息保存到文件中
                    if (!ResourceUtils.isEmpty(userLogin.getSdkType()) && userLogin.getSdkType().equals("ysdk")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                FileLogUtils.writeUserLogin(ResourceUtils.toKey(userLogin.getUnionid()), userLogin);
                            }
                        }).start();
                    }
                } else if (!ResourceUtils.isEmpty(userLogin.getSdkType())) { //其他sdk_type登录保存登录信息
                    final String openid = userLogin.getOpenid();
                    if (!ResourceUtils.isEmpty(openid)) { //以openid作为键保存，并写入文件
                        saveQqLogin(context, ResourceUtils.toKey(openid), content);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                FileLogUtils.writeUserLogin(ResourceUtils.toKey(openid), userLogin);
                            }
                        }).start();
                    }
                } else {
                    // No QQ or WX source and no sdkType: keyed by user name in the user set, with
                    // no file copy.
                    saveYsdkUserLogin(context, ResourceUtils.toKey(userLogin.getUserName()), content);
                }
            }
        }
    }

    /**
     * Two-step lookup: "ysdk_login_def" holds an account key, and that key holds the encrypted
     * record. Null when no pointer is set or the record cannot be read.
     */
    public UserLogin getDefaultUserLogin(Context context) {
        SharedPreferences preferdef = getUserLoginPrefs(context);
        String ysdk_login_def = preferdef.getString("ysdk_login_def", null);
        if (!ResourceUtils.isEmpty(ysdk_login_def)) {
            String content = preferdef.getString(ysdk_login_def, null); //获取key等于ysdk_login_def对应的value
            return parseUserLogin(context, content);
        }
        return null;
    }

    //清空保存登录名密码登录信息
    public void clearLoginCredentials(Context context) {
        // Expects a default login to exist, because getDefaultUserLogin's result is used directly.
        // Saving again through saveUserLogin reroutes the record by source and marks it default
        // once more.
        UserLogin userLogin = getDefaultUserLogin(context);
        userLogin.setPassword("");
        userLogin.setUserPassword("");
        saveUserLogin(context, userLogin);
    }

    //获取所有User登录账号的信息
    public ArrayList<UserLogin> getAllUserLogins(Context context) {
        // Merges keys from the user, QQ and WX sets; the getters return copies, so addAll here
        // never changes the stored sets, and a key found in more than one set is listed once.
        ArrayList<UserLogin> userLogins = new ArrayList<>();
        Set<String> item_userset = getYsdkUserSet(context);

        Set<String> item_qqset = getYsdkQqSet(context);
        if (item_qqset != null) {
            if (item_userset != null) {
                item_userset.addAll(item_qqset);
            } else {
                item_userset = item_qqset;
            }
        }

        Set<String> item_wxset = getYsdkWxSet(context);
        if (item_wxset != null) {
            if (item_userset != null) {
                item_userset.addAll(item_wxset);
            } else {
                item_userset = item_wxset;
            }
        }

        if (item_userset != null) {
            SharedPreferences preferdef = getUserLoginPrefs(context);
            String ysdk_login_def = preferdef.getString("ysdk_login_def", null);
            for (String user : item_userset) {
                // Keys whose record is missing or fails to decrypt or parse are skipped; the key
                // matching "ysdk_login_def" is flagged as default and all others are flagged
                // false.
                UserLogin userLogin = parseUserLogin(context, preferdef.getString(user, null));
                if (userLogin != null) {
                    if (!TextUtils.isEmpty(ysdk_login_def) && user.equals(ysdk_login_def)) {
                        userLogin.setDefaultLogin(true);
                    } else {
                        userLogin.setDefaultLogin(false);
                    }
                    userLogins.add(userLogin);
                }
            }
        }

        if (userLogins.size() > 0) {
            // "date_time" values must follow this pattern to be ordered; one formatter instance
            // serves every comparison in this sort.
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA);
            // 按登录时间倒序排序
            Collections.sort(userLogins, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareUserLogin((UserLogin) lhs, (UserLogin) rhs);
                }

                public int compareUserLogin(UserLogin lhs, UserLogin rhs) {
                    String lhsString = lhs.getDateTime();
                    String rhsString = rhs.getDateTime();
                    int ret = 0;
                    if (!TextUtils.isEmpty(lhsString) && !TextUtils.isEmpty(rhsString)) {
                        try {
                            Date lhsDate = format.parse(lhsString);
                            Date rhsDate = format.parse(rhsString);
                            // Newest first: it returns 1 when lhs is older and 0 for equal times.
                            // Missing or unparseable dates give 0, so the order of such entries
                            // is not reliable.
                            ret = Long.compare(rhsDate.getTime(), lhsDate.getTime());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    return ret;
                }
            });
        }

        return userLogins;
    }

    //删除User信息对象
    public void removeUserLogin(Context context, UserLogin userLogin) {
        // All set updates and removals go into one editor and are applied together at the end.
        SharedPreferences preferdef = getUserLoginPrefs(context);
        SharedPreferences.Editor editordef = preferdef.edit();

        if (!ResourceUtils.isEmpty(userLogin.getSource()) && userLogin.getSource().equals("QQ")) { // QQ登录的
            // The key is derived the same way saveUserLogin derives it for "QQ", so a QQ record
            // saved there is found here.
            String regId = ResourceUtils.toKey(ResourceUtils.isEmpty(userLogin.getUnionid()) ? userLogin.getOpenid() : userLogin.getUnionid());
            Set<String> item_usersets = getYsdkQqSet(context);
            if (item_usersets != null) {
                item_usersets.remove(regId);
            }
            editordef.putStringSet("ysdk_qq_array", item_usersets);
            editordef.remove(regId);
        } else if (!ResourceUtils.isEmpty(userLogin.getSource()) && userLogin.getSource().equals("WX")) { // 微信登录的
            // WX records are keyed by unionid, as in saveUserLogin.
            String regId = ResourceUtils.toKey(userLogin.getUnionid());
            Set<String> item_usersets = getYsdkWxSet(context);
            if (item_usersets != null) {
                item_usersets.remove(regId);
            }
            editordef.putStringSet("ysdk_wx_array", item_usersets);
            editordef.remove(regId);
        } else if (!ResourceUtils.isEmpty(userLogin.getUserName())) { // user登录的
            String regId = ResourceUtils.toKey(userLogin.getUserName());
            Set<String> item_usersets = getYsdkUserSet(context);
            if (item_usersets != null) {
                item_usersets.remove(regId);
            }
            editordef.putStringSet("ysdk_user_array", item_usersets);
            editordef.remove(regId);
        }
        editordef.apply();
    }


    /**
     * Every field is optional. Null comes back for empty input, a failed decryption or text that
     * is not JSON; on success the record's toString is logged.
     */
    public UserLogin parseUserLogin(Context context, String encryptedLogin) {

        try {
            if (!ResourceUtils.isEmpty(encryptedLogin)) {
                String content = decryptString(context, encryptedLogin);
                if (!ResourceUtils.isEmpty(content)) {
                    JSONObject jo = new JSONObject(content);
                    UserLogin userLogin = new UserLogin();
                    if (!jo.isNull("user_name")) {
                        userLogin.setUserName(jo.getString("user_name"));
                    }
                    if (!jo.isNull("password")) {
                        userLogin.setPassword(jo.getString("password"));
                    }
                    if (!jo.isNull("user_password")) {
                        userLogin.setUserPassword(jo.getString("user_password"));
                    }
                    if (!jo.isNull("openid")) {
                        userLogin.setOpenid(jo.getString("openid"));
                    }
                    if (!jo.isNull("unionid")) {
                        userLogin.setUnionid(jo.getString("unionid"));
                    }
                    if (!jo.isNull("access_token")) {
                        userLogin.setAccessToken(jo.getString("access_token"));
                    }

                    if (!jo.isNull("nickname")) {
                        userLogin.setNickname(jo.getString("nickname"));
                    }
                    if (!jo.isNull("sex")) {
                        userLogin.setSex(jo.getString("sex"));
                    }
                    if (!jo.isNull("country")) {
                        userLogin.setCountry(jo.getString("country"));
                    }
                    if (!jo.isNull("province")) {
                        userLogin.setProvince(jo.getString("province"));
                    }
                    if (!jo.isNull("headimgurl")) {
                        userLogin.setHeadimgurl(jo.getString("headimgurl"));
                    }
                    if (!jo.isNull("source")) {
                        userLogin.setSource(jo.getString("source"));
                    }
                    if (!jo.isNull("date_time")) {
                        userLogin.setDateTime(jo.getString("date_time"));
                    }
                    if (!jo.isNull("sdk_type")) {
                        userLogin.setSdkType(jo.getString("sdk_type"));
                    }
                    SdkLogger.log("获取用户登录信息****" + userLogin.toString());
                    return userLogin;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null fields are left out of the JSON, since put with null removes the name, which matches
     * the isNull checks in parseUserLogin. Returns "" on a JSON error, otherwise whatever
     * encryptString yields.
     */
    public String encryptUserLogin(Context context, UserLogin userLogin) {
        String content = "";
        try {
            JSONObject jo = new JSONObject();
            jo.put("user_name", userLogin.getUserName());
            jo.put("password", userLogin.getPassword());
            jo.put("user_password", userLogin.getUserPassword());
            jo.put("openid", userLogin.getOpenid());
            jo.put("unionid", userLogin.getUnionid());
            jo.put("access_token", userLogin.getAccessToken());
            jo.put("nickname", userLogin.getNickname());
            jo.put("sex", userLogin.getSex());
            jo.put("country", userLogin.getCountry());
            jo.put("province", userLogin.getProvince());
            jo.put("headimgurl", userLogin.getHeadimgurl());
            jo.put("source", userLogin.getSource());
            jo.put("date_time", userLogin.getDateTime());
            jo.put("sdk_type", userLogin.getSdkType());
            content = encryptString(context, jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return content;
    }

    // 首次上报返回true并记录，已上报过返回false
    public boolean isUserRegisterReported(Context context, String userKey) {
        // Checking and recording happen in one call: the first call with a key adds it and returns
        // true, and later calls with the same key return false. Example: "u1" gives true, "u1"
        // again gives false, then "u2" gives true. A copy is edited because the stored set must
        // stay unchanged.
        Set<String> userset = getUserLoginPrefs(context).getStringSet("ad_sdk_setting_user_register", null);
        if (userset == null) {
            userset = new HashSet<>();
        } else {
            userset = new HashSet<>(userset);
        }
        if (userset.contains(userKey)) {
            SdkLogger.log("已上报过这个注册用户" + userset.toString());
            return false;
        }
        userset.add(userKey);
        SharedPreferences prefsImpl = getUserLoginPrefs(context);
        SharedPreferences.Editor editordef = prefsImpl.edit();
        editordef.putStringSet("ad_sdk_setting_user_register", userset);
        editordef.apply();
        SdkLogger.log("没上报过这个注册用户" + userset.toString());
        return true;
    }

    // 首次上报返回true并记录，已上报过返回false
    public boolean isRoleLevelReported(Context context, String userKey) {
        // Same scheme as isUserRegisterReported on its own set, so keys recorded for registration
        // and for role level never affect each other.
        Set<String> userset = getUserLoginPrefs(context).getStringSet("ad_sdk_setting_user_role_level", null);
        if (userset == null) {
            userset = new HashSet<>();
        } else {
            userset = new HashSet<>(userset);
        }
        if (userset.contains(userKey)) {
            SdkLogger.log("已上报过这个用户达到等级" + userset.toString());
            return false;
        }
        userset.add(userKey);
        SharedPreferences prefsImpl = getUserLoginPrefs(context);
        SharedPreferences.Editor editordef = prefsImpl.edit();
        editordef.putStringSet("ad_sdk_setting_user_role_level", userset);
        editordef.apply();
        SdkLogger.log("可以上报这个达到等级的用户" + userset.toString());
        return true;
    }

    /**
     * Null rather than an empty set when nothing was ever saved; callers then create the set
     * themselves.
     */
    public Set<String> getYsdkUserSet(Context context) {
        SharedPreferences preferdef = getUserLoginPrefs(context);
        Set<String> set = preferdef.getStringSet("ysdk_user_array", null);
        // 返回副本：SharedPreferences返回的集合不能直接修改
        return set != null ? new HashSet<>(set) : null;
    }

    /**
     * Adds the key to the user set and stores the record under the key itself in the login file;
     * because it is a set, saving the same account twice adds no second key and only replaces its
     * record. Also points "ysdk_login_def" and "ysdk_user" at this key, making it the default.
     */
    public void saveYsdkUserLogin(Context context, String user_name, String content) {
        Set<String> item_usersets = getYsdkUserSet(context);
        if (item_usersets == null) {
            item_usersets = new HashSet<>();
        }
        item_usersets.add(user_name);
        SharedPreferences preferdef = getUserLoginPrefs(context);
        SharedPreferences.Editor editordef = preferdef.edit();
        editordef.putString("ysdk_login_def", user_name); //user账号密码登录
        editordef.putString("ysdk_user", user_name); //user账号密码登录
        editordef.putStringSet("ysdk_user_array", item_usersets);
        editordef.putString(user_name, content);
        editordef.apply();
        SdkLogger.log("所有User登录==" + item_usersets.toString());
    }

    public Set<String> getYsdkQqSet(Context context) {
        SharedPreferences preferdef = getUserLoginPrefs(context);
        Set<String> set = preferdef.getStringSet("ysdk_qq_array", null);
        // 返回副本：SharedPreferences返回的集合不能直接修改
        return set != null ? new HashSet<>(set) : null;
    }

    /**
     * An empty key saves nothing; otherwise it works like saveYsdkUserLogin, using the QQ set and
     * the "ysdk_qq" key.
     */
    public void saveQqLogin(Context context, String openid, String content) {
        if (!TextUtils.isEmpty(openid)) {
            Set<String> item_usersets = getYsdkQqSet(context);
            if (item_usersets == null) {
                item_usersets = new HashSet<>();
            }
            item_usersets.add(openid);
            SharedPreferences preferdef = getUserLoginPrefs(context);
            SharedPreferences.Editor editordef = preferdef.edit();
            editordef.putString("ysdk_login_def", openid); //QQ登录
            editordef.putString("ysdk_qq", openid); //QQ登录
            editordef.putStringSet("ysdk_qq_array", item_usersets);
            editordef.putString(openid, content);
            editordef.apply();
            SdkLogger.log("所有QQ登录==" + item_usersets.toString());
        }
    }

    public Set<String> getYsdkWxSet(Context context) {
        SharedPreferences preferdef = getUserLoginPrefs(context);
        Set<String> set = preferdef.getStringSet("ysdk_wx_array", null);
        // 返回副本：SharedPreferences返回的集合不能直接修改
        return set != null ? new HashSet<>(set) : null;
    }

    /**
     * Works like saveQqLogin, using the WX set and the "ysdk_wx" key.
     */
    public void saveWxLogin(Context context, String unionid, final String content) {
        if (!TextUtils.isEmpty(unionid)) {
            Set<String> item_usersets = getYsdkWxSet(context);
            if (item_usersets == null)
                item_usersets = new HashSet<>();
            item_usersets.add(unionid);
            SharedPreferences preferdef = getUserLoginPrefs(context);
            SharedPreferences.Editor editordef = preferdef.edit();
            editordef.putString("ysdk_login_def", unionid); //微信登录
            editordef.putString("ysdk_wx", unionid); //微信登录
            editordef.putStringSet("ysdk_wx_array", item_usersets);
            editordef.putString(unionid, content);
            editordef.apply();
            SdkLogger.log("所有微信登录==" + item_usersets.toString());
        }
    }

    //保存所有游戏的结果回调权限集合
    public void saveResultPermissions(Context context, Set<String> permissions) {
        // Stores the set as given; passing null removes the key.
        SharedPreferences prefs = getUserPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("k_gzyx_game_result_permissions", permissions);
        editor.apply();
    }

    //获取所有游戏的结果回调权限数组
    public String[] getResultPermissions(Context context) {
        // Null when never saved; the array order follows the stored set and is not defined.
        SharedPreferences prefs = getUserPrefs(context);
        Set<String> stringSet = prefs.getStringSet("k_gzyx_game_result_permissions", null);
        if (stringSet != null) {
            return stringSet.toArray(new String[stringSet.size()]);
        }
        return null;
    }


    /**
     * 是否显示浮标
     *
     * @return true代表显示，false代表不显示
     */
    public boolean isFloatViewShown(Context context) {
        // Shown by default: false only when the value is present, non-empty and not "1". Example:
        // "0" gives false, while "1", an absent key or a parse error gives true.
        JSONObject initdata = getDynamicInitData(context);
        try {
            if (initdata != null && !initdata.isNull("all_setting")) {
                JSONObject allSetting = initdata.getJSONObject("all_setting");
                if (allSetting != null && !allSetting.isNull("k_gzyx_game_is_show_float_view")) {
                    String is_show_float_view = allSetting.getString("k_gzyx_game_is_show_float_view");
                    if (!ResourceUtils.isEmpty(is_show_float_view) && !is_show_float_view.equals("1")) {//不为空且不为1时不显示，其余默认显示
                        return false;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }


}
