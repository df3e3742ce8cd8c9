package com.belrivio.implayer.util;

import android.content.Intent;
import android.net.Uri;

import com.belrivio.implayer.data.DownloadItem;

/**
 * Intent URIs of the programmes the screens put on the Android TV home screen. Each is an
 * "intent:" URI (Intent.toUri with URI_INTENT_SCHEME) naming the activity that opens the item
 * and the extras it reads; the home screen starts it with Intent.parseUri.
 */
public class CatchupUris {

    private static final String PACKAGE = "com.lumberjacke.iMPlayer";

    /**
     * A downloaded catch-up programme in the player: the local file at actionId, or with isNas
     * "yes" the NAS file actionId + ".mp4" on item's share, as the download manager plays it.
     * The channel id, start and type only identify the row and are not needed to play it.
     */
    public static Uri buildProgramUri(String channelName, String nickname, long channelId, String actionId,
                                      long startMillis, String type, String isNas, DownloadItem item) {
        Intent intent = open("com.belrivio.implayer.PlayerActivity");
        intent.putExtra("name", channelName);
        intent.putExtra("file", true);
        if ("yes".equals(isNas)) {
            FileUtils.putNasRecording(intent, channelName, item.getTitle(), item.getNasDomain(), item.getNasFolder(),
                    item.getNasShareName(), item.getNasUsername(), item.getNasPassword(), item.getNasHostname(), actionId + ".mp4");
        } else {
            intent.putExtra("filePath", actionId);
        }
        return toUri(intent);
    }

    /** A movie in the player, as the movies screen starts it: its stream URL and name. */
    public static Uri buildVodUri(String name, String nickname, long channelId, String url, String vodLink,
                                  String infoQuery) {
        Intent intent = open("com.belrivio.implayer.PlayerActivity");
        intent.putExtra("link", url);
        intent.putExtra("catchup", true);
        intent.putExtra("name", name);
        return toUri(intent);
    }

    /**
     * A series: it opens the series screen of the profile (a series has no single stream; the
     * stream URL the series screen passes is built like a movie's and is not used).
     */
    public static Uri buildUri(String title, String nickname, long channelId, String streamUrl, String vodLink,
                               String infoQuery, String username, String password) {
        Intent intent = open("com.belrivio.implayer.Listing");
        intent.putExtra("vod_link", vodLink);
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        intent.putExtra("nickname", nickname);
        return toUri(intent);
    }

    private static Intent open(String activity) {
        return new Intent().setClassName(PACKAGE, activity);
    }

    private static Uri toUri(Intent intent) {
        return Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME));
    }
}
