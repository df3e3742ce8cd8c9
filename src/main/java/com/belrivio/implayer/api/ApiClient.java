package com.belrivio.implayer.api;

import com.belrivio.implayer.data.SubtitleItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Requests and reply parsing for the servers the screens talk to. */
public class ApiClient {

    /** OpenSubtitles search results; entries without a download link are skipped. */
    public static List<SubtitleItem> parseSubtitles(JSONArray array) throws JSONException {
        List<SubtitleItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            String link = o.optString("SubDownloadLink", "");
            if (!link.isEmpty()) {
                items.add(new SubtitleItem(o.optString("SubFileName", ""),
                        o.optString("LanguageName", o.optString("SubLanguageID", "")), link));
            }
        }
        return items;
    }
}
