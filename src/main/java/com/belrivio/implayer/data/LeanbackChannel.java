/*
 * Holds one home-screen channel the app made. Its name, provider row id and profile nickname are
 * fixed, and its list of programme rows can be replaced.
 */
package com.belrivio.implayer.data;

import java.util.List;

/** A home-screen channel the app made: its name, provider row id, profile and programme rows. */
public class LeanbackChannel {

    private final String name;
    private final long id;
    /**
     * This is the only field that can change. setPrograms keeps the caller's list reference rather
     * than a copy.
     */
    private List<ChannelProgram> programs;
    private final String nickname;

    public LeanbackChannel(String name, long id, List<ChannelProgram> programs, String nickname) {
        this.name = name;
        this.id = id;
        this.programs = programs;
        this.nickname = nickname;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public List<ChannelProgram> getPrograms() {
        return programs;
    }

    public void setPrograms(List<ChannelProgram> programs) {
        this.programs = programs;
    }
}
