/*
 * Describes one thread's part of a download: the file and URL, the byte range from startIndex to
 * endIndex, the thread's id, how many bytes of that range are already written, and the length of
 * the whole file. Only finishedLength can change after construction, so it is the field that
 * records progress.
 */
package com.melrolor.sdk.api.network.download;

/**
 * One byte range of a download and how much of it is already in the file.
 */
public class DownloadEntity {
    private String filePath;
    private String url;
    private long startIndex;
    private long endIndex;
    private int threadId;
    private long finishedLength;
    private long totalLength;

    public DownloadEntity(String filePath, String url, long startIndex, long endIndex, int threadId, long finishedLength, long totalLength) {
        this.filePath = filePath;
        this.url = url;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.threadId = threadId;
        this.finishedLength = finishedLength;
        this.totalLength = totalLength;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getUrl() {
        return url;
    }

    public long getStartIndex() {
        return startIndex;
    }

    public long getEndIndex() {
        return endIndex;
    }

    public int getThreadId() {
        return threadId;
    }

    public long getFinishedLength() {
        return finishedLength;
    }

    public void setFinishedLength(long finishedLength) {
        this.finishedLength = finishedLength;
    }

    /**
     * Returns the totalLength field under the name getTotalSize.
     */
    public long getTotalSize() {
        return totalLength;
    }
}
