package com.melrolor.sdk.api.ui.adapter;

/**
 * One entry of the account-centre menu: type (0 账号, 1 客服, 2 公众号, 3 网页, 4 实名, 5 分享), title and, for web entries, the page path.
 */
public class MenuItem {
    /**
     * The value is one of 0 to 5 as listed above.
     */
    private int type;
    private String title;
    /**
     * The page path is meaningful for web entries (type 3).
     */
    private String path;

    public MenuItem(int type, String title, String path) {
        this.type = type;
        this.title = title;
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }
}
