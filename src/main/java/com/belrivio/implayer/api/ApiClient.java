package com.belrivio.implayer.api;

import android.text.TextUtils;

import com.belrivio.implayer.data.Episode;
import com.belrivio.implayer.data.SeriesInfo;
import com.belrivio.implayer.data.SubtitleItem;
import com.belrivio.implayer.data.VodCategory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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

    // ---- Plex Media Server (the series screen). The urls carry the X-Plex-Token. ----

    /** The library sections of the given type ("show", "movie") as categories (key, title). The flag is not used. */
    public static List<VodCategory> fetchPlexSections(String url, String type, boolean flag) throws IOException, JSONException {
        JSONArray sections = plexList(url, "Directory");
        List<VodCategory> categories = new ArrayList<>();
        for (int i = 0; i < sections.length(); i++) {
            JSONObject o = sections.getJSONObject(i);
            if (o.optString("type").equals(type)) {
                categories.add(new VodCategory(o.getString("key"), o.optString("title")));
            }
        }
        return categories;
    }

    /** The shows of a section; images get base and token, the episodes' path is the show's allLeaves. */
    public static List<SeriesInfo> fetchPlexSeries(String url, String base, String token, String categoryName)
            throws IOException, JSONException {
        JSONArray shows = plexList(url, "Metadata");
        List<SeriesInfo> series = new ArrayList<>();
        for (int i = 0; i < shows.length(); i++) {
            JSONObject o = shows.getJSONObject(i);
            SeriesInfo s = new SeriesInfo();
            s.setId(o.getInt("ratingKey"));
            s.setName(o.optString("title"));
            s.setDescription(o.optString("summary"));
            s.setCast(plexTags(o, "Role"));
            s.setGenre(plexTags(o, "Genre"));
            s.setCoverUrl(o.has("thumb") ? base + o.getString("thumb") + "?X-Plex-Token=" + token : "");
            s.setBackdropUrl(o.has("art") ? base + o.getString("art") + "?X-Plex-Token=" + token : "");
            s.setReleaseDate(o.optString("originallyAvailableAt", o.optString("year")));
            s.setRating(o.optString("rating"));
            s.setLastModified(o.optLong("updatedAt"));
            s.setCategoryName(categoryName);
            s.setSeriesPath("/library/metadata/" + o.getString("ratingKey") + "/allLeaves");
            series.add(s);
        }
        return series;
    }

    /** A show's episodes in season order; each plays its first media part. */
    public static List<Episode> fetchPlexEpisodes(String url, String base, String token) throws IOException, JSONException {
        JSONArray videos = plexList(url, "Metadata");
        List<Episode> episodes = new ArrayList<>();
        for (int i = 0; i < videos.length(); i++) {
            JSONObject o = videos.getJSONObject(i);
            JSONObject part = o.getJSONArray("Media").getJSONObject(0).getJSONArray("Part").getJSONObject(0);
            Episode e = new Episode();
            e.setId(o.getString("ratingKey"));
            e.setTitle(o.optString("title"));
            e.setSeason(o.optInt("parentIndex"));
            e.setSeasonName(o.optString("parentTitle"));
            e.setExtension(part.optString("container"));
            e.setStreamUrl(base + part.getString("key") + "?X-Plex-Token=" + token);
            episodes.add(e);
        }
        return episodes;
    }

    /** The MediaContainer's list under key, asked for as JSON; none gives an empty list. */
    private static JSONArray plexList(String url, String key) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Accept", "application/json");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
        JSONArray list = new JSONObject(body.toString(StandardCharsets.UTF_8.name()))
                .getJSONObject("MediaContainer").optJSONArray(key);
        return list == null ? new JSONArray() : list;
    }

    /** The tag names of a Plex tag list (Genre, Role), comma separated. */
    private static String plexTags(JSONObject o, String key) throws JSONException {
        JSONArray tags = o.optJSONArray(key);
        List<String> names = new ArrayList<>();
        for (int i = 0; tags != null && i < tags.length(); i++) {
            names.add(tags.getJSONObject(i).getString("tag"));
        }
        return TextUtils.join(", ", names);
    }
}
