/*
 * Serializable holder for one downloadable game. It carries the display fields the adapter shows,
 * plus the download URL, package, version, checksum string and local path. All fields are strings
 * except the integer progress.
 */
package com.melrolor.sdk.api.ui.adapter;

import java.io.Serializable;

/**
 * A game of the download centre; it travels to DownloadService in an Intent.
 */
public class DownloadModel implements Serializable {
    /**
     * Declared explicitly, so unrelated edits to the class do not change the serialization
     * identity the runtime would otherwise compute.
     */
    private static final long serialVersionUID = 1L;

    private String icon;
    private String name;
    private String subtitle;
    private String gameType;
    /**
     * Already-formatted text; DownloadAdapter shows it as is.
     */
    private String size;
    private String downloadUrl;
    private String gamePackage;
    private String gameVersion;
    private String fileMd5;
    private String filePath;
    /**
     * Label shown on the row's status button.
     */
    private String statusText;
    /**
     * Value for the row's ProgressBar; DownloadAdapter hides the bar while it is 0 or below.
     */
    private int progress;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setGameType(String gameType) {
        this.gameType = gameType;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getGamePackage() {
        return gamePackage;
    }

    public void setGamePackage(String gamePackage) {
        this.gamePackage = gamePackage;
    }

    public void setGameVersion(String gameVersion) {
        this.gameVersion = gameVersion;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
