// Stand-in for Plex Media Server's library API (catalogue section "plex"): sections, their items, seasons, episodes, part links.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Plex base: the server root. Every call needs X-Plex-Token (query or header) equal to the
 * catalogue's token, else 401. GET /library/sections, /library/sections/<key>/all,
 * /library/metadata/<ratingKey>[/children|/allLeaves] answer a MediaContainer in XML, or in JSON
 * ({"MediaContainer":{..,"Metadata":[..]}}) with "Accept: application/json". A show's seasons
 * have ratingKey <show><season, 2 digits>, their episodes <season><episode, 2 digits>. A part key
 * /library/parts/<ratingKey>/<updatedAt>/file.mp4 redirects to /media/plex/<ratingKey>.mp4.
 * An item's thumb and art (/library/metadata/<ratingKey>/thumb|art/<updatedAt>) are a 1x1 PNG.
 */
class PlexSection extends Section {

    private final JSONObject data;
    /** ratingKey -> metadata; "section<key>" or ratingKey -> child metadata; ratingKey -> episodes under it */
    private final Map<String, JSONObject> items = new HashMap<>();
    private final Map<String, JSONArray> children = new HashMap<>();
    private final Map<String, JSONArray> leaves = new HashMap<>();

    PlexSection(StubServer server) {
        super(server);
        data = server.catalogue.optJSONObject("plex");
        try {
            index();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void index() throws JSONException {
        JSONArray sections = data.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            children.put("section" + sections.getJSONObject(i).getString("key"), new JSONArray());
        }
        JSONArray list = data.getJSONArray("items");
        for (int i = 0; i < list.length(); i++) {
            JSONObject it = list.getJSONObject(i);
            String rk = it.getString("ratingKey");
            JSONObject m = meta(rk, it.getString("type"), it.getString("title")).put("librarySectionID", it.getString("section"))
                    .put("summary", it.getString("summary")).put("year", it.getInt("year")).put("rating", it.getDouble("rating"))
                    .put("originallyAvailableAt", it.getString("originallyAvailableAt"));
            for (String tag : new String[]{"Genre", "Role", "Director"}) {
                JSONArray names = it.optJSONArray(tag);
                JSONArray tags = new JSONArray();
                for (int t = 0; names != null && t < names.length(); t++) {
                    tags.put(new JSONObject().put("tag", names.getString(t)));
                }
                m.put(tag, tags);
            }
            children.get("section" + it.getString("section")).put(m);
            items.put(rk, m);
            if (!it.has("seasons")) {
                media(m, rk, it.getInt("duration"));
                continue;
            }
            JSONArray seasons = it.getJSONArray("seasons");
            children.put(rk, new JSONArray());
            leaves.put(rk, new JSONArray());
            for (int s = 1; s <= seasons.length(); s++) {
                String srk = rk + String.format(Locale.ROOT, "%02d", s);
                JSONArray eps = seasons.getJSONArray(s - 1);
                JSONObject season = meta(srk, "season", "Season " + s).put("key", "/library/metadata/" + srk + "/children")
                        .put("index", s).put("parentRatingKey", rk).put("parentTitle", m.getString("title"))
                        .put("leafCount", eps.length());
                children.get(rk).put(season);
                items.put(srk, season);
                children.put(srk, new JSONArray());
                leaves.put(srk, children.get(srk));
                for (int e = 1; e <= eps.length(); e++) {
                    String erk = srk + String.format(Locale.ROOT, "%02d", e);
                    JSONObject ep = meta(erk, "episode", eps.getJSONArray(e - 1).getString(0)).put("index", e).put("parentIndex", s)
                            .put("parentRatingKey", srk).put("grandparentRatingKey", rk).put("parentTitle", "Season " + s)
                            .put("grandparentTitle", m.getString("title"))
                            .put("summary", m.getString("title") + ", season " + s + ", episode " + e + ".");
                    media(ep, erk, eps.getJSONArray(e - 1).getInt(1));
                    children.get(srk).put(ep);
                    leaves.get(rk).put(ep);
                    items.put(erk, ep);
                }
            }
            m.put("key", "/library/metadata/" + rk + "/children").put("childCount", seasons.length())
                    .put("leafCount", leaves.get(rk).length());
        }
    }

    private JSONObject meta(String rk, String type, String title) throws JSONException {
        // Every item gets the same addedAt and updatedAt, the catalogue's single updated_at,
        // whereas Plex keeps each item's own times.
        long updated = data.getLong("updated_at");
        return new JSONObject().put("ratingKey", rk).put("key", "/library/metadata/" + rk).put("guid", "plex://" + type + "/" + rk)
                .put("type", type).put("title", title).put("thumb", "/library/metadata/" + rk + "/thumb/" + updated)
                .put("art", "/library/metadata/" + rk + "/art/" + updated).put("addedAt", updated).put("updatedAt", updated);
    }

    private void media(JSONObject m, String rk, int seconds) throws JSONException {
        String file = "/data/" + m.getString("title") + ".mp4";
        JSONObject part = new JSONObject().put("id", Long.parseLong(rk)).put("duration", seconds * 1000L).put("container", "mp4")
                .put("key", "/library/parts/" + rk + "/" + data.getLong("updated_at") + "/file.mp4").put("file", file);
        m.put("duration", seconds * 1000L).put("Media", new JSONArray().put(new JSONObject().put("id", Long.parseLong(rk))
                .put("duration", seconds * 1000L).put("container", "mp4").put("videoCodec", "h264").put("audioCodec", "aac")
                .put("Part", new JSONArray().put(part))));
    }

    @Override
    void serve(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex);
        String token = q.containsKey("X-Plex-Token") ? q.get("X-Plex-Token") : ex.getRequestHeaders().getFirst("X-Plex-Token");
        if (!data.getString("token").equals(token)) {
            send(ex, 401, "text/html", "<html><head><title>Unauthorized</title></head><body><h1>401 Unauthorized</h1></body></html>"
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        String[] p = ex.getRequestURI().getPath().substring("/library/".length()).split("/");
        JSONObject container = new JSONObject();
        String list = "Metadata";
        JSONArray found = null;
        if (p.length == 1 && p[0].equals("sections")) {
            list = "Directory";
            found = data.getJSONArray("sections");
        } else if (p.length == 3 && p[0].equals("sections") && p[2].equals("all")) {
            found = children.get("section" + p[1]);
            JSONArray sections = data.getJSONArray("sections");
            for (int i = 0; i < sections.length(); i++) {
                JSONObject s = sections.getJSONObject(i);
                if (s.getString("key").equals(p[1])) {
                    container.put("librarySectionID", p[1]).put("librarySectionTitle", s.getString("title"))
                            .put("viewGroup", s.getString("type"));
                }
            }
        } else if (p.length == 4 && p[0].equals("metadata") && p[2].matches("thumb|art") && items.containsKey(p[1])) {
            send(ex, 200, "image/png", MediaSection.PNG);
            return;
        } else if (p.length >= 2 && p[0].equals("metadata") && items.containsKey(p[1])) {
            found = p.length == 2 ? new JSONArray().put(items.get(p[1]))
                    : p.length == 3 && p[2].equals("children") ? children.getOrDefault(p[1], new JSONArray())
                    : p.length == 3 && p[2].equals("allLeaves") ? leaves.getOrDefault(p[1], new JSONArray()) : null;
        } else if (p.length == 4 && p[0].equals("parts") && items.containsKey(p[1]) && items.get(p[1]).has("Media")) {
            // Plex streams the part's file from this path itself; here the client is sent on to
            // the media path instead.
            MediaSection.redirect(ex, server, "plex/" + p[1] + ".mp4");
            return;
        }
        if (found == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        container.put("size", found.length()).put(list, found);
        String accept = ex.getRequestHeaders().getFirst("Accept");
        if (accept != null && accept.contains("application/json")) {
            json(ex, 200, new JSONObject().put("MediaContainer", container));
        } else {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xml(xml, "MediaContainer", container);
            send(ex, 200, "text/xml;charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Plain values become attributes, lists child elements; "Metadata" items are Directory (shows, seasons) or Video. */
    private static void xml(StringBuilder out, String name, JSONObject o) throws JSONException {
        StringBuilder inner = new StringBuilder();
        out.append('<').append(name);
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = o.get(key);
            if (value instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    JSONObject child = ((JSONArray) value).getJSONObject(i);
                    String tag = !key.equals("Metadata") ? key : child.getString("type").matches("show|season") ? "Directory" : "Video";
                    xml(inner, tag, child);
                }
            } else {
                out.append(' ').append(key).append("=\"").append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
                        .replace("\"", "&quot;")).append('"');
            }
        }
        out.append(inner.length() == 0 ? "/>" : ">" + inner + "</" + name + ">");
    }

    /** plex/<ratingKey>.mp4 of a movie or episode */
    @Override
    byte[] media(String path) throws Exception {
        JSONObject m = path.startsWith("plex/") && path.endsWith(".mp4") ? items.get(path.substring(5, path.length() - 4)) : null;
        return m != null && m.has("Media") ? MediaSection.mp4(m.getLong("duration") / 1000) : null;
    }
}
