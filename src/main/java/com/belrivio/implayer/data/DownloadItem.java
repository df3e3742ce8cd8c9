package com.belrivio.implayer.data;

/**
 * A downloaded catch-up programme: a local file (path) or, after setNasDetails, a file on a NAS
 * share (fileName is then the base name, ".mp4" is added when it is played).
 */
public class DownloadItem {

    private final String fileName;
    private final long startInMillis;
    private final String title;
    private final String description;
    private final int downloadId;
    private final String path;
    private String channelName = "";
    private String channelLogo = "";
    private boolean nas;
    private String nasHostname = "";
    private String nasDomain = "";
    private String nasFolder = "";
    private String nasUsername = "";
    private String nasPassword = "";
    private String nasShareName = "";

    public DownloadItem(String fileName, long startInMillis, String title, String description, int downloadId, String path) {
        this.fileName = fileName;
        this.startInMillis = startInMillis;
        this.title = title;
        this.description = description;
        this.downloadId = downloadId;
        this.path = path;
    }

    /** Marks the item as kept on the NAS, with the share it was written to. */
    public void setNasDetails(String hostname, String domain, String folder, String username, String password,
                              String shareName) {
        nas = true;
        nasHostname = hostname;
        nasDomain = domain;
        nasFolder = folder;
        nasUsername = username;
        nasPassword = password;
        nasShareName = shareName;
    }

    public String getFileName() {
        return fileName;
    }

    public long getStartInMillis() {
        return startInMillis;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public String getPath() {
        return path;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    /** The channel's logo URL; "" when there is none (it is passed to Uri.parse). */
    public String getChannelLogo() {
        return channelLogo;
    }

    public void setChannelLogo(String channelLogo) {
        this.channelLogo = channelLogo == null ? "" : channelLogo;
    }

    /** No screen gives an item a background; null leaves the key out of the saved list. */
    public String getBackground() {
        return null;
    }

    public boolean isNas() {
        return nas;
    }

    public String getNasHostname() {
        return nasHostname;
    }

    public String getNasDomain() {
        return nasDomain;
    }

    public String getNasFolder() {
        return nasFolder;
    }

    public String getNasUsername() {
        return nasUsername;
    }

    public String getNasPassword() {
        return nasPassword;
    }

    public String getNasShareName() {
        return nasShareName;
    }
}
