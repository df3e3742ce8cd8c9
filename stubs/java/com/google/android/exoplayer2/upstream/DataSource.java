// Stand-in for ExoPlayer's DataSource: opens a media URI and reads its first bytes.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Opens http/https (with the factory's User-Agent, headers, timeouts and redirect rule), file or plain-path and content URIs;
 * it is the one place where the stand-in player touches media.
 */
public final class DataSource {

    private static final int MAX_REDIRECTS = 20;

    public interface Factory {

        DataSource createDataSource();
    }

    // Set by DefaultDataSourceFactory; content URIs need it.
    Context context;
    private final String userAgent;
    private final Map<String, String> requestProperties;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;
    private String contentType;

    DataSource(String userAgent, Map<String, String> requestProperties, int connectTimeoutMillis, int readTimeoutMillis,
            boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        // The request properties are copied when the source is created, so properties set on the
        // factory afterwards never reach this source; ExoPlayer's HTTP source reads the factory's
        // default properties again each time it opens a connection.
        this.requestProperties = new HashMap<>(requestProperties);
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    /** Reads up to maxBytes from the start of uri; a failed open or a non-2xx HTTP answer throws. */
    public byte[] read(Uri uri, int maxBytes) throws IOException {
        String scheme = uri.getScheme();
        InputStream input;
        if ("http".equals(scheme) || "https".equals(scheme)) {
            input = openHttp(new URL(uri.toString()));
        } else if ("content".equals(scheme)) {
            if (context == null) {
                throw new IOException("No context to open " + uri);
            }
            contentType = context.getContentResolver().getType(uri);
            input = context.getContentResolver().openInputStream(uri);
        } else if (scheme == null || "file".equals(scheme)) {
            input = new FileInputStream(uri.getPath());
        } else {
            // Any other scheme throws in this stub, whereas ExoPlayer's DefaultDataSource passes
            // unrecognised schemes to its base (HTTP) data source.
            throw new IOException("Unsupported scheme: " + uri);
        }
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while (out.size() < maxBytes && (count = in.read(buffer, 0, Math.min(buffer.length, maxBytes - out.size()))) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    /** The last read's Content-Type when it names audio or video, else a type guessed from the file name. */
    public String mimeType(String fileName) {
        if (contentType != null && (contentType.startsWith("video/") || contentType.startsWith("audio/"))) {
            return contentType.split(";")[0].trim();
        }
        String extension = fileName == null ? "" : fileName.substring(fileName.lastIndexOf('.') + 1);
        switch (extension.toLowerCase(Locale.ROOT)) {
            case "mp4":
            case "m4v":
            case "m4s":
                return "video/mp4";
            case "mkv":
                return "video/x-matroska";
            case "webm":
                return "video/webm";
            case "ts":
                return "video/mp2t";
            case "avi":
                return "video/x-msvideo";
            case "mov":
                return "video/quicktime";
            case "m4a":
                return "audio/mp4";
            case "mp3":
                return "audio/mpeg";
            case "aac":
                return "audio/aac";
            case "ogg":
            case "opus":
                return "audio/ogg";
            default:
                return "video/x-unknown";
        }
    }

    private InputStream openHttp(URL url) throws IOException {
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", userAgent);
            for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                connection.setRequestProperty(property.getKey(), property.getValue());
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                URL next = new URL(url, location);
                connection.disconnect();
                if (!allowCrossProtocolRedirects && !next.getProtocol().equals(url.getProtocol())) {
                    throw new IOException("Disallowed cross-protocol redirect to " + next);
                }
                url = next;
                continue;
            }
            // A plain IOException is thrown here, where ExoPlayer throws its
            // InvalidResponseCodeException subclass carrying the response code.
            if (code < 200 || code > 299) {
                connection.disconnect();
                throw new IOException("Response code: " + code + " for " + url);
            }
            contentType = connection.getContentType();
            return connection.getInputStream();
        }
    }
}
