package com.belrivio.implayer.api;

import com.belrivio.implayer.data.Channel;
import com.belrivio.implayer.data.SubtitleItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** Requests and reply parsing for the servers the screens talk to. */
public class ApiClient {

    /** OpenSubtitles search results; entries without a download link are skipped. */
    public static List<SubtitleItem> parseSubtitles(JSONArray array) throws JSONException {
        List<SubtitleItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            String link = o.optString("SubDownloadLink", "");
            if (!link.isEmpty()) {
                items.add(new SubtitleItem(o.optString("SubFileName", ""),
                        o.optString("LanguageName", o.optString("SubLanguageID", "")), link));
            }
        }
        return items;
    }

    // Catch-up screen, portal mode.

    /**
     * The portal's get_all_channels reply ({"js":{"data":[...]}}) as the channels that have an
     * archive (tv_archive or archive 1), leaving out those of the hidden genre ids. Relative logo
     * paths are taken from the portal's server folder.
     */
    public static List<Channel> parseStalkerChannels(JSONObject reply, String server, List<String> hiddenGenreIds) throws JSONException {
        List<Channel> channels = new ArrayList<>();
        JSONArray data = reply.getJSONObject("js").getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            JSONObject o = data.getJSONObject(i);
            String genre = o.optString("tv_genre_id", "");
            if ((o.optInt("tv_archive", 0) == 1 || o.optInt("archive", 0) == 1) && !hiddenGenreIds.contains(genre)) {
                String logo = o.optString("logo", "");
                channels.add(new Channel(0, o.getString("id"), o.optString("name", ""),
                        logo.isEmpty() ? logo : URI.create(server).resolve(logo).toString(), genre));
            }
        }
        return channels;
    }
}
