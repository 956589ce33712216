/*
 * Holds the four texts of a dialog; they are set only through the constructor and read back
 * through getters, with no setters.
 */
package com.melrolor.sdk.api.ui.view;

/**
 * Texts of a MessageDialog: title, message (html), left button and optional right button.
 */
public class DialogContent {

    private String title;
    private String message;
    private String leftText;
    private String rightText;

    /**
     * Stores the values as given, without checks, so a null passed here comes back unchanged from
     * its getter.
     */
    public DialogContent(String title, String message, String leftText, String rightText) {
        this.title = title;
        this.message = message;
        this.leftText = leftText;
        this.rightText = rightText;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getLeftText() {
        return leftText;
    }

    public String getRightText() {
        return rightText;
    }
}
