/*
 * A Realm-stored record of one episode's viewing progress. It stores the show name, season and
 * episode numbers, and two progress values, and it is filled only through its setters.
 */
package com.belrivio.implayer.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/** How far an episode was watched, saved by the player in the "progress" database. */
public class WatchedEpisode extends RealmObject {
    /**
     * This is Realm's primary key, so each saved episode needs a distinct generatedName. A second
     * insert with the same value fails unless it is saved with an update call such as
     * copyToRealmOrUpdate.
     */
    @PrimaryKey
    private String generatedName;
    private String name;
    private int episode;
    private int season;
    private int progress;
    private long progressInMills;

    public void setName(String name) {
        this.name = name;
    }

    public void setGeneratedName(String generatedName) {
        this.generatedName = generatedName;
    }

    public void setEpisode(int episode) {
        this.episode = episode;
    }

    public void setSeason(int season) {
        this.season = season;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setProgressInMills(long progressInMills) {
        this.progressInMills = progressInMills;
    }
}
