package com.belrivio.implayer.data;

import java.util.List;

/**
 * One programme row of a home-screen channel: the provider's row id, kept so the row can be
 * deleted later, and three lists saved with it in the leanback channels file.
 */
public class ChannelProgram {

    private final long id;
    private final List<String> data;
    private final List<Long> startTimes;
    private final List<Long> endTimes;

    public ChannelProgram(long id, List<String> data, List<Long> startTimes, List<Long> endTimes) {
        this.id = id;
        this.data = data;
        this.startTimes = startTimes;
        this.endTimes = endTimes;
    }

    public long getId() {
        return id;
    }

    public List<String> getData() {
        return data;
    }

    public List<Long> getStartTimes() {
        return startTimes;
    }

    public List<Long> getEndTimes() {
        return endTimes;
    }
}
