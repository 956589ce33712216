package com.melrolor.sdk.api.callback;

import com.melrolor.sdk.api.bean.Users;

/**
 * What the SDK tells the game: login, account switch, payment, data/role reports and exit.
 */
public interface SdkCallback {
    /**
     * Each method gets a status code first; this interface fixes none of its values.
     */
    void loginNotify(int what, Users users);

    void switchAccountNotify(int what);

    void payNotify(int what, String orderID);

    void submitDataNotify(int what, String msg);

    void createRoleNotify(int what, String data);

    void exitGame(int what);
}
