/*
 * Holds the server's share content as five strings: title, text, link, image address and QR code.
 * Each field starts null and changes only through its setter; shareQrcode can be set but is not
 * read back here.
 */
package com.melrolor.sdk.api.bean;

/**
 * The game's share content (title, text, download link, image and QR code) as the server sends it.
 */
public class PayOrder {
    private String title;
    private String content;
    private String url;
    private String imageUrl;
    private String shareQrcode;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setShareQrcode(String shareQrcode) {
        this.shareQrcode = shareQrcode;
    }
}
