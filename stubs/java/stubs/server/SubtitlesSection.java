// Stand-in for OpenSubtitles' REST search and its download host (catalogue section "subtitles").
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * GET /opensubtitles/search/<key>-<value>/... with the keys query, sublanguageid (a comma list or
 * "all"), season and episode, and an X-User-Agent header (else 403). The answer is a JSON array
 * whose SubDownloadLink is /media/subtitles/<id>.gz on this server (the .srt next to it is the
 * plain file).
 */
class SubtitlesSection extends Section {

    private final JSONArray items;

    SubtitlesSection(StubServer server) {
        super(server);
        JSONArray list = server.catalogue.optJSONArray("subtitles");
        items = list == null ? new JSONArray() : list;
    }

    @Override
    void serve(HttpExchange ex) throws Exception {
        String ua = ex.getRequestHeaders().getFirst("X-User-Agent");
        if (ua == null || ua.isEmpty()) {
            json(ex, 403, new JSONObject().put("error", "X-User-Agent header is missing"));
            return;
        }
        Map<String, String> keys = new HashMap<>();
        for (String part : ex.getRequestURI().getRawPath().substring("/opensubtitles/search/".length()).split("/")) {
            int dash = part.indexOf('-');
            if (dash > 0) {
                keys.put(part.substring(0, dash), URLDecoder.decode(part.substring(dash + 1), StandardCharsets.UTF_8));
            }
        }
        String query = words(keys.getOrDefault("query", ""));
        String languages = keys.getOrDefault("sublanguageid", "all");
        JSONArray found = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject s = items.getJSONObject(i);
            String title = words(s.getString("title"));
            if (!query.isEmpty() && (title.contains(query) || query.contains(title))
                    && (languages.equals("all") || Arrays.asList(languages.split(",")).contains(s.getString("lang")))
                    && (!keys.containsKey("season") || keys.get("season").equals(String.valueOf(s.optInt("season", -1))))
                    && (!keys.containsKey("episode") || keys.get("episode").equals(String.valueOf(s.optInt("episode", -1))))) {
                String link = server.baseUrl() + "media/subtitles/" + s.getString("id");
                // SubFormat is always "srt", and SubRating and SubDownloadsCnt are fixed at "0.0"
                // and "0", while the real search reports each file's own format, rating and
                // download count.
                found.put(new JSONObject().put("IDSubtitleFile", s.getString("id")).put("SubFileName", s.getString("file"))
                        .put("SubFormat", "srt").put("SubLanguageID", s.getString("lang"))
                        .put("LanguageName", s.getString("language")).put("MovieName", s.getString("title"))
                        .put("MovieYear", String.valueOf(s.getInt("year"))).put("MovieKind", s.getString("kind"))
                        .put("MovieReleaseName", s.getString("file").replace(".srt", ""))
                        .put("SeriesSeason", String.valueOf(s.optInt("season", 0)))
                        .put("SeriesEpisode", String.valueOf(s.optInt("episode", 0)))
                        .put("SubRating", "0.0").put("SubDownloadsCnt", "0")
                        .put("SubDownloadLink", link + ".gz"));
            }
        }
        json(ex, 200, found);
    }

    /** subtitles/<id>.srt, or .gz for the same file gzipped */
    @Override
    byte[] media(String path) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            JSONObject s = items.getJSONObject(i);
            String name = "subtitles/" + s.getString("id");
            if (path.equals(name + ".srt") || path.equals(name + ".gz")) {
                StringBuilder srt = new StringBuilder();
                JSONArray cues = s.getJSONArray("cues");
                for (int c = 0; c < cues.length(); c++) {
                    srt.append(String.format(Locale.ROOT, "%d\n00:00:%02d,000 --> 00:00:%02d,500\n%s\n\n",
                            c + 1, 1 + c * 3, 3 + c * 3, cues.getString(c)));
                }
                byte[] bytes = srt.toString().getBytes(StandardCharsets.UTF_8);
                if (path.endsWith(".srt")) {
                    return bytes;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                    gz.write(bytes);
                }
                return out.toByteArray();
            }
        }
        return null;
    }

    private static String words(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }
}
