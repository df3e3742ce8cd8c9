package com.belrivio.implayer.data;

import java.util.Comparator;

/**
 * One movie of the movies screen: an Xtream Codes VOD stream, or a Plex movie carrying its full
 * VodInfo. The category name is set by the screen when it groups the items.
 */
public class VodItem {

    private final int id;
    private final String name;
    private final String extension;
    private final String categoryId;
    private final String posterUrl;
    private final double rating;
    private final long added;
    private String categoryName = "";
    private VodInfo vodInfo;

    public VodItem(int id, String name, String extension, String categoryId, String posterUrl, double rating, long added) {
        this.id = id;
        this.name = name;
        this.extension = extension;
        this.categoryId = categoryId;
        this.posterUrl = posterUrl;
        this.rating = rating;
        this.added = added;
    }

    /** A copy, so relabelling the copy leaves the original's category name as it is. */
    public VodItem(VodItem other) {
        this(other.id, other.name, other.extension, other.categoryId, other.posterUrl, other.rating, other.added);
        categoryName = other.categoryName;
        vodInfo = other.vodInfo;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Container extension of the stream link, e.g. "mp4". */
    public String getExtension() {
        return extension;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    /** The Plex movie's details and stream URL; null for Xtream items. */
    public VodInfo getVodInfo() {
        return vodInfo;
    }

    public void setVodInfo(VodInfo vodInfo) {
        this.vodInfo = vodInfo;
    }

    /** 0: name A to Z, 1: name Z to A, 2: best rated first, 3: most recently added first. */
    public Comparator<VodItem> getComparator(int order) {
        Comparator<VodItem> byName = (a, b) -> a.name.compareToIgnoreCase(b.name);
        switch (order) {
            case 1:
                return byName.reversed();
            case 2:
                return (a, b) -> Double.compare(b.rating, a.rating);
            case 3:
                return (a, b) -> Long.compare(b.added, a.added);
            default:
                return byName;
        }
    }
}
