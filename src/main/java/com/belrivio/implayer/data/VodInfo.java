/*
 * Carries a movie's text, images, codec and frame size to the info panel through a Parcel, along
 * with an id, stream URL, release date and backdrop that the movies screen sets. The Parcel
 * constructor and writeToParcel must read and write the same nine values in the same order, so a
 * change to one needs the same change to the other. The null-to-empty setters keep coverUrl, codec
 * and backdropUrl non-null when values are set through them.
 */
package com.belrivio.implayer.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A movie as shown in the player's info panel (the "vod_info" extra) and on the movies screen.
 * codec is never null; the resolution line needs a codec and both dimensions. The movies screen's
 * members (id, stream URL, release date, backdrop) are not parcelled; backdrop and cover are never
 * null.
 */
public class VodInfo implements Parcelable {

    private String name;
    private String description;
    private String cast;
    private String genre;
    private String coverUrl = "";
    private String embyImage;
    private String codec = "";
    private int width;
    private int height;
    /**
     * These four fields are not parcelled. After a round trip id is 0, streamUrl and releaseDate
     * are null, and backdropUrl is "" from its initializer, which runs before the Parcel
     * constructor's body.
     */
    private int id;
    private String streamUrl;
    private String releaseDate;
    private String backdropUrl = "";

    public VodInfo() {
    }

    protected VodInfo(Parcel in) {
        name = in.readString();
        description = in.readString();
        cast = in.readString();
        genre = in.readString();
        coverUrl = in.readString();
        embyImage = in.readString();
        codec = in.readString();
        // Read as ints right after codec, matching the writeInt calls in writeToParcel; reading
        // them in another order would swap or shift the values.
        width = in.readInt();
        height = in.readInt();
    }

    public static final Creator<VodInfo> CREATOR = new Creator<VodInfo>() {
        @Override
        public VodInfo createFromParcel(Parcel in) {
            return new VodInfo(in);
        }

        @Override
        public VodInfo[] newArray(int size) {
            return new VodInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(cast);
        dest.writeString(genre);
        dest.writeString(coverUrl);
        dest.writeString(embyImage);
        dest.writeString(codec);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are needed.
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
    public String getImage() {
        // Returns the same field as getCoverUrl.
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        // A null URL becomes "", so callers can test isEmpty without a null check; for example,
        // setCoverUrl(null) followed by getImage() returns "".
        this.coverUrl = coverUrl == null ? "" : coverUrl;
    }

    /** Poster URL on an Emby server, used when the player has an Emby token. */
    public String getEmbyImage() {
        return embyImage;
    }

    public void setEmbyImage(String embyImage) {
        this.embyImage = embyImage;
    }

    /** Video codec name, e.g. "h264"; empty when unknown. */
    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        // Null becomes "", so an unknown codec is always the empty string.
        this.codec = codec == null ? "" : codec;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getBackdropUrl() {
        return backdropUrl;
    }

    public void setBackdropUrl(String backdropUrl) {
        // Null becomes "", the same as for the cover.
        this.backdropUrl = backdropUrl == null ? "" : backdropUrl;
    }
}
