/*
 * Holds a programme reminder whose channel, programme, start time and action id are fixed at
 * construction, while the canceled flag, logo and id can change afterwards.
 */
package com.belrivio.implayer.data;

/** A reminder for a programme, as kept in {@code <nickname>_reminders.json}. */
public class ReminderItem {

    private final String channelName;
    private final String programName;
    /**
     * Stored as given, as a plain millisecond count with no calendar or time zone attached.
     */
    private final long startDate;
    private final String actionId;
    private boolean canceled;
    /**
     * Has no initializer, so getLogo returns null until setLogo runs.
     */
    private String logo;
    /**
     * Zero until setId is called.
     */
    private int id;

    public ReminderItem(String channelName, String programName, long startDate, String actionId) {
        this.channelName = channelName;
        this.programName = programName;
        this.startDate = startDate;
        this.actionId = actionId;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getProgramName() {
        return programName;
    }

    /** Start time in milliseconds. */
    public long getStartDate() {
        return startDate;
    }

    public String getActionId() {
        return actionId;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
