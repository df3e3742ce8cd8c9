package com.belrivio.implayer.data;

/** A movie or series category (Xtream Codes) or library section (Plex): its id and name. */
public class VodCategory {

    private final String id;
    private final String name;

    public VodCategory(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
