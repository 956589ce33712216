/*
 * Runs real requests from SdkApiClient to the harness backend, with game id 1001, channel 1 and a
 * known secret fixed in prefs. The first test feeds several outcomes through a Recorder, an
 * ApiCallback that logs each hook with the thread it ran on, and compares the resulting sequences.
 * The second test reads the recorded request bodies and recomputes their sign fields with MD5.
 */
package com.melrolor.sdk.api.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.example.appgame.AppHarness;
import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.util.AesCipher;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** ApiCallback's reply envelope and the signs SdkApiClient puts on its requests, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkApiClientRulesTest {
    /**
     * Saved as the gzyx_sign pref; it feeds the signs but must not appear in any request body.
     */
    private static final String SECRET = "rules-secret";
    private Context context;

    @Before
    public void setUp() {
        context = AppHarness.context();
        AppHarness.BACKEND.port();
        AesCipher.packageName = context.getPackageName();
        SdkApiClient.API.setTestMode(true);
        SdkPrefsStore.getInstance().saveString(context, "game_id", "1001");
        SdkPrefsStore.getInstance().saveString(context, "channel_id", "1");
        SdkPrefsStore.getInstance().saveString(context, "gzyx_sign", SECRET);
    }

    @Test
    public void envelopeHandsEachOutcomeToItsHookThenFinishesOnTheMainThread() throws Exception {
        // Account names unique per run, so the first login with isLogin 0 registers a new account.
        String name = "env" + System.nanoTime() % 1_000_000_000L;
        Recorder ok = new Recorder();
        SdkApiClient.API.accountLogin(context, login(name, "secret1", "0"), ok);
        // On success, parse runs off the main thread, then onSuccess and onFinish run on it, in
        // that order.
        assertEquals(List.of("parse off main", "success " + name + " on main", "finish on main"), ok.await());

        Recorder refused = new Recorder();
        // Same name with a wrong password and isLogin 1: the server's err_msg goes to onFailure,
        // and parse is never called.
        SdkApiClient.API.accountLogin(context, login(name, "wrong-pw", "1"), refused);
        assertEquals(List.of("failure 密码错误 on main", "finish on main"), refused.await());

        Recorder badBody = new Recorder();
        // A FAQ detail reply that is not a valid envelope ends in onError with the bad-data
        // message.
        SdkApiClient.API.getUrl(SdkApiClient.API.getFaqDetailUrl("1"), badBody);
        assertEquals(List.of("error 服务器返回数据异常，请重试 on main", "finish on main"), badBody.await());

        int closedPort;
        // Port 0 binds a free port, and closing the socket leaves a port that refuses connections,
        // which produces the network-failure error.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Recorder down = new Recorder();
        SdkApiClient.API.getUrl("http://127.0.0.1:" + closedPort + "/app/x", down);
        assertEquals(List.of("error 网络连接失败，请检查网络后重试 on main", "finish on main"), down.await());
    }

    @Test
    public void signsAreTheDocumentedMd5sAndTheSecretIsNeverSent() throws Exception {
        String name = "sig" + System.nanoTime() % 1_000_000_000L;
        Recorder registered = new Recorder();
        SdkApiClient.API.accountLogin(context, login(name, "secret1", "0"), registered);
        registered.await();
        JSONObject login = AppHarness.BACKEND.lastRequest("login/accountlogin/login");
        assertEquals(name, login.getString("user_name"));
        // The login body carries neither source nor the secret itself.
        assertFalse(login.has("source"));
        assertFalse(login.has("gzyx_sign"));
        // Login sign: MD5 over user name, game id, channel id, the literal text null and the
        // secret, joined without separators.
        assertEquals(md5(name + login.getString("game_id") + login.getString("channel_id") + "null" + SECRET),
                login.getString("sign"));

        Recorder listed = new Recorder();
        SdkApiClient.API.gameDownload(context, 2, listed);
        listed.await();
        JSONObject list = AppHarness.BACKEND.lastRequest("app/game/gamedownload");
        assertFalse(list.has("gzyx_sign"));
        // List sign: every key except sign, keys starting with _ and keys with empty values,
        // sorted by name and joined as k=v&, then secret= and the secret; with only game_id 1001
        // and page 2 that gives game_id=1001&page=2&secret=rules-secret.
        Map<String, String> sorted = new TreeMap<>();
        for (Iterator<String> it = list.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!key.equals("sign") && !key.startsWith("_") && !list.getString(key).isEmpty()) {
                sorted.put(key, list.getString(key));
            }
        }
        assertEquals("2", sorted.get("page"));
        StringBuilder plain = new StringBuilder();
        sorted.forEach((k, v) -> plain.append(k).append('=').append(v).append('&'));
        assertEquals(md5(plain + "secret=" + SECRET), list.getString("sign"));
    }

    private static UserLogin login(String name, String password, String isLogin) {
        UserLogin userLogin = new UserLogin();
        userLogin.setUserName(name);
        userLogin.setPassword(password);
        userLogin.setIsLogin(isLogin);
        return userLogin;
    }

    /**
     * Lower-case hex of the MD5 digest; signum 1 keeps the number positive and %032x keeps leading
     * zeros, so the result is always 32 characters.
     */
    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    /**
     * Records each ApiCallback hook as text together with the thread it ran on; the list is
     * copy-on-write because hooks add to it from other threads while the test thread reads.
     */
    private static final class Recorder extends ApiCallback<String> {
        final List<String> events = new CopyOnWriteArrayList<>();

        /**
         * Waits for onFinish on the main thread, the last event of every outcome, then returns all
         * events.
         */
        List<String> await() {
            assertTrue("no onFinish", AppHarness.waitUntil(() -> events.contains("finish on main")));
            return events;
        }

        private static String where() {
            return Looper.myLooper() == Looper.getMainLooper() ? " on main" : " off main";
        }

        @Override
        protected String parse(JSONObject json) {
            events.add("parse" + where());
            JSONObject data = json.optJSONObject("data");
            // Returns data.user_name, or an empty string when the reply has no data object.
            return data == null ? "" : data.optString("user_name");
        }

        @Override
        protected void onSuccess(String result) {
            events.add("success " + result + where());
        }

        @Override
        protected void onFailure(JSONObject json) {
            events.add("failure " + json.optString("err_msg") + where());
        }

        @Override
        protected void onError(String msg) {
            events.add("error " + msg + where());
        }

        @Override
        protected void onFinish() {
            events.add("finish" + where());
        }
    }
}
