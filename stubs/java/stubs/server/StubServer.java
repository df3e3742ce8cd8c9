// Stand-in for the app's outside servers (Xtream Codes panel, Stalker/Ministra portal, Plex, OpenSubtitles search, media hosts), answering from catalogue.json.
package stubs.server;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP server on 127.0.0.1. Each catalogue section has a Section mounted under a path:
 * /xtream/ (Xtream Codes), /stalker_portal/ (portal, base ".../stalker_portal/c/"), /library/
 * (Plex), /opensubtitles/search/ and /media/ (the bytes of every link the other sections hand out). A new service is one more Section and one
 * more mount() line.
 */
public class StubServer {

    final JSONObject catalogue;
    final List<Section> sections = new ArrayList<>();
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "stub-server");
        thread.setDaemon(true);
        return thread;
    });

    private StubServer(int port) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/catalogue.json")) {
            catalogue = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mount("/stalker_portal/", new PortalSection(this));
        mount("/opensubtitles/search/", new SubtitlesSection(this));
        mount("/xtream/", new XtreamSection(this));
        mount("/library/", new PlexSection(this));
        mount("/media/", new MediaSection(this));
        http.setExecutor(pool);
        http.start();
    }

    private void mount(String path, Section section) {
        sections.add(section);
        http.createContext(path, section);
    }

    /** Starts a server on the port, 0 for a free one. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** By hand: java stubs.server.StubServer [port] (default 8080). */
    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server at " + server.baseUrl());
        System.out.println("Portal URL: " + server.baseUrl() + "stalker_portal/c/");
        System.out.println("opensubtitles_url: " + server.baseUrl() + "opensubtitles/search/");
        System.out.println("Xtream Codes URL: " + server.baseUrl() + "xtream/");
        System.out.println("Plex: " + server.baseUrl() + " (token plex-token-123)");
    }
}
