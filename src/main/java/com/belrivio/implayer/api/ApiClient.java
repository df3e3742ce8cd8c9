/*
 * Builds the HTTP requests for the app's content sources and turns their JSON replies into the
 * app's data objects. Xtream-style calls go through one instance: post sends its form parameters
 * to its URL, read checks the status and returns the body, and each fetch or get method parses one
 * action's reply. Plex calls are static and take a full URL. plexList issues a GET and returns one
 * array from the MediaContainer, which the Plex fetchers map, prefixing image and stream paths
 * with the server base and appending the token. The parse methods work on replies fetched
 * elsewhere.
 */
package com.belrivio.implayer.api;

import android.content.Context;
import android.text.TextUtils;

import com.belrivio.implayer.data.Channel;
import com.belrivio.implayer.data.Episode;
import com.belrivio.implayer.data.SeriesInfo;
import com.belrivio.implayer.data.SeriesInfo2;
import com.belrivio.implayer.data.SubtitleItem;
import com.belrivio.implayer.data.VodCategory;
import com.belrivio.implayer.data.VodInfo;
import com.belrivio.implayer.data.VodItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Requests and reply parsing for the servers the screens talk to. An instance is one Xtream Codes
 * request: the parameters ("username=..&password=..&action=..") posted as a form to the panel's
 * player_api.php.
 */
public class ApiClient {

    /**
     * url is the endpoint the form goes to. params is the already-encoded form body, sent as UTF-8
     * bytes.
     */
    private final String url;
    private final String params;

    public ApiClient(String url, String params, Context context) {
        this.url = url;
        this.params = params;
    }

