package com.belrivio.implayer.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtils {

    /**
     * The portal's get_profile signature: SHA-256 of the MAC followed by the handshake's random,
     * as upper-case hex. E.g. ("00:1A:79:00:00:01", "ab12") hashes "00:1A:79:00:00:01ab12".
     */
    public static String getSignature(String mac, String random) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((mac + random).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The Host header value of a URL: "http://example.com:8080/c/" gives "example.com:8080". A
     * malformed URL loses its scheme and is cut at the first "/".
     */
    public static String getHost(String url) {
        try {
            URL u = new URL(url);
            return u.getPort() == -1 ? u.getHost() : u.getHost() + ":" + u.getPort();
        } catch (MalformedURLException e) {
            String rest = url.contains("://") ? url.substring(url.indexOf("://") + 3) : url;
            return rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
        }
    }
}
