package com.belrivio.implayer.api;

import android.content.Context;

import com.belrivio.implayer.data.SubtitleItem;
import com.belrivio.implayer.data.VodCategory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Requests and reply parsing for the servers the screens talk to. An instance is one Xtream Codes
 * request: the parameters ("username=..&password=..&action=..") posted as a form to the panel's
 * player_api.php.
 */
public class ApiClient {

    private final String url;
    private final String params;

    public ApiClient(String url, String params, Context context) {
        this.url = url;
        this.params = params;
    }

    /** Posts the parameters and returns the reply body; a reply other than 200 throws. */
    public String post() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(params.getBytes(StandardCharsets.UTF_8));
        }
        return read(connection);
    }

    /** get_vod_categories / get_series_categories: [{"category_id", "category_name"}, ..]. */
    public List<VodCategory> fetchCategories() throws IOException, JSONException {
        JSONArray array = new JSONArray(post());
        List<VodCategory> categories = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            categories.add(new VodCategory(o.getString("category_id"), o.optString("category_name")));
        }
        return categories;
    }

    /**
     * The sections of a Plex library (url: .../library/sections?X-Plex-Token=..) whose type is
     * type ("movie" or "show"), as categories: id = the section key, name = its title. The flag is
     * false at every call and changes nothing.
     */
    public static List<VodCategory> fetchPlexSections(String url, String type, boolean flag) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept", "application/json");
        JSONArray sections = new JSONObject(read(connection)).getJSONObject("MediaContainer").optJSONArray("Directory");
        List<VodCategory> categories = new ArrayList<>();
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            if (type.equals(section.optString("type"))) {
                categories.add(new VodCategory(section.getString("key"), section.optString("title")));
            }
        }
        return categories;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + connection.getURL());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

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
}
