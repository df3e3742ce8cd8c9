package com.belrivio.implayer.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import com.belrivio.implayer.PlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * File and image helpers shared by the screens.
 */
public class FileUtils {

    /** Reads a whole UTF-8 file as one JSON object. */
    public static JSONObject readJson(String path) throws IOException, JSONException {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }

    /** Loads the image at url into view, asynchronously. */
    public static void loadImage(ImageView view, String url, Context context) {
        com.bumptech.glide.c_2.t(context).j(url).t(view);
    }

    /** Loads the image at uri into view, asynchronously. */
    public static void loadImage(ImageView view, Uri uri, Context context) {
        com.bumptech.glide.c_2.t(context).h(uri).t(view);
    }

    /** The hardware address of the named network interface, "aa:bb:cc:dd:ee:ff"; throws when there is none. */
    public static String getMacAddress(String name) throws SocketException {
        StringBuilder out = new StringBuilder();
        for (byte b : NetworkInterface.getByName(name).getHardwareAddress()) {
            out.append(out.length() == 0 ? "" : ":").append(String.format("%02x", b));
        }
        return out.toString();
    }

    /** Writes json to path as UTF-8, replacing the file. */
    public static void writeJson(String path, JSONObject json) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The intent that opens the movies screen (isVod) or the series screen; the caller adds the
     * account extras. Every theme name opens the same two screens: no other themed screens are in
     * the app.
     */
    public static Intent getVodIntent(boolean isVod, String theme, Context context) {
        return new Intent().setClassName(context, isVod ? "com.belrivio.implayer.Parsing" : "com.belrivio.implayer.Listing");
    }

    /**
     * Plays a recording or a downloaded catch-up kept on a NAS: the player streams fileName from folder on the share.
     * "file" makes it behave as for a recorded file (controls, no picture-in-picture).
     */
    public static void playNasRecording(Context context, String channelName, String programName, String domain,
                                        String folder, String shareName, String username, String password,
                                        String hostname, String fileName) {
        context.startActivity(putNasRecording(new Intent(context, PlayerActivity.class), channelName, programName, domain,
                folder, shareName, username, password, hostname, fileName));
    }

    /** Puts on intent the player's extras for the NAS file that playNasRecording plays, and returns it. */
    public static Intent putNasRecording(Intent intent, String channelName, String programName, String domain,
                                         String folder, String shareName, String username, String password,
                                         String hostname, String fileName) {
        intent.putExtra("nas", true);
        intent.putExtra("file", true);
        intent.putExtra("name", channelName);
        intent.putExtra("secondName", programName);
        intent.putExtra("tempDomain", domain);
        intent.putExtra("tempFolder", folder);
        intent.putExtra("tempSharename", shareName);
        intent.putExtra("tempUsername", username);
        intent.putExtra("tempPassword", password);
        intent.putExtra("tempHostName", hostname);
        intent.putExtra("tempFileName", fileName);
        return intent;
    }

    /**
     * The Xtream Codes catch-up link of a programme: start is its "YYYY-MM-D:H-M" in the panel's
     * zone, minutes its length. Type "XC" (or none) gives the path form
     * timeshift/U/P/minutes/start/stream.ts, any other the streaming/timeshift.php query form.
     */
    public static String buildCatchupLink(String catchupType, String username, String password, String streamId,
                                          String start, long minutes, String baseUrl) {
        if (catchupType == null || catchupType.equals("XC")) {
            return baseUrl + "timeshift/" + username + "/" + password + "/" + minutes + "/" + start + "/" + streamId + ".ts";
        }
        return baseUrl + "streaming/timeshift.php?username=" + username + "&password=" + password + "&stream=" + streamId
                + "&start=" + start + "&duration=" + minutes;
    }

    /** The day of a time as the catch-up screen labels and groups programmes by it, e.g. "Tue 15 Dec". */
    public static String formatDay(Calendar time) {
        return new SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(time.getTime());
    }
}
