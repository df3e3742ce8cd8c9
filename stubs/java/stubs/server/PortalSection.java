// Stand-in for a Stalker/Ministra portal's load.php (catalogue section "portal"): handshake, profile, genres, channels, EPG, links.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A MAC from the Cookie header gets a token and a random at the handshake. get_profile turns the
 * token valid when the MAC is an active account and signature = upper-case hex
 * SHA-256(mac + random); every later call needs "Authorization: Bearer <valid token>" (else 401).
 * Programmes come from each channel's daily schedule in the server's zone: id
 * <ch><yyyyMMdd><slot, 2 digits>, real_id <ch>_<start seconds>; mark_archive is 1 when the
 * programme has ended within the channel's archive_days. A channel's logo is the link of its catalogue
 * "image" under /media/images/.
 */
class PortalSection extends Section {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter HUMAN = DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH);
    private static final Pattern ARCHIVE_CMD = Pattern.compile("/media/([^/ ]+)\\.mpg");

    private final JSONObject data;
    private final ZoneId zone = ZoneId.systemDefault();
    private final Random random = new Random();
    /** token -> {mac, random, "1" once the profile call was signed right} */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();

    PortalSection(StubServer server) {
        super(server);
        data = server.catalogue.optJSONObject("portal");
    }

    @Override
    void serve(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex);
        String action = q.get("type") + "." + q.get("action");
        String mac = cookie(ex, "mac");
        if (!ex.getRequestURI().getPath().endsWith("/load.php")) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        if (action.equals("stb.handshake")) {
            String token = hex(16);
            String rnd = hex(20).toLowerCase(Locale.ROOT);
            sessions.put(token, new String[]{mac, rnd, ""});
            json(ex, 200, js(new JSONObject().put("token", token).put("random", rnd)));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String[] session = auth == null ? null : sessions.get(auth.replaceFirst("^Bearer ", ""));
        if (action.equals("stb.get_profile")) {
            json(ex, 200, js(profile(session, mac, q.get("signature"))));
            return;
        }
        if (session == null || !session[2].equals("1")) {
            json(ex, 401, new JSONObject().put("js", new JSONArray()).put("text", "Authorization failed."));
            return;
        }
        switch (action) {
            case "itv.get_genres":
                JSONArray genres = new JSONArray().put(new JSONObject().put("id", "*").put("title", "All"));
                JSONArray list = data.getJSONArray("genres");
                for (int i = 0; i < list.length(); i++) {
                    genres.put(list.get(i));
                }
                json(ex, 200, js(genres));
                break;
            case "itv.get_all_channels":
                json(ex, 200, js(page(channels())));
                break;
            case "epg.get_week":
                json(ex, 200, js(week()));
                break;
            case "epg.get_simple_data_table":
                JSONObject channel = channel(q.get("ch_id"), "id");
                List<JSONObject> programmes = channel == null ? new ArrayList<>() : day(channel, LocalDate.parse(q.get("date")));
                // The date's whole schedule comes back as one page, with max_page_items equal to
                // its length and cur_page fixed at 1, and no page parameter is read, unlike a real
                // portal, which splits these listings into pages.
                json(ex, 200, js(page(new JSONArray(programmes))));
                break;
            case "itv.create_link":
                json(ex, 200, js(liveLink(q.getOrDefault("cmd", ""))));
                break;
            case "tv_archive.create_link":
                json(ex, 200, js(archiveLink(q.getOrDefault("cmd", ""))));
                break;
            default:
                json(ex, 404, new JSONObject().put("js", JSONObject.NULL).put("text", "Unknown action " + action));
        }
    }

    private JSONObject profile(String[] session, String mac, String signature) throws Exception {
        JSONObject account = null;
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("mac").equalsIgnoreCase(mac)) {
                account = accounts.getJSONObject(i);
            }
        }
        if (session == null || account == null) {
            return new JSONObject().put("status", 1).put("msg", "Authorization failed.");
        }
        if (!sha256(mac + session[1]).equals(signature)) {
            return new JSONObject().put("status", 1).put("msg", "Wrong signature.");
        }
        if (account.getInt("status") != 0) {
            return new JSONObject().put("status", account.getInt("status")).put("msg", "Account blocked.");
        }
        session[2] = "1";
        // A good profile carries only status, mac and name, while a real portal's get_profile
        // answer holds many more account and set-top box settings.
        return new JSONObject().put("status", 0).put("mac", account.getString("mac")).put("name", account.getString("name"));
    }

    private JSONArray channels() throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject c = channels.getJSONObject(i);
            int days = c.getInt("archive_days");
            String cmd = new JSONObject().put("type", "live").put("stream_id", c.getString("stream_id")).toString();
            out.put(new JSONObject().put("id", c.getString("id")).put("name", c.getString("name"))
                    .put("number", c.getInt("number")).put("tv_genre_id", c.getString("genre"))
                    .put("cmd", Base64.getEncoder().encodeToString(cmd.getBytes(StandardCharsets.UTF_8)))
                    .put("logo", MediaSection.image(server, c)).put("tv_archive", days > 0 ? 1 : 0)
                    .put("archive", days > 0 ? 1 : 0)
                    .put("tv_archive_duration", days * 24));
        }
        return out;
    }

    private JSONArray week() throws JSONException {
        JSONArray out = new JSONArray();
        LocalDate today = LocalDate.now(zone);
        for (int d = -data.getInt("days_back"); d <= data.getInt("days_ahead"); d++) {
            LocalDate date = today.plusDays(d);
            out.put(new JSONObject().put("f_mysql", date.toString()).put("f_human", date.format(HUMAN)).put("today", d == 0 ? 1 : 0));
        }
        return out;
    }

    /** The channel's programmes of one date. */
    private List<JSONObject> day(JSONObject c, LocalDate date) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray schedule = c.getJSONArray("schedule");
        long now = System.currentTimeMillis() / 1000;
        long oldest = now - c.getInt("archive_days") * 86400L;
        for (int i = 0; i < schedule.length(); i++) {
            JSONArray slot = schedule.getJSONArray(i);
            ZonedDateTime start = date.atTime(LocalTime.parse(slot.getString(0))).atZone(zone);
            ZonedDateTime stop = i + 1 < schedule.length()
                    ? date.atTime(LocalTime.parse(schedule.getJSONArray(i + 1).getString(0))).atZone(zone)
                    : date.plusDays(1).atStartOfDay(zone);
            long from = start.toEpochSecond();
            long to = stop.toEpochSecond();
            out.add(new JSONObject()
                    .put("id", c.getString("id") + date.format(DateTimeFormatter.BASIC_ISO_DATE) + String.format(Locale.ROOT, "%02d", i))
                    .put("real_id", c.getString("id") + "_" + from).put("ch_id", c.getString("id"))
                    .put("name", slot.getString(1)).put("descr", slot.getString(2))
                    .put("time", start.format(TIME)).put("time_to", stop.format(TIME)).put("duration", to - from)
                    .put("start_timestamp", from).put("stop_timestamp", to)
                    .put("mark_archive", to <= now && from >= oldest ? 1 : 0));
        }
        return out;
    }

    /** A programme by id or real_id, null if there is none. */
    private JSONObject programme(String id) throws JSONException {
        try {
            int underscore = id.indexOf('_');
            String ch = underscore > 0 ? id.substring(0, underscore) : id.substring(0, id.length() - 10);
            LocalDate date = underscore > 0
                    ? Instant.ofEpochSecond(Long.parseLong(id.substring(underscore + 1))).atZone(zone).toLocalDate()
                    : LocalDate.parse(id.substring(id.length() - 10, id.length() - 2), DateTimeFormatter.BASIC_ISO_DATE);
            JSONObject channel = channel(ch, "id");
            for (JSONObject p : channel == null ? new ArrayList<JSONObject>() : day(channel, date)) {
                if (id.equals(p.getString("id")) || id.equals(p.getString("real_id"))) {
                    return p;
                }
            }
        } catch (RuntimeException e) {
            // not an id of ours
        }
        return null;
    }

    /** cmd: Base64 of {"stream_id":..}. The link carries a play token as js.id, which the player swaps for the stream id. */
    private JSONObject liveLink(String cmd) throws JSONException {
        JSONObject channel = null;
        try {
            String text = new String(Base64.getMimeDecoder().decode(cmd.replace(' ', '+')), StandardCharsets.UTF_8);
            channel = channel(new JSONObject(text).optString("stream_id"), "stream_id");
        } catch (IllegalArgumentException | JSONException e) {
            // not a command of ours
        }
        if (channel == null) {
            return new JSONObject().put("id", "").put("cmd", "").put("error", "nothing_to_play");
        }
        StringBuilder token = new StringBuilder("play-");
        for (int i = 0; i < 8; i++) {
            token.append((char) ('a' + random.nextInt(26)));
        }
        return new JSONObject().put("id", token.toString()).put("cmd", "ffmpeg " + server.baseUrl() + "media/live/" + token + ".m3u8")
                .put("error", "");
    }

    /** cmd: "auto /media/<programme id or real_id>.mpg" */
    private JSONObject archiveLink(String cmd) throws JSONException {
        Matcher m = ARCHIVE_CMD.matcher(cmd);
        JSONObject p = m.find() ? programme(m.group(1)) : null;
        if (p == null || p.getInt("mark_archive") != 1) {
            return new JSONObject().put("id", "").put("cmd", "").put("error", "nothing_to_play");
        }
        return new JSONObject().put("id", p.getString("id"))
                .put("cmd", "ffmpeg " + server.baseUrl() + "media/archive/" + p.getString("id") + ".mp4").put("error", "");
    }

    /** live/<stream_id>.m3u8 and archive/<programme id>.mp4 */
    @Override
    byte[] media(String path) throws Exception {
        if (path.startsWith("live/") && path.endsWith(".m3u8")
                && channel(path.substring(5, path.length() - 5), "stream_id") != null) {
            return MediaSection.playlist(path, 0, true);
        }
        if (path.startsWith("archive/") && path.endsWith(".mp4")) {
            JSONObject p = programme(path.substring(8, path.length() - 4));
            if (p != null && p.getInt("mark_archive") == 1) {
                return MediaSection.mp4(p.getInt("duration"));
            }
        }
        return null;
    }

    private JSONObject channel(String value, String key) throws JSONException {
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).getString(key).equals(value)) {
                return channels.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject page(JSONArray items) throws JSONException {
        return new JSONObject().put("total_items", items.length()).put("max_page_items", items.length())
                .put("cur_page", 1).put("selected_item", 0).put("data", items);
    }

    private static JSONObject js(Object value) throws JSONException {
        return new JSONObject().put("js", value);
    }

    private static String cookie(HttpExchange ex, String name) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        for (String part : header == null ? new String[0] : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) {
                return java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private String hex(int bytes) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            s.append(String.format("%02X", random.nextInt(256)));
        }
        return s.toString();
    }

    static String sha256(String text) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }
}
