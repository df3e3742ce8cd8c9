// Stand-in for an Xtream Codes panel (catalogue section "xtream"): player_api.php and its live, movie, series and timeshift links.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Panel base ".../xtream/". player_api.php takes username, password, action and its ids from the
 * query or a form body (the screens POST them); wrong credentials give {"user_info":{"auth":0}},
 * no action the login answer. Programmes come from each live channel's daily schedule in the
 * catalogue's timezone: id <stream><yyyyMMdd><slot, 2 digits>, title and description in Base64,
 * has_archive 1 when the programme has ended within the channel's tv_archive_duration days.
 * Episode ids are <series id><season><episode, 2 digits>. The links live/U/P/<id>.ts|m3u8,
 * movie/U/P/<id>.<ext>, series/U/P/<episode id>.<ext>, timeshift/U/P/<minutes>/<Y-M-D:H-M>/<id>.ts
 * and streaming/timeshift.php?username&password&stream&start&duration redirect to /media/xtream/.
 * An item's catalogue "image" is its stream_icon, movie_image or cover and its one backdrop_path
 * (a link to /media/images/), as the app reads them.
 */
class XtreamSection extends Section {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final JSONObject data;
    private final ZoneId zone;

    XtreamSection(StubServer server) {
        super(server);
        data = server.catalogue.optJSONObject("xtream");
        zone = ZoneId.of(data.optString("timezone", "UTC"));
    }

    @Override
    void serve(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath().substring("/xtream/".length());
        Map<String, String> q = query(ex);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.isEmpty() ? new String[0] : body.split("&")) {
            int eq = pair.indexOf('=');
            q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        if (path.equals("player_api.php")) {
            api(ex, q);
            return;
        }
        String[] p = path.split("/");
        boolean shift = path.equals("streaming/timeshift.php");
        String target = shift ? "timeshift/" + q.get("stream") + "/" + q.get("duration") + "/" + q.get("start") + ".ts"
                : p.length == 6 && p[0].equals("timeshift") ? "timeshift/" + p[5].replace(".ts", "") + "/" + p[3] + "/" + p[4] + ".ts"
                : p.length == 4 && p[0].matches("live|movie|series") ? p[0] + "/" + p[3] : null;
        if (target == null) {
            send(ex, 404, "text/plain", new byte[0]);
        } else if (account(shift ? q.get("username") : p[1], shift ? q.get("password") : p[2]) == null) {
            send(ex, 401, "text/plain", new byte[0]);
        } else {
            MediaSection.redirect(ex, server, "xtream/" + target);
        }
    }

    private void api(HttpExchange ex, Map<String, String> q) throws Exception {
        JSONObject account = account(q.get("username"), q.get("password"));
        if (account == null) {
            json(ex, 200, new JSONObject().put("user_info", new JSONObject().put("auth", 0)));
            return;
        }
        String category = q.get("category_id");
        JSONArray out = new JSONArray();
        switch (q.getOrDefault("action", "")) {
            case "":
                json(ex, 200, login(account));
                return;
            case "get_live_categories":
            case "get_vod_categories":
            case "get_series_categories":
                json(ex, 200, data.getJSONArray(q.get("action").substring(4)));
                return;
            case "get_live_streams":
                for (JSONObject c : list("live", category)) {
                    int days = c.optInt("tv_archive_duration");
                    // Every channel reports the same fixed added time and an empty custom_sid and
                    // direct_source, while a real panel gives each stream its own added time.
                    out.put(copy(c, "stream_id", "name", "category_id", "tv_archive_duration").put("num", out.length() + 1)
                            .put("stream_type", "live").put("stream_icon", image(c)).put("epg_channel_id", "ch" + c.getInt("stream_id"))
                            .put("added", "1700000000").put("custom_sid", "").put("tv_archive", days > 0 ? 1 : 0)
                            .put("direct_source", ""));
                }
                break;
            case "get_vod_streams":
                for (JSONObject m : list("movies", category)) {
                    out.put(copy(m, "stream_id", "name", "category_id", "container_extension", "added", "rating")
                            .put("num", out.length() + 1).put("stream_type", "movie").put("stream_icon", image(m))
                            .put("rating_5based", m.optDouble("rating") / 2).put("custom_sid", "").put("direct_source", ""));
                }
                break;
            case "get_vod_info":
                JSONObject m = find("movies", "stream_id", q.get("vod_id"));
                if (m != null) {
                    json(ex, 200, new JSONObject()
                            .put("info", copy(m, "name", "releasedate", "genre", "director", "cast", "plot", "rating", "duration_secs")
                                    .put("duration", clock(m.getInt("duration_secs"))).put("movie_image", image(m))
                                    .put("backdrop_path", backdrops(m)).put("youtube_trailer", "").put("tmdb_id", ""))
                            .put("movie_data", copy(m, "stream_id", "name", "category_id", "container_extension", "added")
                                    .put("custom_sid", "").put("direct_source", "")));
                    return;
                }
                break;
            case "get_series":
                for (JSONObject s : list("series", category)) {
                    out.put(series(s).put("num", out.length() + 1));
                }
                break;
            case "get_series_info":
                JSONObject s = find("series", "series_id", q.get("series_id"));
                if (s != null) {
                    json(ex, 200, seriesInfo(s));
                    return;
                }
                break;
            case "get_simple_data_table":
            case "get_short_epg":
                JSONObject c = find("live", "stream_id", q.get("stream_id"));
                JSONArray listings = new JSONArray();
                long now = System.currentTimeMillis() / 1000;
                int limit = Integer.parseInt(q.getOrDefault("limit", "4"));
                for (JSONObject programme : c == null ? new JSONObject[0] : programmes(c)) {
                    if (q.get("action").equals("get_simple_data_table")
                            || programme.getLong("stop_timestamp") > now && listings.length() < limit) {
                        listings.put(programme);
                    }
                }
                json(ex, 200, new JSONObject().put("epg_listings", listings));
                return;
            default:
                break;
        }
        json(ex, 200, out);
    }

