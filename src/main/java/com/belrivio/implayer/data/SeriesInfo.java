package com.belrivio.implayer.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

/**
 * A TV series: an entry of the series screen's lists (Xtream Codes or Plex) and the player's info
 * panel (the "series_data" extra, which carries only what the panel shows).
 */
public class SeriesInfo implements Parcelable {

    private String name;
    private String description;
    private String cast;
    private String genre;
    private String coverUrl;
    private String embyCover;
    private int id;
    private String extension = "";
    private String backdropUrl = "";
    private String releaseDate = "";
    private String rating = "";
    private String categoryId = "";
    private String categoryName = "";
    private String groupName = "";
    private String seriesPath = "";
    private long lastModified;

    public SeriesInfo() {
    }

    /** A copy whose category name can change without touching the original. */
    public SeriesInfo(SeriesInfo other) {
        name = other.name;
        description = other.description;
        cast = other.cast;
        genre = other.genre;
        coverUrl = other.coverUrl;
        embyCover = other.embyCover;
        id = other.id;
        extension = other.extension;
        backdropUrl = other.backdropUrl;
        releaseDate = other.releaseDate;
        rating = other.rating;
        categoryId = other.categoryId;
        categoryName = other.categoryName;
        groupName = other.groupName;
        seriesPath = other.seriesPath;
        lastModified = other.lastModified;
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
    public String getCoverUrl() {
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

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** Container extension of the series' files, when the source tells it. */
    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /** Backdrop image URL; the cover when the source gives no backdrop. */
    public String getBackdropUrl() {
        return backdropUrl.isEmpty() && coverUrl != null ? coverUrl : backdropUrl;
    }

    public void setBackdropUrl(String backdropUrl) {
        this.backdropUrl = backdropUrl;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    /** Rating out of 10, as the source writes it. */
    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /** Plex: the server path that lists all the series' episodes. */
    public String getSeriesPath() {
        return seriesPath;
    }

    public void setSeriesPath(String seriesPath) {
        this.seriesPath = seriesPath;
    }

    /** Seconds since the epoch of the last change on the server. */
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /** Sort orders: 0 name A to Z, 1 name Z to A, 3 most recently modified first. */
    public Comparator<SeriesInfo> getComparator(int kind) {
        Comparator<SeriesInfo> byName = (a, b) -> a.name.compareToIgnoreCase(b.name);
        if (kind == 3) {
            return (a, b) -> Long.compare(b.lastModified, a.lastModified);
        }
        return kind == 1 ? byName.reversed() : byName;
    }
}
