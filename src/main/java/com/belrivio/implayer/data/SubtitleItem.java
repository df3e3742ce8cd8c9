/*
 * Holds a subtitle result's file name, language and download link, all fixed at construction and
 * returned as given, with no checks for null or format.
 */
package com.belrivio.implayer.data;

/** One subtitle search result. */
public class SubtitleItem {

    private final String fileName;
    private final String language;
    private final String downloadLink;

    public SubtitleItem(String fileName, String language, String downloadLink) {
        this.fileName = fileName;
        this.language = language;
        this.downloadLink = downloadLink;
    }

    public String getFileName() {
        return fileName;
    }

    public String getLanguage() {
        return language;
    }

    public String getDownloadLink() {
        return downloadLink;
    }
}