    private JSONObject login(JSONObject account) throws JSONException {
        ZonedDateTime now = ZonedDateTime.now(zone);
        // is_trial, active_cons and created_at are fixed, so active_cons stays "0" however many
        // streams are open, while a real panel counts the account's open connections.
        return new JSONObject()
                .put("user_info", copy(account, "username", "password", "exp_date", "max_connections").put("message", "")
                        .put("auth", 1).put("status", "Active").put("is_trial", "0").put("active_cons", "0")
                        .put("created_at", "1600000000").put("allowed_output_formats", new JSONArray().put("m3u8").put("ts")))
                .put("server_info", new JSONObject().put("url", "127.0.0.1").put("port", String.valueOf(server.port()))
                        .put("https_port", "").put("server_protocol", "http").put("rtmp_port", "")
                        .put("timezone", zone.getId()).put("timestamp_now", now.toEpochSecond()).put("time_now", now.format(TIME)));
    }

    private JSONObject series(JSONObject s) throws JSONException {
        return copy(s, "series_id", "name", "category_id", "plot", "cast", "director", "genre", "releaseDate", "last_modified",
                "rating", "episode_run_time").put("cover", image(s)).put("backdrop_path", backdrops(s)).put("youtube_trailer", "")
                .put("rating_5based", s.optDouble("rating") / 2);
    }

    private String image(JSONObject item) {
        return MediaSection.image(server, item);
    }

    /** The item's image as its one backdrop, none when it names no image. */
    private JSONArray backdrops(JSONObject item) {
        return item.has("image") ? new JSONArray().put(image(item)) : new JSONArray();
    }

    private JSONObject seriesInfo(JSONObject s) throws JSONException {
        JSONArray seasons = new JSONArray();
        JSONObject episodes = new JSONObject();
        JSONArray list = s.getJSONArray("seasons");
        for (int n = 1; n <= list.length(); n++) {
            JSONArray season = list.getJSONArray(n - 1);
            seasons.put(new JSONObject().put("id", s.getInt("series_id") * 10 + n).put("season_number", n)
                    .put("name", "Season " + n).put("episode_count", season.length()).put("air_date", "").put("overview", "")
                    .put("cover", "").put("cover_big", ""));
            JSONArray eps = new JSONArray();
            for (int e = 1; e <= season.length(); e++) {
                JSONArray ep = season.getJSONArray(e - 1);
                eps.put(new JSONObject().put("id", String.valueOf(s.getInt("series_id") * 1000 + n * 100 + e))
                        .put("episode_num", e).put("title", ep.getString(0)).put("season", n)
                        .put("container_extension", s.optString("container_extension", "mp4"))
                        .put("added", s.getString("last_modified"))
                        .put("custom_sid", "").put("direct_source", "")
                        .put("info", new JSONObject().put("duration_secs", ep.getInt(1)).put("duration", clock(ep.getInt(1)))
                                .put("plot", s.getString("name") + ", season " + n + ", episode " + e + ".").put("movie_image", "")));
            }
            episodes.put(String.valueOf(n), eps);
        }
        return new JSONObject().put("seasons", seasons).put("info", series(s)).put("episodes", episodes);
    }

