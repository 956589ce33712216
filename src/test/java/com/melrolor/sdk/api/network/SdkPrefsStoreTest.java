/*
 * Exercises SdkPrefsStore on the test context: values stored encrypted with the aes_key pref, and
 * the saved-login list with its single default entry. saved() reduces the store to sorted ids,
 * each marked with * when it is the default, so assertions compare plain lists.
 */
package com.melrolor.sdk.api.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.example.appgame.AppHarness;
import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.util.AesCipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** SdkPrefsStore's encrypted values and its saved-login sets for account, QQ and WeChat logins. */
@RunWith(RobolectricTestRunner.class)
public class SdkPrefsStoreTest {
    private final SdkPrefsStore store = SdkPrefsStore.getInstance();
    private Context context;

    @Before
    public void setUp() {
        context = AppHarness.context();
        AesCipher.packageName = context.getPackageName();
    }

    @Test
    public void encryptedValuesReadBackOnlyWithTheirKey() {
        store.saveString(context, "aes_key", "0123456789abcdef");
        store.savePayOrderId(context, "SY2024000001");
        // The raw pref under k_gzyx_game_pay_order_id is ciphertext, and decrypting it with the
        // same aes_key gives the order id back.
        String stored = store.getString(context, "k_gzyx_game_pay_order_id");
        assertNotEquals("SY2024000001", stored);
        assertEquals("SY2024000001", store.getPayOrderId(context));
        assertEquals("SY2024000001", AesCipher.decrypt("0123456789abcdef", stored));

        // Once aes_key changes, the stored ciphertext no longer decrypts, so the getter returns
        // null.
        store.saveString(context, "aes_key", "fedcba9876543210");
        assertNull(store.getPayOrderId(context));
        assertNull(AesCipher.decrypt("fedcba9876543210", stored));
    }

    @Test
    public void eachLoginKindIsSavedMadeDefaultAndStaysRemoved() {
        UserLogin account = new UserLogin();
        account.setUserName("acc_rules");
        account.setPassword("secret1");
        UserLogin qq = social("QQ", "QQ_OPENID", "QQ_UNIONID");
        UserLogin wx = social("WX", "wx_openid", "wx_unionid");

        // Each save makes that login the default; after all three saves only the WeChat entry
        // carries the star.
        store.saveUserLogin(context, account);
        assertEquals("acc_rules", store.getDefaultUserLogin(context).getUserName());
        store.saveUserLogin(context, qq);
        assertEquals("QQ_UNIONID", store.getDefaultUserLogin(context).getUnionid());
        store.saveUserLogin(context, wx);
        assertEquals("wx_unionid", store.getDefaultUserLogin(context).getUnionid());
        // In natural String order upper-case ids sort before lower-case ones, giving QQ_UNIONID,
        // acc_rules, wx_unionid*.
        assertEquals(List.of("QQ_UNIONID", "acc_rules", "wx_unionid*"), saved());

        // Removing the default entry leaves no entry marked default.
        store.removeUserLogin(context, wx);
        assertEquals(List.of("QQ_UNIONID", "acc_rules"), saved());
        // Saving WeChat again makes it the default once more, and removing QQ leaves the other two
        // in place.
        store.saveUserLogin(context, wx);
        store.removeUserLogin(context, qq);
        assertEquals(List.of("acc_rules", "wx_unionid*"), saved());
        store.removeUserLogin(context, wx);
        store.removeUserLogin(context, account);
        assertTrue(saved().isEmpty());
    }

    /**
     * Social logins have no user name, so saved() falls back to the union id.
     */
    private static UserLogin social(String source, String openid, String unionid) {
        UserLogin login = new UserLogin();
        login.setSource(source);
        login.setOpenid(openid);
        login.setUnionid(unionid);
        return login;
    }

    /**
     * Sorted with natural order so the assertions do not depend on the order the store returns.
     */
    private List<String> saved() {
        List<String> out = new ArrayList<>();
        for (UserLogin login : store.getAllUserLogins(context)) {
            String id = login.getUserName() != null ? login.getUserName() : login.getUnionid();
            out.add(id + (login.isDefaultLogin() ? "*" : ""));
        }
        out.sort(null);
        return out;
    }
}
