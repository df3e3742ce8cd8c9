package com.belrivio.implayer.data;

/** A folder at the root of a NAS share. */
public class NasShare {

    private final String folder;
    private final String shareName;

    public NasShare(String folder, String shareName) {
        this.folder = folder;
        this.shareName = shareName;
    }

    public String getFolder() {
        return folder;
    }

    public String getShareName() {
        return shareName;
    }
}
