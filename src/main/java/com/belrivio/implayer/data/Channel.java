package com.belrivio.implayer.data;

/**
 * A live channel with catch-up: Xtream Codes ones have a stream id, portal ones a portal id.
 * categoryId is the Xtream category or the portal genre; groupName is set from it by the screen.
 */
public class Channel {

    private final int streamId;
    private final String stalkerId;
    private final String name;
    private final String logo;
    private final String categoryId;
    private String groupName;

    public Channel(int streamId, String stalkerId, String name, String logo, String categoryId) {
        this.streamId = streamId;
        this.stalkerId = stalkerId;
        this.name = name;
        this.logo = logo;
        this.categoryId = categoryId;
    }

    public int getStreamId() {
        return streamId;
    }

    public String getStalkerId() {
        return stalkerId;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