    /** Posts the parameters and returns the reply body; a reply other than 200 throws. */
    public String post() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting may wait up to 15 s and each read up to 30 s. A slow server raises
        // SocketTimeoutException, which is an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // setDoOutput turns the default GET into a POST that carries a body.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The body is written and the stream closed before read, whose getResponseCode then waits
        // for the reply.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(params.getBytes(StandardCharsets.UTF_8));
        }
        return read(connection);
    }

    /** get_vod_categories / get_series_categories: [{"category_id", "category_name"}, ..]. */
    public List<VodCategory> fetchCategories() throws IOException, JSONException {
        // The reply must be a JSON array; an object or plain error text throws JSONException.
        JSONArray array = new JSONArray(post());
        List<VodCategory> categories = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // category_id is required and throws when missing, while a missing name becomes an
            // empty string.
            categories.add(new VodCategory(o.getString("category_id"), o.optString("category_name")));
        }
        return categories;
    }

    /** get_series: [{"series_id", "name", "category_id", "cover", "plot", "cast", "genre", ..}, ..]. */
    public List<SeriesInfo> fetchSeries() throws IOException, JSONException {
        JSONArray array = new JSONArray(post());
        List<SeriesInfo> series = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // When backdrop_path is absent or not an array, the backdrop is empty. Otherwise it is
            // the array's first entry, also empty if the array is empty.
            JSONArray backdrops = o.optJSONArray("backdrop_path");
            SeriesInfo s = new SeriesInfo();
            // getInt also accepts a numeric string, so "42" parses to 42. A missing id throws and
            // aborts the whole list.
            s.setId(o.getInt("series_id"));
            s.setName(o.optString("name"));
            s.setCategoryId(o.optString("category_id"));
            s.setCoverUrl(o.optString("cover"));
            s.setBackdropUrl(backdrops == null ? "" : backdrops.optString(0));
            s.setDescription(o.optString("plot"));
            s.setCast(o.optString("cast"));
            s.setGenre(o.optString("genre"));
            // This key is "releaseDate", while getVodInfo reads "releasedate".
            s.setReleaseDate(o.optString("releaseDate"));
            s.setRating(o.optString("rating"));
            // optLong gives 0 when the field is missing.
            s.setLastModified(o.optLong("last_modified"));
            series.add(s);
        }
        return series;
    }

    /**
     * get_series_info: {"seasons": [{"season_number", "name"}, ..], "info": {"name", ..}, "episodes":
     * {"1": [{"id", "title", "season", "container_extension"}, ..], ..}}; the episodes in season order.
     */
    public SeriesInfo2 fetchSeriesInfo() throws IOException, JSONException {
        JSONObject o = new JSONObject(post());
        JSONObject info = o.getJSONObject("info");
        JSONArray seasons = o.optJSONArray("seasons");
        // Names are keyed by the season number as text, and the episode loop looks them up with
        // String.valueOf of the parsed key.
        JSONObject seasonNames = new JSONObject();
        for (int i = 0; seasons != null && i < seasons.length(); i++) {
            // A later entry with the same season number overwrites an earlier one.
            seasonNames.put(seasons.getJSONObject(i).optString("season_number"), seasons.getJSONObject(i).optString("name"));
        }
        JSONObject bySeason = o.getJSONObject("episodes");
        List<Integer> numbers = new ArrayList<>();
        for (Iterator<String> keys = bySeason.keys(); keys.hasNext(); ) {
            // A non-numeric key throws NumberFormatException.
            numbers.add(Integer.parseInt(keys.next()));
        }
        // Object keys carry no order, so the numbers are sorted numerically. Keys "10", "2", "1"
        // become 1, 2, 10, where text order would put 10 before 2.
        Collections.sort(numbers);
        List<Episode> episodes = new ArrayList<>();
        for (int number : numbers) {
            // The lookup uses String.valueOf(number), so it finds keys written in plain decimal
            // form.
            JSONArray list = bySeason.getJSONArray(String.valueOf(number));
            for (int i = 0; i < list.length(); i++) {
                JSONObject e = list.getJSONObject(i);
                Episode episode = new Episode();
                episode.setId(e.getString("id"));
                episode.setTitle(e.optString("title"));
                // The season comes from the key, not from the episode's own "season" field.
                episode.setSeason(number);
                // A season missing from "seasons" gets an empty name, which SeasonAdapter shows as
                // "Season n".
                episode.setSeasonName(seasonNames.optString(String.valueOf(number)));
                episode.setExtension(e.optString("container_extension"));
                episodes.add(episode);
            }
        }
        SeriesInfo2 result = new SeriesInfo2();
        // Series id, title and cover come from "info", which is required: its absence already
        // threw above.
        result.setSeriesId(info.optInt("series_id"));
        result.setTitle(info.optString("name"));
        result.setCover(info.optString("cover"));
        result.setEpisodes(episodes);
        return result;
    }

    /**
     * The sections of a Plex library (url: .../library/sections?X-Plex-Token=..) whose type is
     * type ("movie" or "show"), as categories: id = the section key, name = its title. The flag is
     * false at every call and changes nothing.
     */
    public static List<VodCategory> fetchPlexSections(String url, String type, boolean flag) throws IOException, JSONException {
        // With no Directory list, plexList gives an empty array, so a server without sections
        // yields no categories.
        JSONArray sections = plexList(url, "Directory");
        List<VodCategory> categories = new ArrayList<>();
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            // The match is exact and case-sensitive, so "Movie" would not match "movie".
            if (type.equals(section.optString("type"))) {
                categories.add(new VodCategory(section.getString("key"), section.optString("title")));
            }
        }
        return categories;
    }

    /** get_vod_streams: the movies (stream_id, name, container_extension, category_id, stream_icon, rating, added). */
    public List<VodItem> getStreams() throws IOException, JSONException {
        JSONArray array = new JSONArray(post());
        List<VodItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // A missing extension defaults to "mp4"; a missing rating gives 0, and a missing added
            // time gives 0.
            items.add(new VodItem(o.getInt("stream_id"), o.optString("name"), o.optString("container_extension", "mp4"),
                    o.optString("category_id"), o.optString("stream_icon"), o.optDouble("rating", 0), o.optLong("added")));
        }
        return items;
    }

    /** get_vod_info: the movie's "info" (cover movie_image, backdrop the first backdrop_path) and its id from "movie_data". */
    public VodInfo getVodInfo() throws IOException, JSONException {
        JSONObject reply = new JSONObject(post());
        JSONObject o = reply.getJSONObject("info");
        JSONArray backdrops = o.optJSONArray("backdrop_path");
        VodInfo info = new VodInfo();
        // The id comes from movie_data's stream_id while everything else comes from info. Either
        // object missing throws.
        info.setId(reply.getJSONObject("movie_data").getInt("stream_id"));
        info.setName(o.optString("name"));
        info.setDescription(o.optString("plot"));
        info.setCast(o.optString("cast"));
        info.setGenre(o.optString("genre"));
        info.setReleaseDate(o.optString("releasedate"));
        info.setCoverUrl(o.optString("movie_image"));
        info.setBackdropUrl(backdrops == null ? "" : backdrops.optString(0));
        return info;
    }

    /**
     * The movies of a Plex section (url: .../library/sections/<key>/all?X-Plex-Token=..), each
     * carrying its VodInfo; images and the first media part get base and token.
     */
    public List<VodItem> getPlexItems(String url, String base, String token, String sectionName) throws IOException, JSONException {
        JSONArray movies = plexList(url, "Metadata");
        List<VodItem> items = new ArrayList<>();
        for (int i = 0; i < movies.length(); i++) {
            JSONObject o = movies.getJSONObject(i);
            // Only the first Media and its first Part are used. An item without them throws and
            // stops the whole list.
            JSONObject part = o.getJSONArray("Media").getJSONObject(0).getJSONArray("Part").getJSONObject(0);
            // Plex image paths are server-relative, so base goes in front and the token after: a
            // thumb "/x/thumb" becomes base + "/x/thumb?X-Plex-Token=" + token. Without a thumb
            // the cover is empty.
            String cover = o.has("thumb") ? base + o.getString("thumb") + "?X-Plex-Token=" + token : "";
            VodInfo info = new VodInfo();
            info.setId(o.getInt("ratingKey"));
            info.setName(o.optString("title"));
            info.setDescription(o.optString("summary"));
            info.setCast(plexTags(o, "Role"));
            info.setGenre(plexTags(o, "Genre"));
            info.setReleaseDate(o.optString("originallyAvailableAt"));
            info.setCoverUrl(cover);
            info.setBackdropUrl(o.has("art") ? base + o.getString("art") + "?X-Plex-Token=" + token : "");
            // The part key is made absolute the same way and stored on the VodInfo, so playback
            // needs no further request.
            info.setStreamUrl(base + part.getString("key") + "?X-Plex-Token=" + token);
            // The category id is left empty and the section name set just below stands in as the
            // category. The cover URL doubles as the poster.
            VodItem item = new VodItem(info.getId(), info.getName(), part.optString("container", "mp4"), "", cover,
                    o.optDouble("rating", 0), o.optLong("addedAt"));
            item.setCategoryName(sectionName);
            item.setVodInfo(info);
            items.add(item);
        }
        return items;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        try {
            // getResponseCode sends the request if it has not gone yet, and throws IOException on
            // a connection failure.
            int code = connection.getResponseCode();
            // Any status other than 200 throws with the code and URL, including redirects and 204,
            // and the body is not read.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + connection.getURL());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            // The body is always decoded as UTF-8, whatever charset the reply declares.
            return body.toString("UTF-8");
        } finally {
            // disconnect runs after success and after every throw, so the connection is released
            // either way.
            connection.disconnect();
        }
    }

    /** OpenSubtitles search results; entries without a download link are skipped. */
    public static List<SubtitleItem> parseSubtitles(JSONArray array) throws JSONException {
        List<SubtitleItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // A missing or empty link drops the entry.
            String link = o.optString("SubDownloadLink", "");
            if (!link.isEmpty()) {
                // The language prefers LanguageName, falls back to SubLanguageID, and is empty if
                // both are missing.
                items.add(new SubtitleItem(o.optString("SubFileName", ""),
                        o.optString("LanguageName", o.optString("SubLanguageID", "")), link));
            }
        }
        return items;
    }

    // Catch-up screen.

    /** get_live_streams: the channels with catch-up (tv_archive 1), leaving out those of the hidden category ids. */
    public List<Channel> getCatchupChannels(List<String> hiddenCategoryIds) throws IOException, JSONException {
        JSONArray array = new JSONArray(post());
        List<Channel> channels = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // A missing category becomes "", so such a channel is left out only when "" is in the
            // hidden list.
            String category = o.optString("category_id", "");
            // Only tv_archive equal to exactly 1 counts.
            if (o.optInt("tv_archive", 0) == 1 && !hiddenCategoryIds.contains(category)) {
                // These channels carry the numeric stream id and null as the second field, while
                // portal channels carry 0 and their string id.
                channels.add(new Channel(o.getInt("stream_id"), null, o.optString("name", ""), o.optString("stream_icon", ""), category));
            }
        }
        return channels;
    }

    /**
     * The portal's get_all_channels reply ({"js":{"data":[...]}}) as the channels that have an
     * archive (tv_archive or archive 1), leaving out those of the hidden genre ids. Relative logo
     * paths are taken from the portal's server folder.
     */
    public static List<Channel> parseStalkerChannels(JSONObject reply, String server, List<String> hiddenGenreIds) throws JSONException {
        List<Channel> channels = new ArrayList<>();
        // "js" and its "data" array are required, and their absence throws.
        JSONArray data = reply.getJSONObject("js").getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            JSONObject o = data.getJSONObject(i);
            String genre = o.optString("tv_genre_id", "");
            // Either flag at 1 qualifies a channel.
            if ((o.optInt("tv_archive", 0) == 1 || o.optInt("archive", 0) == 1) && !hiddenGenreIds.contains(genre)) {
                String logo = o.optString("logo", "");
                // URI.resolve leaves an absolute logo unchanged and resolves a relative one
                // against server. A server ending in a slash keeps its last folder; one without
                // loses that last path segment.
                channels.add(new Channel(0, o.getString("id"), o.optString("name", ""),
                        logo.isEmpty() ? logo : URI.create(server).resolve(logo).toString(), genre));
            }
        }
        return channels;
    }

    // ---- Plex Media Server: the series screen's fetchers, and the request both screens use (urls carry the token). ----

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
            // When originallyAvailableAt is missing, the year is used instead.
            s.setReleaseDate(o.optString("originallyAvailableAt", o.optString("year")));
            s.setRating(o.optString("rating"));
            s.setLastModified(o.optLong("updatedAt"));
            s.setCategoryName(categoryName);
            // The path is built from ratingKey and is relative, so it needs base and token before
            // it can be requested.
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
            // parentIndex gives the season number, 0 when missing, and parentTitle gives the
            // season name.
            e.setSeason(o.optInt("parentIndex"));
            e.setSeasonName(o.optString("parentTitle"));
            e.setExtension(part.optString("container"));
            e.setStreamUrl(base + part.getString("key") + "?X-Plex-Token=" + token);
            episodes.add(e);
        }
        return episodes;
    }

    /** The MediaContainer's list under key (Plex answers in JSON when asked); none gives an empty list. */
    private static JSONArray plexList(String url, String key) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // No body is written, so the request stays a plain GET.
        connection.setRequestProperty("Accept", "application/json");
        // MediaContainer is required and its absence throws. A missing list under key becomes an
        // empty array below.
        JSONArray list = new JSONObject(read(connection)).getJSONObject("MediaContainer").optJSONArray(key);
        return list == null ? new JSONArray() : list;
    }

    /** The tag names of a Plex tag list (Genre, Role), comma separated. */
    private static String plexTags(JSONObject o, String key) throws JSONException {
        JSONArray tags = o.optJSONArray(key);
        List<String> names = new ArrayList<>();
        // Every entry must have "tag". Roles tagged "A" and "B" give "A, B", and a missing or
        // empty list gives "".
        for (int i = 0; tags != null && i < tags.length(); i++) {
            names.add(tags.getJSONObject(i).getString("tag"));
        }
        return TextUtils.join(", ", names);
    }
}
