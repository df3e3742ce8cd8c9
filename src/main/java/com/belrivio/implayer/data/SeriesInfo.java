package com.belrivio.implayer.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A TV series as shown in the player's info panel (the "series_data" extra).
 */
public class SeriesInfo implements Parcelable {

    private String name;
    private String description;
    private String cast;
    private String genre;
    private String coverUrl;
    private String embyCover;

    public SeriesInfo() {
    }

    protected SeriesInfo(Parcel in) {
        name = in.readString();
        description = in.readString();
        cast = in.readString();
        genre = in.readString();
        coverUrl = in.readString();
        embyCover = in.readString();
    }

    public static final Creator<SeriesInfo> CREATOR = new Creator<SeriesInfo>() {
        @Override
        public SeriesInfo createFromParcel(Parcel in) {
            return new SeriesInfo(in);
        }

        @Override
        public SeriesInfo[] newArray(int size) {
            return new SeriesInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(cast);
        dest.writeString(genre);
        dest.writeString(coverUrl);
        dest.writeString(embyCover);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCast() {
        return cast;
    }

    public void setCast(String cast) {
        this.cast = cast;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    /** Cover (poster) URL. */
    public String getCover() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    /** Cover URL on an Emby server, used when the player has an Emby token. */
    public String getEmbyCover() {
        return embyCover;
    }

    public void setEmbyCover(String embyCover) {
        this.embyCover = embyCover;
    }
}
