package com.belrivio.implayer.data;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * A programme that can be watched again: an Xtream Codes one with its timeshift link, or a portal
 * archive one, which the player turns into a link from its archive id.
 */
public class CatchupProgram {

    private final String link;
    private final String title;
    private final String description;
    private final Calendar start;
    private final Calendar end;
    private final String archiveId;
    private final boolean stalkerArchive;
    private String channelName;
    private String channelLogo;
    private boolean downloaded;

    /** Xtream Codes: the panel sends title and description in Base64. */
    public CatchupProgram(String link, String title, String description, Calendar start, Calendar end) {
        this(link, decode(title), decode(description), start, end, null, false);
    }

    /** Portal archive: mediaId is the programme's real_id, id the one the archive link is made from. */
    public CatchupProgram(String title, String description, Calendar start, Calendar end, String mediaId, String id) {
        this(mediaId, title, description, start, end, id, true);
    }

    private CatchupProgram(String link, String title, String description, Calendar start, Calendar end,
                           String archiveId, boolean stalkerArchive) {
        this.link = link;
        this.title = title;
        this.description = description;
        this.start = start;
        this.end = end;
        this.archiveId = archiveId;
        this.stalkerArchive = stalkerArchive;
    }

    /** Base64 text decoded as UTF-8; text that is not Base64 is kept as it is. */
    private static String decode(String text) {
        try {
            return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Calendar getStart() {
        return start;
    }

    public Calendar getEnd() {
        return end;
    }

    public String getArchiveId() {
        return archiveId;
    }

    public boolean isStalkerArchive() {
        return stalkerArchive;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelLogo() {
        return channelLogo;
    }

    public void setChannelLogo(String channelLogo) {
        this.channelLogo = channelLogo;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