    /** The channel's programmes from days_back days ago to days_ahead days ahead. */
    private JSONObject[] programmes(JSONObject c) throws JSONException {
        JSONArray schedule = c.getJSONArray("schedule");
        int back = data.getInt("days_back");
        JSONObject[] out = new JSONObject[(back + data.getInt("days_ahead") + 1) * schedule.length()];
        long now = System.currentTimeMillis() / 1000;
        int days = c.optInt("tv_archive_duration");
        LocalDate today = LocalDate.now(zone);
        for (int i = 0; i < out.length; i++) {
            LocalDate date = today.plusDays(i / schedule.length() - back);
            int slot = i % schedule.length();
            JSONArray entry = schedule.getJSONArray(slot);
            ZonedDateTime start = date.atTime(LocalTime.parse(entry.getString(0))).atZone(zone);
            ZonedDateTime stop = slot + 1 < schedule.length()
                    ? date.atTime(LocalTime.parse(schedule.getJSONArray(slot + 1).getString(0))).atZone(zone)
                    : date.plusDays(1).atStartOfDay(zone);
            long from = start.toEpochSecond();
            long to = stop.toEpochSecond();
            out[i] = new JSONObject()
                    .put("id", c.getInt("stream_id") + date.format(DateTimeFormatter.BASIC_ISO_DATE)
                            + String.format(Locale.ROOT, "%02d", slot))
                    .put("epg_id", "1").put("title", base64(entry.getString(1))).put("lang", "en")
                    .put("start", start.format(TIME)).put("end", stop.format(TIME)).put("description", base64(entry.getString(2)))
                    .put("channel_id", "ch" + c.getInt("stream_id")).put("start_timestamp", String.valueOf(from))
                    .put("stop_timestamp", String.valueOf(to)).put("now_playing", from <= now && now < to ? 1 : 0)
                    .put("has_archive", days > 0 && to <= now && from >= now - days * 86400L ? 1 : 0);
        }
        return out;
    }

    /** xtream/live/<id>.m3u8|ts, movie/<id>.<ext>, series/<episode id>.<ext> and timeshift/<id>/<minutes>/<start>.ts */
    @Override
    byte[] media(String path) throws Exception {
        String[] p = path.split("/");
        if (!p[0].equals("xtream") || p.length < 3) {
            return null;
        }
        String name = p[p.length - 1];
        String id = name.substring(0, Math.max(name.indexOf('.'), 0));
        String ext = name.substring(name.indexOf('.') + 1);
        if (p.length == 3 && p[1].equals("live") && find("live", "stream_id", id) != null) {
            return ext.equals("m3u8") ? MediaSection.playlist(path, 0, true) : ext.equals("ts") ? MediaSection.ts() : null;
        }
        JSONObject m = p.length == 3 && p[1].equals("movie") ? find("movies", "stream_id", id) : null;
        if (m != null && ext.equals(m.optString("container_extension", "mp4"))) {
            return MediaSection.mp4(m.getInt("duration_secs"));
        }
        JSONObject s = p.length == 3 && p[1].equals("series") && id.matches("\\d{5,9}")
                ? find("series", "series_id", String.valueOf(Integer.parseInt(id) / 1000)) : null;
        if (s != null && ext.equals(s.optString("container_extension", "mp4"))) {
            JSONArray seasons = s.getJSONArray("seasons");
            int season = Integer.parseInt(id) / 100 % 10;
            int episode = Integer.parseInt(id) % 100;
            if (season >= 1 && season <= seasons.length() && episode >= 1 && episode <= seasons.getJSONArray(season - 1).length()) {
                return MediaSection.mp4(seasons.getJSONArray(season - 1).getJSONArray(episode - 1).getInt(1));
            }
        }
        JSONObject c = p.length == 5 && p[1].equals("timeshift") ? find("live", "stream_id", p[2]) : null;
        if (c != null && name.endsWith(".ts")) {
            try {
                String[] t = name.substring(0, name.length() - 3).split("[-:]");
                long from = LocalDateTime.of(Integer.parseInt(t[0]), Integer.parseInt(t[1]), Integer.parseInt(t[2]),
                        Integer.parseInt(t[3]), Integer.parseInt(t[4])).atZone(zone).toEpochSecond();
                long now = System.currentTimeMillis() / 1000;
                if (Integer.parseInt(p[3]) > 0 && from < now && from >= now - c.optInt("tv_archive_duration") * 86400L) {
                    return MediaSection.ts();
                }
            } catch (RuntimeException e) {
                // not a start time
            }
        }
        return null;
    }

    private JSONObject account(String username, String password) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a.getString("username").equals(username) && a.getString("password").equals(password)) {
                return a;
            }
        }
        return null;
    }

    /** Entries of a catalogue list, only those of the category when one is given. */
    private List<JSONObject> list(String key, String category) throws JSONException {
        JSONArray all = data.getJSONArray(key);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (category == null || category.isEmpty() || all.getJSONObject(i).getString("category_id").equals(category)) {
                out.add(all.getJSONObject(i));
            }
        }
        return out;
    }

    private JSONObject find(String key, String idKey, String id) throws JSONException {
        for (JSONObject o : list(key, null)) {
            if (o.getString(idKey).equals(id)) {
                return o;
            }
        }
        return null;
    }

    private static JSONObject copy(JSONObject from, String... keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : keys) {
            out.put(key, from.opt(key));
        }
        return out;
    }

    private static String clock(int seconds) {
        return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
