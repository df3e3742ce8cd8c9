package com.belrivio.implayer.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/** How far a movie was watched, saved by the player in the "progress" database. */
public class WatchedMovie extends RealmObject {
    @PrimaryKey
    private String name;
    private int progress;
    private long progressInMills;

    public void setName(String name) {
        this.name = name;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setProgressInMills(long progressInMills) {
        this.progressInMills = progressInMills;
    }
}
