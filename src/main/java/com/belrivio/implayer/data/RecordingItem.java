/*
 * Holds one recording's identity (channel, programme, action id, start and end), fixed at
 * construction, with changeable state around it: the stopped and canceled flags, a file path, an
 * id, a logo, a description and, once setNasInfo runs, a NAS location. Every String field except
 * the five constructor ones starts as "", so its getter returns null only if a setter was handed
 * null. The nas flag is only ever raised and never cleared, so a NAS recording stays one for the
 * object's life.
 */
package com.belrivio.implayer.data;

import java.util.Calendar;

/**
 * A scheduled or finished recording, as kept in {@code recording.json}. The file is a local path,
 * or, for a NAS recording, fileName inside nasFolder of the share.
 */
public class RecordingItem {

    private final String channelName;
    private final String programName;
    private final String actionId;
    /**
     * The Calendar objects passed in are kept and returned as the same instances, so a change made
     * through one reference shows in every holder.
     */
    private final Calendar startDate;
    private final Calendar endDate;
    /**
     * Both flags start false, and their setters change them independently, so an item can be
     * stopped and canceled at once.
     */
    private boolean stopped;
    private boolean canceled;
    /**
     * setNasInfo leaves this untouched; a NAS location lives in nasFolder and fileName instead.
     */
    private String file = "";
    /**
     * Zero until setId is called.
     */
    private int id;
    private String logo = "";
    private String desc = "";
    private boolean nas;
    private String nasDomain = "";
    private String nasHostname = "";
    private String nasShareName = "";
    private String nasUsername = "";
    private String nasPassword = "";
    private String nasFolder = "";
    private String fileName = "";

    public RecordingItem(String channelName, String programName, String actionId, Calendar startDate, Calendar endDate) {
        this.channelName = channelName;
        this.programName = programName;
        this.actionId = actionId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /** Marks the item as a NAS recording and keeps where it lives. */
    public void setNasInfo(String domain, String hostname, String shareName, String username, String password,
                           String folder, String fileName) {
        // Sets all seven NAS fields together and overwrites any earlier call; fileName is set
        // nowhere else.
        this.nas = true;
        this.nasDomain = domain;
        this.nasHostname = hostname;
        this.nasShareName = shareName;
        this.nasUsername = username;
        this.nasPassword = password;
        this.nasFolder = folder;
        this.fileName = fileName;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getProgramName() {
        return programName;
    }

    public String getActionId() {
        return actionId;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public Calendar getEndDate() {
        return endDate;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isNas() {
        return nas;
    }

    public String getFileName() {
        return fileName;
    }

    public String getNasDomain() {
        return nasDomain;
    }

    public String getNasHostname() {
        return nasHostname;
    }

    public String getNasShareName() {
        return nasShareName;
    }

    public String getNasUsername() {
        return nasUsername;
    }

    public String getNasPassword() {
        return nasPassword;
    }

    public String getNasFolder() {
        return nasFolder;
    }
}
