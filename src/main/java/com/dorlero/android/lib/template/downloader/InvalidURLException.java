/*
 * Checked exception that keeps the requested URL beside its message; FileDownloader throws it on a
 * 404 answer.
 */
package com.dorlero.android.lib.template.downloader;

public class InvalidURLException extends Exception {
    private String url;

    public InvalidURLException(String message, String url) {
        super(message);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
