package com.ixvino.lgucacahandkaoffln;

/**
 * How a Downloader's download ended: whether it succeeded, the file's path and the message.
 */
public class DownloadResult {
    public final boolean success;
    public final String path;
    public final String message;

    public DownloadResult(boolean success, String path, String message) {
        this.success = success;
        this.path = path;
        this.message = message;
    }
}
