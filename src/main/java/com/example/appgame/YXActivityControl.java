/*
 * Actions a host activity exposes to the game bridge and SDK flow: payment, game data, messages,
 * links, login and the loading view.
 */
package com.example.appgame;

public interface YXActivityControl {
    void pay(String data);

    void submitGameInfo(String data);

    void upGameInfo(String data);

    void toast(String msg);

    void openUrl(String url);

    void openApp(String url);

    void login();

    void showLoadFragment();

    void hideLoadFragment();
}
