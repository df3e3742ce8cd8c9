package com.belrivio.implayer.data.tv;

/** Row id of one programme of the downloads channel on the TV home screen, kept so it can be deleted. */
public class CatchupRecord extends com.orm.d_2 {

    private long programId;
    private String channelName;

    public CatchupRecord() {
    }

    public CatchupRecord(long programId, String channelName) {
        this.programId = programId;
        this.channelName = channelName;
    }

    public long getProgramId() {
        return programId;
    }
}
