/*
 * Lets the user browse, play, download and manage catch-up programmes for the channels of one
 * account. onCreate reads the account from the intent, binds views and preferences, then loads
 * channels on a background task: ChannelsLoadTask for player_api servers, or StalkerChannelsTask
 * when stalkerMode is set, which first gets a session token. Focusing a channel starts a task that
 * fetches and parses that channel's programmes, and showProgramsByDate splits them into per-day
 * lists for the date and programme grids. A recording goes either to a local directory through
 * downloadQueue or to an SMB share through a broadcast. Either way it is added to downloadEntries
 * and downloadedNames, saved to a JSON file and, when the feature is on, republished as a
 * TvContract preview channel; the adapters call back in through the CatchupListener methods.
 */
package com.belrivio.implayer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.protocol.commons.EnumWithValue;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.infahash.InfaApplication;
import com.lumberjacke.iMPlayer.R;
import com.belrivio.implayer.adapters.ChannelListAdapter;
import com.belrivio.implayer.adapters.DateListAdapter;
import com.belrivio.implayer.adapters.DirectoryAdapter;
import com.belrivio.implayer.adapters.DownloadListAdapter;
import com.belrivio.implayer.adapters.GroupListAdapter;
import com.belrivio.implayer.adapters.PlayerListAdapter;
import com.belrivio.implayer.adapters.ProgramListAdapter;
import com.belrivio.implayer.api.ApiClient;
import com.belrivio.implayer.broadcast.DownloadReceiver;
import com.belrivio.implayer.data.CatchupProgram;
import com.belrivio.implayer.data.Channel;
import com.belrivio.implayer.data.DownloadItem;
import com.belrivio.implayer.data.FadeAnimation;
import com.belrivio.implayer.data.NasShare;
import com.belrivio.implayer.data.SlideAnimation;
import com.belrivio.implayer.data.tv.CatchupRecord;
import com.belrivio.implayer.guides.CatchupGuideActivity;
import com.belrivio.implayer.listener.CatchupListener;
import com.belrivio.implayer.listener.ClickListener;
import com.belrivio.implayer.tasks.FileDownloadTask;
import com.belrivio.implayer.util.CatchupUris;
import com.belrivio.implayer.util.CryptoUtils;
import com.belrivio.implayer.util.FileUtils;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.rapid7.client.dcerpc.mssrvs.ServerService;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo0;
import com.rapid7.client.dcerpc.transport.RPCTransport;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;

import d.f.a.d_2;
import d.f.a.n;
import d.f.a.q;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;

/**
 * Background tasks fill groupNames, groupIds, hiddenCategoryIds, archiveDates, bearerToken and
 * randomKey off the main thread. The UI reads them only after a task's onPostExecute has run, or
 * from a later task.
 */
public class CatchupActivity extends Activity implements CatchupListener {
    private String logTag = "Sam";
    /**
     * prefs is the app-wide preference file that holds the download directory, NAS settings,
     * chosen player and channel flags. defaultPrefs is the per-nickName file and is read only for
     * the clock style in the download manager.
     */
    private SharedPreferences prefs;
    private SharedPreferences defaultPrefs;
    private VerticalGridView channelsGrid;
    private VerticalGridView groupsGrid;
    private VerticalGridView programsGrid;

    private ClickListener portalApi;
    private Retrofit retrofit;

    private ChannelListAdapter channelAdapter;
    private GroupListAdapter groupAdapter;

    ImageButton vodButton;
    ImageButton liveTvButton;
    ImageButton tvSeriesButton;
    ImageButton downloadManagerButton;
    ImageButton settingsButton;
    ImageButton closeButton;

    private TextView channelNameView;
    private TextView categoryName;
    private TextView searchView;
    private ImageButton voiceSearchButton;

    private TextView transformText;
    private ImageView transformImage;
    private ImageView channelLogo;

    private List<Channel> channels = new ArrayList<>();
    /**
     * Index 0 is the full channel list, added by the load task before setupChannelGrids runs.
     * Later entries are per-category subsets in groupIds order, so a group index from
     * GroupListAdapter maps straight into this list.
     */
    private List<List<Channel>> channelGroups = new ArrayList<>();
    private List<String> groupNames = new ArrayList<>();
    /**
     * Category names hidden by the user, read in bindViews. The load tasks match them against
     * server category names to collect hiddenCategoryIds.
     */
    private List<String> hiddenCategories;

    private Handler handler;
    /**
     * Holds the last NAS share dialog or player picker, so onNasDirectorySaved and onPlayerChosen
     * can close it from an adapter callback.
     */
    private Dialog currentDialog;

    /**
     * True while a channel row has focus (set by onChannelFocused and onLoadingChanged); onKeyDown
     * slides the groups panel in only in that state.
     */
    private boolean loading = false;

    /**
     * Parallel to groupNames: the same index names a category and holds its id.
     */
    private List<String> groupIds = new ArrayList<>();

    private String baseUrl;
    private String username;
    private String password;

    private String nickName = "";
    private String nickname;

    /**
     * Request code shared by the directory picker launch in showDownloadDirDialog and the matching
     * branch in onActivityResult.
     */
    private int pickDirRequest = 114;

    private VerticalGridView downloadsGrid;
    /**
     * downloadEntries is the list that gets saved and shown. downloadedNames holds
     * title_startMillis keys from buildProgramKey, and the programme tasks use them to flag
     * programmes that were already downloaded.
     */
    private List<DownloadItem> downloadEntries = new ArrayList<>();
    private List<String> downloadedNames = new ArrayList<>();
    private d_2 downloadQueue;
    private String downloadDir;
    /**
     * Id of the most recent downloadQueue request, set in downloadProgramFile's success callback
     * and also copied into NAS download items.
     */
    private int downloadId;

    /**
     * Mirrors the "catchup_channel_enabled" preference; while true, every add or removal of a
     * download republishes the preview channel's programmes.
     */
    private boolean catchupChannelEnabled = false;

    /**
     * Current SMB target: loaded from prefs in bindViews, edited by the NAS form and share picker,
     * and copied into every NAS download item and broadcast.
     */
    private String nasHostname = "";
    private String nasDomain = "";
    private String nasFolder = "";
    private String nasShareName = "";
    private String nasUsername = "";
    private String nasPassword = "";
    String smbError = "";
    private boolean nasEnabled = false;
    /**
     * Server time zone id. loadTimeZone replaces it from server_info, and parseXtreamPrograms uses
     * it to shift programme times to the device zone.
     */
    private String timezone = "UTC";
    /**
     * Passed to FileUtils.buildCatchupLink to choose the link format; onCreate overwrites the
     * default with the intent's "catchup_type" extra.
     */
    private String catchupType = "XC";
    /**
     * Channel whose programmes are loading; its logo and name are stamped onto each parsed
     * programme so downloads and playback can show them.
     */
    private Channel selectedChannel;
    private String cookies = "";

    //Stalker
    private boolean stalkerMode;
    /**
     * Portal session values built in onCreate from the intent's url and mac. Every portalApi call
     * sends referer, host and cookies; bearerToken is refreshed by each handshake.
     */
    private String stalkerUrl;
    private String mac;
    private String server = "";
    private String host = "";
    private String referer = "";
    private String bearerToken = "";
    /**
     * Archive dates not later than today, filled by StalkerChannelsTask; StalkerArchiveTask
     * requests one programme page per date.
     */
    private List<String> archiveDates;
    private List<String> hiddenCategoryIds = new ArrayList<>();
    /**
     * The "random" value from the last handshake, fed with mac into CryptoUtils.getSignature for
     * the profile request.
     */
    private String randomKey = "";

    /**
     * Builds one channel list per category id from the flat channels list and shows the first
     * list. It must run after a load task has put the full list at channelGroups index 0.
     */
    private void setupChannelGrids() {
        groupsGrid = findViewById(R.id.groupsVerticalGridView);
        channelsGrid = findViewById(R.id.channelsVerticalGridView);
        programsGrid = findViewById(R.id.catchUpProgramsVerticalGridView);

        if (!groupNames.isEmpty()) {
            // A channel joins a group when its category id equals the group id, and it takes that
            // group's name. A channel whose category is in no group stays only in the full list.
            for (int i = 0; i < groupIds.size(); i++) {
                List<Channel> chans = new ArrayList<>();
                final String id = groupIds.get(i);

                for (int j = 0; j < channels.size(); j++) {
                    if (id.equals(channels.get(j).getCategoryId())) {
                        channels.get(j).setGroupName(groupNames.get(i));
                        chans.add(channels.get(j));
                    }
                }
                // Categories with no channels are skipped, so every list in channelGroups has at
                // least one channel. onGroupChanged relies on that when it reads get(0).
                if (!chans.isEmpty()) {
                    channelGroups.add(chans);
                }
            }
        }
        if (!channelGroups.isEmpty()) {
            groupAdapter = new GroupListAdapter(channelGroups, this, this);
            groupsGrid.setAdapter(groupAdapter);

            // Both callers add a non-empty list before calling, so channelGroups.get(0).get(0)
            // exists. Focusing it starts loading that channel's programmes at once.
            channelAdapter = new ChannelListAdapter(channelGroups.get(0), this, this);
            channelsGrid.setAdapter(channelAdapter);
            channelsGrid.requestFocus();
            channelsGrid.setSelectedPosition(0);
            this.onChannelFocused(true, channelGroups.get(0).get(0));
            categoryName.setText("All Channels");
        } else {
            Toast.makeText(this, "No catch-up channels were found!", Toast.LENGTH_LONG).show();
        }
        // The guide opens only the first time: the flag is saved before the guide starts, so later
        // visits skip it.
        if (!prefs.getBoolean("catchup_guide", false)) {
            prefs.edit().putBoolean("catchup_guide", true).apply();
            startActivity(new Intent(this, CatchupGuideActivity.class));
        }
    }

    /**
     * Finds the views and loads every stored setting. onCreate calls it before any task starts,
     * because the tasks read hiddenCategories.
     */
    private void bindViews() {
        channelLogo = findViewById(R.id.channelLogo);
        channelNameView = findViewById(R.id.channelName);
        categoryName = findViewById(R.id.categoryName);
        transformText = findViewById(R.id.transformationTextView);
        transformImage = findViewById(R.id.transformationImageView);

        liveTvButton = findViewById(R.id.liveTvButton);
        vodButton = findViewById(R.id.vodButton);
        tvSeriesButton = findViewById(R.id.tvSeriesButton);
        downloadManagerButton = findViewById(R.id.downloadManagerButton);
        settingsButton = findViewById(R.id.settingsButton);
        closeButton = findViewById(R.id.closeButton);

        handler = new Handler();

        // downloadDir comes from prefs. loadDownloadedList needs nickName because the saved list's
        // file name includes it.
        prefs = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        defaultPrefs = getSharedPreferences(nickName, MODE_PRIVATE);
        Log.d(logTag, "mNickName: " + nickName);
        downloadDir = prefs.getString("catchup_download_dir", "");
        downloadsGrid = findViewById(R.id.downloderVerticalGridView);
        loadDownloadedList();
        searchView = findViewById(R.id.searchTextView);
        voiceSearchButton = findViewById(R.id.voiceSearchButton);

        catchupChannelEnabled = prefs.getBoolean("catchup_channel_enabled", false);
        // Each NAS setting prefers its "catchup_" key and falls back to the general "nas_" key,
        // then to an empty string. Example: with only nas_hostname saved, nasHostname takes that
        // value.
        nasDomain = prefs.getString("catchup_nas_domain", prefs.getString("nas_domain", ""));
        nasShareName = prefs.getString("catchup_nas_share_name", prefs.getString("nas_share_name", ""));
        nasFolder = prefs.getString("catchup_nas_folder", prefs.getString("nas_folder", ""));
        nasHostname = prefs.getString("catchup_nas_hostname", prefs.getString("nas_hostname", ""));
        nasUsername = prefs.getString("catchup_nas_username", prefs.getString("nas_username", ""));
        nasPassword = prefs.getString("catchup_nas_password", prefs.getString("nas_password", ""));
        nasEnabled = prefs.getBoolean("catchup_enable_nas", false);

        // Hidden categories live in the preference file named by nickname: one count entry, then
        // one entry per index, whose key is a string resource with the index appended. A count of
        // 3 reads keys ending 0, 1 and 2.
        SharedPreferences prefs = getSharedPreferences(nickname, MODE_PRIVATE);
        hiddenCategories = new ArrayList<>();
        int hiddenNumber = prefs.getInt(getString(R.string.hidden_num1), 0);
        for (int i = 0; i < hiddenNumber; i++) {
            hiddenCategories.add(prefs.getString(getString(R.string.hidden1_) + i, ""));
        }
    }

    /**
     * Rebuilds downloadEntries and downloadedNames from the JSON file that saveDownloadedList
     * writes. The top object maps "0", "1", … to one-element arrays, each holding a single item
     * object.
     */
    private void loadDownloadedList() {
        try {
            File file = new File(getFilesDir() + "/" + nickName + "_downloaded_list_fetch.json");

            if (file.exists()) {
                JSONObject jsonObject = FileUtils.readJson(getFilesDir() + "/" + nickName + "_downloaded_list_fetch.json");
                // Keys are read as "0" up to length()-1, so they must run on from 0 with no gaps,
                // as saveDownloadedList writes them; a key missing from that run is skipped.
                for (int i = 0; i < jsonObject.length(); i++) {
                    JSONArray jsonArray = jsonObject.optJSONArray("" + i);

                    if (jsonArray != null) {
                        // NAS items also carry their own share details, so they can be played or
                        // removed later even after the current NAS setting changes.
                        JSONObject itemObj = jsonArray.optJSONObject(0);

                        final String fileName = itemObj.optString("fileName");
                        final String title = itemObj.optString("title");
                        final String desc = itemObj.optString("desc");
                        final long start = itemObj.optLong("startInMills");
                        final int id = itemObj.optInt("downloadID");
                        final String path = itemObj.optString("path");
                        final String channelName = itemObj.optString("channelName");
                        final String channelLogo = itemObj.optString("channelLogo");

                        boolean isNas = itemObj.optBoolean("isNas", false);
                        DownloadItem item;

                        item = new DownloadItem(fileName, start, title, desc, id, path);
                        item.setChannelLogo(channelLogo);
                        item.setChannelName(channelName);

                        if (isNas) {
                            String nas_hostname = itemObj.optString("nas_hostname", "");
                            String nas_domain = itemObj.optString("nas_domain", "");
                            String nas_sharename = itemObj.optString("nas_sharename", "");
                            String nas_username = itemObj.optString("nas_username", "");
                            String nas_password = itemObj.optString("nas_password", "");
                            String nas_folder = itemObj.optString("nas_folder", "");
                            item.setNasDetails(nas_hostname, nas_domain,
                                    nas_folder, nas_username,
                                    nas_password, nas_sharename);
                        }
                        downloadEntries.add(item);
                        // The stored fileName becomes the key in downloadedNames; for local
                        // downloads it equals buildProgramKey of the programme.
                        downloadedNames.add(fileName);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the share folders found by SmbShareListTask. Picking one calls onNasDirectoryPicked
     * (write test) and saving one calls onNasDirectorySaved; both go through DirectoryAdapter.
     * Only the cancel button is shown.
     */
    private void showNasShareDialog(List<NasShare> shares) {
        try {
            final Dialog dialog = new Dialog(CatchupActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

            LayoutInflater factory = getLayoutInflater();
            View dialogView = factory.inflate(R.layout.general_dialog, null);

            final ImageView imageView = dialogView.findViewById(R.id.imageView);
            final View decorView = getWindow().getDecorView();
            final TextView title = dialogView.findViewById(butterknife.R.id.title);
            final TextView desc = dialogView.findViewById(R.id.descTextView);

            title.setText("Choose directory");
            desc.setText("Make sure to test the permissions before choosing a folder!");

            LinearLayout dirLayout = dialogView.findViewById(R.id.dirView);
            final RecyclerView dirGrid = new VerticalGridView(CatchupActivity.this);

            dirLayout.addView(dirGrid);

            // nasShareName is passed so the adapter can tell which share is currently set.
            DirectoryAdapter adapter = new DirectoryAdapter(shares, nasShareName, CatchupActivity.this, CatchupActivity.this);
            dirGrid.setAdapter(adapter);

            final Button cancelButton = dialogView.findViewById(R.id.cancel);
            final Button yesButton = dialogView.findViewById(R.id.yes);

            try {
                i.a.a.a.a_2 loader = i.a.a.a.b(CatchupActivity.this);
                loader.b(10);
                loader.c(5);
                loader.a(decorView).b(imageView);
            } catch (Exception ignored) {
            }

            dialog.setContentView(dialogView);
            dialog.show();
            // Kept in currentDialog so onNasDirectorySaved can close it after the adapter reports
            // a choice.
            currentDialog = dialog;

            yesButton.setVisibility(View.GONE);

            cancelButton.setOnClickListener(view -> dialog.cancel());

        } catch (Exception ignored) {
        }
    }

    /**
     * Writes downloadEntries to the same file and layout that loadDownloadedList reads, with each
     * item in a one-element array under its list index. Any failure is swallowed, so the old file
     * may stay on disk unchanged.
     */
    private void saveDownloadedList() {
        try {
            JSONObject jsonObject = new JSONObject();

            for (int i = 0; i < downloadEntries.size(); i++) {
                JSONArray jsonArray = new JSONArray();
                JSONObject itemObj = new JSONObject();

                DownloadItem item = downloadEntries.get(i);

                itemObj.put("fileName", downloadEntries.get(i).getFileName());
                itemObj.put("desc", downloadEntries.get(i).getDescription());
                itemObj.put("title", downloadEntries.get(i).getTitle());
                itemObj.put("startInMills", downloadEntries.get(i).getStartInMillis());
                itemObj.put("downloadID", downloadEntries.get(i).getDownloadId());
                itemObj.put("channelName", downloadEntries.get(i).getChannelName());
                itemObj.put("channelLogo", downloadEntries.get(i).getChannelLogo());
                itemObj.put("path", downloadEntries.get(i).getPath());
                itemObj.put("background", downloadEntries.get(i).getBackground());

                itemObj.put("isNas", item.isNas());

                // NAS details are written only for NAS items, matching the isNas check on load.
                if (item.isNas()) {
                    itemObj.put("nas_hostname", item.getNasHostname());
                    itemObj.put("nas_domain", item.getNasDomain());
                    itemObj.put("nas_sharename", item.getNasShareName());
                    itemObj.put("nas_username", item.getNasUsername());
                    itemObj.put("nas_password", item.getNasPassword());
                    itemObj.put("nas_folder", item.getNasFolder());
                }
                jsonArray.put(itemObj);
                jsonObject.put("" + i, jsonArray);
            }
            // Overwrites the whole file, so callers run it after each add or removal to keep the
            // file and memory in step.
            FileUtils.writeJson(getFilesDir().getAbsolutePath() + "/" + nickName + "_downloaded_list_fetch.json", jsonObject);
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on ChannelsLoadTask's background thread. It reads "timezone" from the server_info
     * object and keeps the current value when that object is missing; the field defaults to "UTC".
     */
    private void loadTimeZone() throws JSONException {
        JSONObject reply = fetchXtreamServerInfo();

        JSONObject serverInfo = reply.optJSONObject("server_info");

        if (serverInfo != null) {
            timezone = serverInfo.optString("timezone", "UTC");
        }
        Log.d(logTag, "setTimeZone: " + timezone);
    }

    /**
     * Runs on its own thread, started from the settings switch. It inserts a channel row of type
     * TYPE_PREVIEW titled with the nickname, then one programme row per download. It saves the
     * channel id and enabled flag, then asks the system to make the channel browsable with request
     * code 1110.
     */
    final void createCatchupChannel() {
        try {
            c.v.a.a.c_2.a builder = new c.v.a.a.c_2.a();
            builder.c("TYPE_PREVIEW");
            builder.b(nickname + " Downloaded Catch-Up");
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.myiptv_log);
            // The id parsed from the returned Uri is the channel id that every programme row,
            // syncChannelPrograms and deleteCatchupChannel use.
            Uri channelUri = getContentResolver().insert(c.v.a.a.g_2.a.a, builder.a().b());
            long channelId = ContentUris.parseId(channelUri);

            c.v.a.a.d_2.a(CatchupActivity.this, channelId, bitmap); //set channel logo

            for (DownloadItem item : downloadEntries) {
                String actionId = item.getPath();
                Uri uri = Uri.parse(item.getChannelLogo());
                String isNas = "no";

                if (item.isNas()) {
                    isNas = "yes";
                }
                // The programme's intent Uri carries the channel name, nickname, channel id, path,
                // start time and a "yes"/"no" NAS flag, so opening it from the home screen can
                // play the recording.
                Uri intentUri = CatchupUris.buildProgramUri(item.getChannelName(), nickname, channelId, actionId, item.getStartInMillis(), "catchup", isNas, item);

                Calendar startTime = Calendar.getInstance();
                startTime.setTimeInMillis(item.getStartInMillis());

                c.v.a.a.f_2.a builder2 = new c.v.a.a.f_2.a();
                builder2.k(channelId);
                builder2.i(TvContract.PreviewPrograms.TYPE_CHANNEL);
                builder2.c(item.getChannelName());
                builder2.a(item.getTitle() + " " + startTime.getTime().toString() + "\n" + item.getDescription());
                builder2.b(uri);
                builder2.d(intentUri);
                builder2.e(item.getChannelName());

                // For each inserted programme a CatchupRecord is made with its id and channel
                // name. syncChannelPrograms later reads CatchupRecord program ids to delete these
                // rows before republishing.
                long id = ContentUris.parseId(getContentResolver().insert(c.v.a.a.g_2.b_2.a, builder2.j().b()));

                CatchupRecord record = new CatchupRecord(id, item.getChannelName());
                record.k();
            }
            try {
                Intent intent = new Intent("android.media.tv.action.REQUEST_CHANNEL_BROWSABLE");
                intent.putExtra("android.media.tv.extra.CHANNEL_ID", channelId);

                // The id and flag are saved before the browsable request starts, so a missing
                // handler activity still leaves the channel recorded as enabled.
                prefs.edit().putLong("catchup_channel_id", channelId).apply();
                prefs.edit().putBoolean("catchup_channel_enabled", true).apply();

                catchupChannelEnabled = true;

                startActivityForResult(intent, 1110);
            } catch (android.content.ActivityNotFoundException ex) {
                ex.printStackTrace();
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts free-form speech recognition. onActivityResult receives the result under the given
     * code, and 1115 there fills the search box. Without a recognizer the user gets a toast
     * instead.
     */
    private void startVoiceSearch(int requestCode) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Voice Search");
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Oops! First you must download \"Voice Search\" App from Store", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the preview-programme row for one download, attached to channelId. Its description is
     * title, start time and description, and its intent Uri is built the same way as in
     * createCatchupChannel.
     */
    private c.v.a.a.f_2 buildChannelProgram(DownloadItem item, long channelId) {
        String actionId = item.getPath();
        Uri uri = Uri.parse(item.getChannelLogo());
        String isNas;
        if (item.isNas()) {
            isNas = "yes";
        } else {
            isNas = "no";
        }
        Uri intentUri = CatchupUris.buildProgramUri(item.getChannelName(), nickname, channelId, actionId, item.getStartInMillis(), "catchup", isNas, item);
        Calendar calInstance = Calendar.getInstance();
        calInstance.setTimeInMillis(item.getStartInMillis());
        c.v.a.a.f_2.a builder2 = new c.v.a.a.f_2.a();
        builder2.k(channelId);
        builder2.i(TvContract.PreviewPrograms.TYPE_CHANNEL);
        builder2.c(item.getChannelName());
        builder2.a(item.getTitle() + " " + calInstance.getTime().toString() + "\n" +
                item.getDescription());
        builder2.b(uri);
        builder2.d(intentUri);
        builder2.e(item.getChannelName());
        return builder2.j();
    }

    /**
     * Replaces every published programme with the current downloadEntries. Old rows are found
     * through the CatchupRecord program ids, then new rows are inserted under the saved channel
     * id.
     */
    private void syncChannelPrograms() {
        try {
            long channelId = prefs.getLong("catchup_channel_id", 0);

            // A failed delete of one row is logged and the loop continues, so one stale id does
            // not block the rest.
            List<CatchupRecord> old = com.orm.d_2.j(CatchupRecord.class);
            for (CatchupRecord record : old) {
                try {
                    getContentResolver().delete(c.v.a.a.g_2.b(record.getProgramId()), null, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            com.orm.d_2.a(CatchupRecord.class);

            // Each new programme id again gets a CatchupRecord, so the next sync can remove it.
            for (DownloadItem item : downloadEntries) {
                c.v.a.a.f_2 program = buildChannelProgram(item, channelId);

                long id = ContentUris.parseId(getContentResolver().insert(c.v.a.a.g_2.b_2.a, program.b()));
                CatchupRecord record = new CatchupRecord(id, item.getChannelName());

                record.k();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the preview channel whose id is saved in prefs; with no saved id the lookup uses 0.
     */
    private void deleteCatchupChannel() {
        long channelId = prefs.getLong("catchup_channel_id", 0);
        Uri uri = c.v.a.a.g_2.a(channelId);

        getContentResolver().delete(uri, null, null);
    }

    /**
     * Asks where downloads should go. The yes button, labelled Local/External, leads to a device
     * directory, and the cancel button, labelled SMB, opens the NAS form.
     */
    private void showDownloadDirDialog() {
        final Dialog dialog = new Dialog(CatchupActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        LayoutInflater factory = getLayoutInflater();
        View dialogView = factory.inflate(R.layout.general_dialog, null);

        final ImageView imageView = dialogView.findViewById(R.id.imageView);
        final View decorView = getWindow().getDecorView();
        final TextView title = dialogView.findViewById(butterknife.R.id.title);
        final TextView desc = dialogView.findViewById(R.id.descTextView);

        title.setText("Download Directory");
        desc.setText("Would you like to set SMB directory or local/external storage?");

        final Button cancelButton = dialogView.findViewById(R.id.cancel);
        final Button yesButton = dialogView.findViewById(R.id.yes);

        yesButton.setText("Local/External");
        cancelButton.setText("SMB");

        try {
            i.a.a.a.a_2 loader = i.a.a.a.b(CatchupActivity.this);
            loader.b(10);
            loader.c(5);
            loader.a(decorView).b(imageView);
        } catch (Exception ignored) {
        }

        dialog.setContentView(dialogView);
        dialog.show();

        yesButton.setOnClickListener(view -> {
            dialog.cancel();
            // When getExternalMediaDirs reports more than one volume, the user picks among the
            // app's external directories. Otherwise a directory picker opens at external storage,
            // and its result arrives in onActivityResult under pickDirRequest.
            if (getExternalMediaDirs().length > 1) {
                showExternalDirDialog();
            } else {
                Intent i = new Intent(CatchupActivity.this, FilePickerActivity.class);
                i.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
                i.putExtra("nononsense.intent.MODE", 1);
                i.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getPath());
                startActivityForResult(i, pickDirRequest);
            }
        });

        // Shows the inline NAS layout and focuses the host field before showNasSetupDialog fills
        // and wires it.
        cancelButton.setOnClickListener(view -> {
            dialog.cancel();
            LinearLayout nasDirLayout = findViewById(R.id.nasDirLayout);
            nasDirLayout.setVisibility(View.VISIBLE);

            EditText editText = findViewById(R.id.newHostNameEdit);
            editText.requestFocus();
            showNasSetupDialog();
        });
    }

    /**
     * Queues an HTTP download of rLink into file. Only the success callback adds the download
     * entry, the key and the preview update; a failure shows an error dialog and records nothing.
     */
    private void downloadProgramFile(File file, String title, String rLink, CatchupProgram catchupProgram) {
        q request = new q(rLink, file.getAbsolutePath());
        request.j(d.f.a.o.HIGH);
        request.i(n.ALL);

        downloadQueue.b(request, request1 -> {
            // downloadId is written here, when the request is accepted; downloadViaBroadcast later
            // reads this field for its items.
            downloadId = request.getId();
            Toast.makeText(this, catchupProgram.getTitle() + " download as been started, you can check it's progress at the Catch-Up Download Manager", Toast.LENGTH_LONG).show();

            DownloadItem item = new DownloadItem(buildProgramKey(catchupProgram),
                    catchupProgram.getStart().getTimeInMillis(),
                    catchupProgram.getTitle(), catchupProgram.getDescription(), downloadId, file.getAbsolutePath());

            item.setChannelName(catchupProgram.getChannelName());
            item.setChannelLogo(catchupProgram.getChannelLogo());

            downloadEntries.add(item);
            downloadedNames.add(buildProgramKey(catchupProgram));

            saveDownloadedList();
            if (catchupChannelEnabled) {
                syncChannelPrograms();
            }
        }, error -> showMessageDialog("ERROR", "Couldn't download the catch-up.\nERROR: " + error.toString(), false));
    }

    /**
     * Hands an SMB download to DownloadReceiver with the link, a file name, the "mp4" extension
     * and the current NAS details. The entry is recorded right away, without waiting for the
     * transfer.
     */
    private void downloadViaBroadcast(String title, String rLink, CatchupProgram catchupProgram) {
        final Intent intent = new Intent(CatchupActivity.this, DownloadReceiver.class);
        final Calendar now = Calendar.getInstance();
        // The stamp joins day of month, month and hour with no padding. Example: day 5, month 3,
        // hour 14 gives "5314", and a title "Match: Final" becomes "Match Final_5314".
        String timeStamp = "" + now.get(Calendar.DAY_OF_MONTH) + (now.get(Calendar.MONTH) + 1) + now.get(Calendar.HOUR_OF_DAY);
        String programFileName = toFileName(title.trim().replaceAll(":", "")) + "_" + timeStamp.trim();

        // Both action and actionId use the current time in milliseconds, so each broadcast gets
        // its own action name.
        intent.setAction("implayer.downloading." + System.currentTimeMillis());
        intent.putExtra("actionId", "implayer.downloading." + System.currentTimeMillis());
        intent.putExtra(getString(R.string.r_link), rLink);
        intent.putExtra("program", programFileName);
        intent.putExtra("extension", "mp4");
        intent.putExtra("nas_hostname", nasHostname);
        intent.putExtra("nas_folder", nasFolder);
        intent.putExtra("nas_share_name", nasShareName);
        intent.putExtra("nas_username", nasUsername);
        intent.putExtra("nas_password", nasPassword);
        intent.putExtra("nas_domain", nasDomain);

        sendBroadcast(intent);

        Toast.makeText(this, catchupProgram.getTitle() + " download as been started, you can check it's progress at the Catch-Up Download Manager", Toast.LENGTH_LONG).show();

        // The stored fileName is programFileName, and onDownloadItemClicked appends ".mp4" to it
        // to find the recording on the share.
        DownloadItem item = new DownloadItem(programFileName,
                catchupProgram.getStart().getTimeInMillis(),
                catchupProgram.getTitle(), catchupProgram.getDescription(), downloadId, programFileName);

        item.setChannelName(catchupProgram.getChannelName());
        item.setChannelLogo(catchupProgram.getChannelLogo());
        item.setNasDetails(nasHostname, nasDomain,
                nasFolder, nasUsername,
                nasPassword, nasShareName);

        downloadEntries.add(item);
        // downloadedNames still gets the title_startMillis key, so the programme shows as
        // downloaded even though the file name differs.
        downloadedNames.add(buildProgramKey(catchupProgram));

        saveDownloadedList();

        if (catchupChannelEnabled) {
            syncChannelPrograms();
        }
    }

    /**
     * Lists one radio button per non-null app external files directory. Accepting a choice saves
     * it as the download directory and turns NAS mode off.
     */
    private void showExternalDirDialog() {
        try {
            final Dialog dialog = new Dialog(CatchupActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

            LayoutInflater factory = getLayoutInflater();
            View dialogView = factory.inflate(R.layout.general_dialog, null);

            final ImageView imageView = dialogView.findViewById(R.id.imageView);
            final View decorView = getWindow().getDecorView();
            final TextView title = dialogView.findViewById(butterknife.R.id.title);
            final TextView desc = dialogView.findViewById(R.id.descTextView);

            title.setText("Downloads Directory");
            desc.setText(getString(R.string.ext_strg) + "\n" + getString(R.string.ext_strg1));
            final RadioGroup group = new RadioGroup(this);

            // getExternalFilesDirs can hold null entries for volumes that are not mounted; those
            // are left out of the list.
            File[] files = getExternalFilesDirs("");

            for (int i = 0; i < files.length; i++) {
                if (files[i] != null) {
                    try {
                        RadioButton button = new RadioButton(this);
                        button.setText(files[i].getAbsolutePath());
                        button.setBackground(getResources().getDrawable(R.drawable.switch_selector));

                        group.addView(button);
                    } catch (Exception ignored) {
                    }
                }
            }
            group.requestFocus();
            LinearLayout dirLayout = dialogView.findViewById(R.id.dirView);
            dirLayout.addView(group);
            final Button cancelButton = dialogView.findViewById(R.id.cancel);
            final Button yesButton = dialogView.findViewById(R.id.yes);

            try {
                i.a.a.a.a_2 loader = i.a.a.a.b(CatchupActivity.this);
                loader.b(10);
                loader.c(5);
                loader.a(decorView).b(imageView);
            } catch (Exception ignored) {
            }

            dialog.setContentView(dialogView);
            dialog.show();

            yesButton.setText("Accept");
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // With nothing checked, the lookup returns null and the user is asked to
                        // choose first, so the dialog stays open.
                        RadioButton button = dialogView.findViewById(group.getCheckedRadioButtonId());
                        if (button != null) {
                            String dir = button.getText().toString();
                            TextView directoryTextView = findViewById(R.id.directoryTextView);

                            directoryTextView.setText(dir);
                            // Choosing a local directory switches NAS mode off in prefs and in
                            // memory, so recordProgram takes the local path.
                            prefs.edit().putString("catchup_download_dir", dir).apply();
                            prefs.edit().putBoolean("catchup_enable_nas", false).apply();

                            nasEnabled = false;
                            downloadDir = dir;
                            dialog.cancel();

                        } else {
                            Toast.makeText(CatchupActivity.this, getString(R.string.choose_dir_first), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                }
            });
        } catch (Exception ignored) {
        }
    }

    private void showPlayerPicker() {
        List<String> videoAppLabels = new ArrayList<>();
        final Dialog dialog = new Dialog(CatchupActivity.this, R.style.PauseDialog);

        LayoutInflater factory = getLayoutInflater();
        View dialogView = factory.inflate(R.layout.external_player_vod_layout, null);

        final List<PackageInfo> installedPackages = getPackageManager().getInstalledPackages(0);
        final List<PackageInfo> videoAppList = new ArrayList<>();

        final Intent rawQuery = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("link");
        rawQuery.setDataAndType(uri, "video/*");
        PackageManager pm = getPackageManager();
        List<ResolveInfo> ri = pm.queryIntentActivities(rawQuery, PackageManager.GET_UNINSTALLED_PACKAGES);

        if (ri != null && ri.size() > 0) {
            for (int i = 0; i < ri.size(); i++) {
                String appLabel = InfaApplication.infaLoadLabel(ri.get(i), pm).toString();
                if (!appLabel.equalsIgnoreCase("iMPlayer") || !appLabel.contains("iMPlayer")) {
                    videoAppLabels.add(appLabel);
                }
            }
        }
        for (int i = 0; i < installedPackages.size(); i++) {
            PackageInfo packageInfo = installedPackages.get(i);
            String installedApp = InfaApplication.infaLoadLabel(packageInfo.applicationInfo, this.getPackageManager()).toString();

            // FLAG_SYSTEM packages are skipped, so preinstalled players are never offered.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                for (String installedPlayer : videoAppLabels) {
                    if (installedPlayer.contains(installedApp)) {
                        videoAppList.add(packageInfo);
                        break;
                    }
                }
            }
        }

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.LEFT;

        window.setAttributes(wlp);

        final VerticalGridView recyclerView = dialogView.findViewById(R.id.recyclerView);
        final PlayerListAdapter adapter = new PlayerListAdapter(videoAppList, getApplicationContext(), this);

        recyclerView.setAdapter(adapter);
        recyclerView.requestFocus();
        recyclerView.smoothScrollToPosition(0);
        recyclerView.scrollToPosition(0);

        dialog.setContentView(dialogView);
        dialog.show();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Stored so onPlayerChosen can close the picker once PlayerListAdapter reports a choice.
        currentDialog = dialog;

        try {
            recyclerView.smoothScrollToPosition(0);
            recyclerView.setSelectedPosition(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        CheckBox checkBox = dialogView.findViewById(R.id.defaultPlayer);
        checkBox.setVisibility(View.GONE);

        // The dialog is shown before this check, so with no players it opens and closes at once,
        // followed by a toast.
        if (videoAppList.isEmpty()) {
            dialog.cancel();
            Toast.makeText(CatchupActivity.this, "No players were found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Full-screen message with only a cancel button. With exit set, closing it also ends the
     * activity with the same "catchup" result as back from the main screen.
     */
    private void showMessageDialog(String titleText, String message, boolean exit) {
        final Dialog dialog = new Dialog(CatchupActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        LayoutInflater factory = getLayoutInflater();
        View dialogView = factory.inflate(R.layout.general_dialog, null);

        final ImageView imageView = dialogView.findViewById(R.id.imageView);
        final View decorView = getWindow().getDecorView();
        final TextView title = dialogView.findViewById(butterknife.R.id.title);
        final TextView desc = dialogView.findViewById(R.id.descTextView);

        title.setText(titleText);
        desc.setText(message);

        final Button cancelButton = dialogView.findViewById(R.id.cancel);
        final Button yesButton = dialogView.findViewById(R.id.yes);

        try {
            i.a.a.a.a_2 loader = i.a.a.a.b(CatchupActivity.this);
            loader.b(10);
            loader.c(5);
            loader.a(decorView).b(imageView);
        } catch (Exception ignored) {
        }

        dialog.setContentView(dialogView);
        dialog.show();

        yesButton.setVisibility(View.GONE);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                if (exit) {
                    Intent intent = new Intent();
                    intent.putExtra("result", "catchup");
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    /**
     * Key that ties a programme to its download. Example: title "News" starting at 1000 ms gives
     * "News_1000"; onDownloadRemoved rebuilds the same key from the item's title and start.
     */
    private String buildProgramKey(CatchupProgram program) {
        return program.getTitle() + "_" + program.getStart().getTimeInMillis();
    }

    /**
     * Replaces both slash kinds so a title cannot add path levels. Example: "A/B\C" becomes
     * "A_B_C".
     */
    private String toFileName(String title) {
        return title.replace('/', '_').replace('\\', '_');
    }

    /**
     * Turns the server's programme listing into CatchupProgram objects for programmes with the
     * catch-up flag set to 1. Each gets a playable link built from its start and length, and
     * display times shifted from the server zone to the device zone.
     */
    private List<CatchupProgram> parseXtreamPrograms(JSONObject obj, String channelId) throws JSONException, ParseException {
        JSONArray json = obj.optJSONArray(getString(R.string.nnn));

        List<CatchupProgram> catchupPrograms = new ArrayList<>();

        // json comes from optJSONArray, so a reply without that array makes length() throw.
        // ArchiveProgramsTask catches that and shows the no-programmes toast.
        for (int i = 0; i < json.length(); i++) {
            JSONObject jsonObject = json.getJSONObject(i);

            int hasCatchup = jsonObject.getInt(getString(R.string.has));

            if (hasCatchup == 1) {
                String startTime = jsonObject.get(getString(R.string.s)).toString();
                String endTime = jsonObject.get("end").toString();
                String title = jsonObject.getString(getString(R.string.title));
                String desc = jsonObject.getString(getString(R.string.desc2));

                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

                // Start and stop are epoch seconds, multiplied by 1000 for Date. Example: 1000 and
                // 4600 differ by 3600 s, so minutesBetween gives 60 and the link asks for 60
                // minutes.
                long startSeconds = jsonObject.getLong(getString(R.string.s_time));
                Calendar startTimeTemp = Calendar.getInstance();
                startTimeTemp.setTime(new Date(startSeconds * 1000));

                long endSeconds = jsonObject.getLong(getString(R.string.e_time));
                Calendar endTimeTemp = Calendar.getInstance();
                endTimeTemp.setTime(new Date(endSeconds * 1000));

                long minutes = minutesBetween(startTimeTemp, endTimeTemp);

                // The link's start comes from the text start time, not the epoch value. Month is
                // padded to two digits but day, hour and minute are not: month 3, day 5, 09:07
                // gives "YYYY-03-5:9-7".
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(sdfDate.parse(startTime));

                int month = startCal.get(Calendar.MONTH) + 1;
                String cMonth = String.valueOf(month);
                String time = startCal.get(Calendar.HOUR_OF_DAY) + "-" + startCal.get(Calendar.MINUTE);

                if (month < 10) {
                    cMonth = "0" + cMonth;
                }
                String start = startCal.get(Calendar.YEAR) + "-" + cMonth + "-" + startCal.get(Calendar.DATE) + ":" + time;
                String link = FileUtils.buildCatchupLink(catchupType, username, password, channelId, start, minutes, baseUrl);

                // The shown start and end are parsed from the same text in the device zone, then
                // shifted below; the link keeps the unshifted start.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                sdf.setTimeZone(TimeZone.getDefault());

                Date dateStart = sdf.parse(startTime);
                Date dateEnd = sdf.parse(endTime);

                Calendar ttstart = Calendar.getInstance();
                ttstart.setTime(dateStart);

                Calendar ttend = Calendar.getInstance();
                ttend.setTime(dateEnd);

                // Shift the program times from the server's time zone to the device's
                long now = System.currentTimeMillis();
                final TimeZone serverZone = TimeZone.getTimeZone(timezone);
                final TimeZone deviceZone = TimeZone.getDefault();
                final int serverOffset = serverZone.getOffset(now);
                final int deviceOffset = deviceZone.getOffset(now);
                final int diff = deviceOffset - serverOffset;
                // Integer division keeps whole hours only. Example: server UTC and device UTC+2
                // give diff 7,200,000 ms and a shift of 2 hours; a 5:30 difference shifts by 5.
                final int hours = diff / 1000 / 60 / 60;

                ttstart.add(Calendar.HOUR_OF_DAY, hours);
                ttend.add(Calendar.HOUR_OF_DAY, hours);

                catchupPrograms.add(new CatchupProgram(link, title, desc, ttstart, ttend));
            }
        }

        return catchupPrograms;
    }


    /**
     * Turns one portal archive page into CatchupProgram objects for entries with mark_archive 1.
     * Each keeps real_id and id so it can be played or downloaded through the portal.
     */
    private List<CatchupProgram> parseArchivePrograms(JSONObject obj) throws JSONException, ParseException {
        JSONArray json = obj.optJSONObject("js").optJSONArray("data");

        List<CatchupProgram> catchupPrograms = new ArrayList<>();

        for (int i = 0; i < json.length(); i++) {
            JSONObject jsonObject = json.getJSONObject(i);

            int markArchive = jsonObject.optInt("mark_archive", 0);

            // A missing mark_archive counts as 0, so the entry is skipped.
            if (markArchive == 1) {
                String startTime = jsonObject.optString("time", "");
                String endTime = jsonObject.optString("time_to", "");
                String title = jsonObject.optString("name", "");
                String desc = jsonObject.optString("descr", "");
                String mediaId = jsonObject.optString("real_id", "");
                String archiveId = jsonObject.optString("id", "");
                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

                // Long.valueOf throws on an empty or non-numeric timestamp, which ends the whole
                // StalkerArchiveTask with a null result.
                String sStart = jsonObject.optString("start_timestamp", "");
                long startSeconds = Long.valueOf(sStart);
                Calendar startTimeTemp = Calendar.getInstance();
                startTimeTemp.setTime(new Date(startSeconds * 1000));

                String sEnd = jsonObject.optString("stop_timestamp", "");
                long endSeconds = Long.valueOf(sEnd);
                Calendar endTimeTemp = Calendar.getInstance();
                endTimeTemp.setTime(new Date(endSeconds * 1000));
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(sdfDate.parse(startTime));

                // Displayed times come from the "time" and "time_to" text, parsed in the device
                // zone. Unlike parseXtreamPrograms, no server-zone shift is applied.
                Date dateStart = sdfDate.parse(startTime);
                Date dateEnd = sdfDate.parse(endTime);

                Calendar ttstart = Calendar.getInstance();
                ttstart.setTime(dateStart);

                Calendar ttend = Calendar.getInstance();
                ttend.setTime(dateEnd);

                // This constructor takes the media and archive ids instead of a link;
                // isStalkerArchive sends these programmes through ArchiveLinkTask and the portal
                // player branch.
                CatchupProgram program = new CatchupProgram(title, desc,
                        ttstart, ttend, mediaId, archiveId);

                catchupPrograms.add(program);
            }
        }
        return catchupPrograms;
    }

    /**
     * POSTs form parameters made of string resources, credentials and the channel id to the server
     * path, and parses the reply as one JSON object.
     */
    private JSONObject fetchXtreamProgramsJson(String channelId) throws JSONException {
        try {

            URL url = new URL(baseUrl + getString(R.string.p_3));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);

            // The body is plain string concatenation: values are written as given, with no URL
            // encoding.
            String urlParameters = getString(R.string.u) + username + getString(R.string.p) + password + getString(R.string.ac_simple) + channelId;

            Log.d(logTag, "getCatchupProgramsJSON: " + baseUrl);

            //Send request
            connection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            //Get Response
            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            StringBuffer response = new StringBuffer();
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
            rd.close();
            return new JSONObject(response.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            return new JSONObject("");
        }
    }

    /**
     * POSTs to player_api.php for the category list and parses the reply as a JSON array of
     * objects with category_name and category_id.
     */
    private JSONArray fetchCategoriesJson(String username, String password) throws JSONException {
        try {
            URL url = new URL(baseUrl + "player_api.php");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);

            String urlParameters = getString(R.string.u_4) + username + getString(R.string.sa) + password + getString(R.string.ytruty);

            //Send request
            connection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            //Get Response

            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            StringBuffer response = new StringBuffer();
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
            rd.close();
            return new JSONArray(response.toString());
        } catch (Exception ex) {
            return new JSONArray();
        }
    }

    /**
     * Whole minutes between two instants, rounded down. Example: 3,659,000 ms is 60 minutes, and
     * an end before the start gives a negative count.
     */
    private long minutesBetween(Calendar start, Calendar end) {
        long diff = end.getTimeInMillis() - start.getTimeInMillis();
        return TimeUnit.MILLISECONDS.toMinutes(diff);
    }

    /**
     * POSTs only the credentials to the same path as the programme request. The reply's
     * server_info object supplies the time zone; a failure returns an empty object.
     */
    private JSONObject fetchXtreamServerInfo() throws JSONException {
        try {

            URL url = new URL(baseUrl + getString(R.string.p_3));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);

            String urlParameters = getString(R.string.u) + username + getString(R.string.p) + password;

            //Send request
            connection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            //Get Response
            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            StringBuffer response = new StringBuffer();
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
            rd.close();
            return new JSONObject(response.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Shows programmes split by day. It walks the list from the end and groups programmes by
     * FileUtils.formatDay, keeping each day group in the order the day first appears. The date
     * grid gets all groups and the programme grid gets the first.
     */
    private void showProgramsByDate(List<CatchupProgram> programs) {
        List<List<CatchupProgram>> dayGroups = new ArrayList<>();
        for (int i = 0; i < programs.size(); i++) {
            Calendar start = programs.get(i).getStart();
            if (i == 0) {
                List<CatchupProgram> group = new ArrayList<>();
                group.add(programs.get(i));
                dayGroups.add(group);
            } else {
                int last = dayGroups.size() - 1;
                Calendar previousStart = dayGroups.get(last).get(0).getStart();
                if (start.get(Calendar.DAY_OF_MONTH) == previousStart.get(Calendar.DAY_OF_MONTH)
                        && start.get(Calendar.MONTH) == previousStart.get(Calendar.MONTH)) {
                    dayGroups.get(last).add(programs.get(i));
                } else {
                    List<CatchupProgram> group = new ArrayList<>();
                    group.add(programs.get(i));
                    dayGroups.add(group);
                }
            }
        }

        List<String> dayLabels = new ArrayList<>();
        for (int i = 0; i < programs.size(); i++) {
            dayLabels.add(FileUtils.formatDay(programs.get(i).getStart()));
        }

        // Marks where a new day starts in the program list
        List<Boolean> headerFlags = new ArrayList<>();
        for (int i = 0; i < dayLabels.size(); i++) {
            if (i == 0) {
                headerFlags.add(Boolean.TRUE);
            } else {
                try {
                    if (dayLabels.get(i).equals(dayLabels.get(i - 1))) {
                        headerFlags.add(Boolean.FALSE);
                    } else {
                        headerFlags.add(Boolean.TRUE);
                    }
                } catch (Exception ex) {
                    headerFlags.add(Boolean.FALSE);
                }
            }
        }

        // dayGroups is non-empty exactly when programs is non-empty, so an empty list leaves both
        // grids unchanged.
        if (!dayGroups.isEmpty()) {
            List<CatchupProgram> reversed = new ArrayList<>();
            for (int i = programs.size() - 1; i >= 0; i--) {
                reversed.add(programs.get(i));
            }

            List<List<CatchupProgram>> dateGroups = new ArrayList<>();
            for (int i = 0; i < reversed.size(); i++) {
                CatchupProgram program = reversed.get(i);
                String day = FileUtils.formatDay(program.getStart());
                boolean added = false;

                // A linear search per programme matches a day label case-insensitively. Example:
                // days A, A, B read backwards as B, A, A give groups [B] and [A, A], and the grid
                // shows B.
                for (List<CatchupProgram> group : dateGroups) {
                    if (FileUtils.formatDay(group.get(0).getStart()).equalsIgnoreCase(day)) {
                        group.add(program);
                        added = true;
                        break;
                    }
                }
                if (!added) {
                    List<CatchupProgram> group = new ArrayList<>();
                    group.add(program);
                    dateGroups.add(group);
                }
            }

            VerticalGridView datesGrid = findViewById(R.id.datesGridView);
            datesGrid.setAdapter(new DateListAdapter(dateGroups, this, this));
            ProgramListAdapter adapter = new ProgramListAdapter(dateGroups.get(0), this, this);
            programsGrid.setAdapter(adapter);
        }
    }

    /**
     * Opens a portal session and loads channels plus archive dates. Handshake gives token and
     * random, and the profile call is signed with the mac. Then come genres, all channels parsed
     * against hiddenCategoryIds, and the EPG dates.
     */
    public class StalkerChannelsTask extends AsyncTask<String, Integer, List<Channel>> {
        @Override
        protected List<Channel> doInBackground(String... strings) {
            try {
                Log.d(logTag, "Server: " + server);
                Log.d(logTag, "Cookies set");
                Log.d(logTag, "Host: " + host);
                Log.d(logTag, "Referer: " + referer);

                // The handshake reply's js object supplies the token, stored with a "Bearer "
                // prefix for every later call, and the random value for the signature.
                ResponseBody body = portalApi.handshake(referer, host, cookies).execute().body();
                JSONObject jObj = new JSONObject(body.string());
                bearerToken = "Bearer " + jObj.optJSONObject("js").optString("token", "");
                randomKey = jObj.optJSONObject("js").optString("random", "");

                Log.d(logTag, "Token received");

                // The profile call takes the current time in epoch seconds next to the signature
                // built from mac and randomKey; its reply body is read and discarded.
                String time = String.valueOf(System.currentTimeMillis() / 1000);

                portalApi.getProfile(referer, host, cookies, bearerToken, CryptoUtils.getSignature(mac, randomKey), time).execute().body().string();
                ResponseBody catchupCategoriesResponse = portalApi.getGenres(referer, host, cookies, bearerToken).execute().body();
                JSONObject catchupCategoriesObject = new JSONObject(catchupCategoriesResponse.string());
                JSONArray catchupCategories = catchupCategoriesObject.optJSONArray("js");

                for (int i = 0; i < catchupCategories.length(); i++) {
                    String name = catchupCategories.getJSONObject(i).optString("title", "");

                    // The "All" genre is left out, because channelGroups index 0 already holds
                    // every channel.
                    if (!name.equalsIgnoreCase("All")) {
                        groupNames.add(name);
                        groupIds.add(catchupCategories.getJSONObject(i).optString("id", ""));

                        if (hiddenCategories.contains(name)) {
                            hiddenCategoryIds.add(catchupCategories.getJSONObject(i).optString("id", ""));
                        }
                    }
                }
                ResponseBody channelsResponse = portalApi.getAllChannels(baseUrl, CryptoUtils.getHost(baseUrl), cookies, bearerToken).execute().body();
                JSONObject channelsJsonObject = new JSONObject(channelsResponse.string());
                List<Channel> channelList = ApiClient.parseStalkerChannels(channelsJsonObject, server, hiddenCategoryIds);

                ResponseBody datesResponse = portalApi.getEpgDates(baseUrl, CryptoUtils.getHost(baseUrl), cookies, bearerToken).execute().body();
                String datesBody = datesResponse.string();
                archiveDates = new ArrayList<>();
                JSONObject datesObj = new JSONObject(datesBody);
                Date nowDate = new Date();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

                // Only dates on or before now are kept. A date string is parsed as midnight, so
                // today's date counts and tomorrow's is dropped.
                for (int i = 0; i < datesObj.optJSONArray("js").length(); i++) {
                    String date = datesObj.optJSONArray("js").optJSONObject(i).optString("f_mysql", "");
                    Date dateFromString = simpleDateFormat.parse(date);
                    if (!dateFromString.after(nowDate)) {
                        archiveDates.add(date);
                    }
                }
                return channelList;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Any failure gives an empty list, which onPostExecute turns into an error dialog that
            // closes the activity.
            return new ArrayList<>();
        }

        @Override
        protected void onPostExecute(List<Channel> channelList) {
            // On success the full list becomes channelGroups index 0 before setupChannelGrids adds
            // the category lists.
            if (!channelList.isEmpty()) {
                channels = channelList;
                channelGroups.add(channels);
                setupChannelGrids();
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                findViewById(R.id.gridLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.searchLayout).setVisibility(View.VISIBLE);
            } else {
                showMessageDialog("Error", "No channels with catch-up were found!", true);
            }
        }
    }

    /**
     * Loads a portal channel's archive. It renews the token and signed profile, then requests one
     * programme page per archive date for the stalker id in strings[0] and joins the parsed pages
     * in date order.
     */
    public class StalkerArchiveTask extends AsyncTask<String, Integer, List<CatchupProgram>> {
        @Override
        protected List<CatchupProgram> doInBackground(String... strings) {
            try {
                List<CatchupProgram> programs = new ArrayList<>();
                // A new handshake runs for each channel load, so bearerToken and randomKey always
                // hold the latest session values when ArchiveLinkTask reads them.
                ResponseBody body = portalApi.handshake(referer, host, cookies).execute().body();
                JSONObject jObj = new JSONObject(body.string());
                bearerToken = "Bearer " + jObj.optJSONObject("js").optString("token", "");
                randomKey = jObj.optJSONObject("js").optString("random", "");
                Log.d(logTag, "Token received");

                String time = String.valueOf(System.currentTimeMillis() / 1000);
                portalApi.getProfile(referer, host, cookies, bearerToken, CryptoUtils.getSignature(mac, randomKey), time).execute();
                for (String archiveDate : archiveDates) {
                    // Each date's page is parsed separately; an error on any page ends the task
                    // with null, and the pages already fetched are dropped.
                    ResponseBody programsResponse = portalApi.getArchivePrograms(referer, host, cookies, bearerToken, archiveDate, strings[0], "0").execute().body();
                    String programsBody = programsResponse.string();
                    JSONObject programsObj = new JSONObject(programsBody);

                    List<CatchupProgram> currentPrograms = parseArchivePrograms(programsObj);
                    programs.addAll(currentPrograms);
                }

                for (CatchupProgram program : programs) {
                    if (selectedChannel != null) {
                        program.setChannelLogo(selectedChannel.getLogo());
                        program.setChannelName(selectedChannel.getName());
                    }
                    // Programmes whose title_startMillis key is in downloadedNames are flagged as
                    // downloaded for the adapter.
                    if (downloadedNames.contains(buildProgramKey(program))) {
                        program.setDownloaded(true);
                    }
                }
                return programs;

            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<CatchupProgram> catchupPrograms) {
            // The loading view is hidden on every outcome; null and empty results both end in the
            // no-programmes toast.
            findViewById(R.id.loadingLayout).setVisibility(View.GONE);
            findViewById(R.id.programsLayout).setVisibility(View.VISIBLE);

            if (catchupPrograms != null && !catchupPrograms.isEmpty()) {
                try {
                    showProgramsByDate(catchupPrograms);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                Toast.makeText(CatchupActivity.this, getString(R.string.c_no2), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Asks the portal for an archive programme's stream URL with the session's token, as the
     * player does, then downloads the programme from it. A failed request leaves the link empty.
     */
    private class ArchiveLinkTask extends AsyncTask<CatchupProgram, Integer, String> {
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after
         * doInBackground completes.
         */
        private CatchupProgram program;

        @Override
        protected String doInBackground(CatchupProgram... programs) {
            program = programs[0];
            try {
                ResponseBody body = portalApi.createArchiveLink(referer, host, cookies, bearerToken, "auto%20/media/" + program.getArchiveId() + ".mpg").execute().body();
                // The URL comes behind an "ffmpeg " prefix.
                return new JSONObject(body.string()).optJSONObject("js").optString("cmd").replace("ffmpeg ", "");
            } catch (Exception ex) {
                ex.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(String link) {
            // An empty link from a failed request still goes to recordProgram, which starts a
            // download with it.
            recordProgram(program, link);
        }
    }

    /**
     * Loads one channel's programmes from the server with the stream id in strings[0], then tags
     * each with the selected channel's logo and name and its downloaded state.
     */
    public class ArchiveProgramsTask extends AsyncTask<String, Integer, List<CatchupProgram>> {
        @Override
        protected List<CatchupProgram> doInBackground(String... strings) {
            try {
                final JSONObject programsObj = fetchXtreamProgramsJson(strings[0]);
                List<CatchupProgram> catchupPrograms = parseXtreamPrograms(programsObj, strings[0]);

                for (CatchupProgram program : catchupPrograms) {
                    if (selectedChannel != null) {
                        program.setChannelLogo(selectedChannel.getLogo());
                        program.setChannelName(selectedChannel.getName());
                    }
                    if (downloadedNames.contains(buildProgramKey(program))) {
                        program.setDownloaded(true);
                    }
                }
                return catchupPrograms;

            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<CatchupProgram> catchupPrograms) {
            findViewById(R.id.loadingLayout).setVisibility(View.GONE);
            findViewById(R.id.programsLayout).setVisibility(View.VISIBLE);

            if (catchupPrograms != null && !catchupPrograms.isEmpty()) {
                try {
                    showProgramsByDate(catchupPrograms);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                Toast.makeText(CatchupActivity.this, getString(R.string.c_no2), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Loads categories, catch-up channels and the server time zone for the credential-based server
     * on a background thread.
     */
    public class ChannelsLoadTask extends AsyncTask<String, Integer, List<Channel>> {
        @Override
        protected List<Channel> doInBackground(String... strings) {
            try {

                // ApiClient gets the server path and a body of credentials plus a string resource.
                // getCatchupChannels then returns the channels, leaving out hiddenCategoryIds.
                String body = getString(R.string.u) + username + getString(R.string.p) + password + getString(R.string.ac_live);
                final ApiClient api = new ApiClient(baseUrl + getString(R.string.p2), body, getApplicationContext());
                final JSONArray categoriesJsonArray = fetchCategoriesJson(username, password);

                if (!categoriesJsonArray.equals("")) {
                    // Every category is added to groupNames and groupIds; a hidden one also adds
                    // its id to hiddenCategoryIds before the channel request uses that list.
                    for (int i = 0; i < categoriesJsonArray.length(); i++) {
                        String name = categoriesJsonArray.getJSONObject(i).getString("category_name");
                        String id = categoriesJsonArray.getJSONObject(i).getString("category_id");
                        groupNames.add(name);
                        groupIds.add(id);

                        if (hiddenCategories.contains(name)) {
                            hiddenCategoryIds.add(id);
                        }
                    }
                }
                List<Channel> channelList = api.getCatchupChannels(hiddenCategoryIds);
                // A failed server info request keeps the previous time zone, and the channels stay.
                loadTimeZone();
                return channelList;

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return new ArrayList<>();
        }

        @Override
        protected void onPostExecute(List<Channel> channelList) {
            if (!channelList.isEmpty()) {
                channels = channelList;
                channelGroups.add(channels);
                setupChannelGrids();
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                findViewById(R.id.gridLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.searchLayout).setVisibility(View.VISIBLE);
            } else {
                showMessageDialog("Error", "No channels with catch-up were found!", true);
            }
        }

    }

    /**
     * Connects to nasHostname, lists its shares over SRVSVC, then lists the top-level folders of
     * each share. The result feeds the share picker; an empty list shows errorMessage instead.
     */
    private class SmbShareListTask extends AsyncTask<File, Integer, List<NasShare>> {
        /**
         * Written on the background thread and read in onPostExecute; each failure overwrites it,
         * so the last error is the one shown.
         */
        String errorMessage = "";

        @Override
        protected List<NasShare> doInBackground(File... file) {
            SMBClient smbClient = new SMBClient();
            List<NasShare> shares = new ArrayList<>();
            Session session;
            List<String> shareNames = new ArrayList<>();

            try {
                Connection connection;
                try {
                    connection = smbClient.connect(nasHostname);
                } catch (IOException e) {
                    errorMessage = "Unknown HostName: " + e.getMessage();
                    e.printStackTrace();
                    return shares;
                }
                AuthenticationContext authentication = new AuthenticationContext(nasUsername, nasPassword.toCharArray(), nasDomain);
                // An empty username logs in as guest; otherwise the stored domain, username and
                // password are used.
                session = connection.authenticate(nasUsername.isEmpty() ? AuthenticationContext.guest() : authentication);
                RPCTransport transport = SMBTransportFactories.SRVSVC.getTransport(session);
                List<NetShareInfo0> sInfos = new ServerService(transport).getShares0();
                for (NetShareInfo0 shareInfo : sInfos) {
                    Log.d("Sam", "doInBackground: " + shareInfo.toString());
                    // The share name is read by removing the class-name prefix from the share
                    // info's text form and parsing the rest as JSON; entries that fail to parse
                    // are skipped.
                    String json = shareInfo.toString();
                    try {
                        json = json.replace("NetShareInfo0", "");
                        JSONObject object = new JSONObject(json);
                        String name = object.optString("netName", "");
                        shareNames.add(name);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // No share names means there is nothing to scan, so the empty result shows "No
                // shares were found".
                if (shareNames.isEmpty()) {
                    errorMessage = "No shares were found";
                    return shares;
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
                return shares;
            }

            try {
                for (String shareName : shareNames) {
                    try (DiskShare share = (DiskShare) session.connectShare(shareName)) {
                        // An "implayer_catchup" folder is created at the root of each share when
                        // missing; a refused mkdir is logged and the listing goes on.
                        if (!share.folderExists("implayer_catchup")) {
                            try { // This can throw an exception
                                share.mkdir("implayer_catchup");
                            } catch (SMBApiException apiException) {
                                apiException.printStackTrace();
                            }
                        }
                        // Only directories other than "." and ".." are kept, each paired with the
                        // name of its share.
                        for (FileIdBothDirectoryInformation folder : share.list("")) {
                            String folderName = folder.getFileName();
                            if (".".equals(folderName) || "..".equals(folderName)) {
                                continue;
                            }
                            boolean isDir = EnumWithValue.EnumUtils.isSet(folder.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY);
                            if (isDir) {
                                shares.add(new NasShare(folderName, shareName));
                            }
                        }
                    } catch (Exception e) {
                        // A share that cannot be opened or listed is skipped with its error saved,
                        // so shares scanned before and after still count.
                        errorMessage = e.getMessage();
                        e.printStackTrace();
                    }
                }
                try {
                    session.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
            }
            return shares;
        }

        @Override
        protected void onPostExecute(List<NasShare> shares) {
            if (shares.isEmpty()) {
                Toast.makeText(CatchupActivity.this, "ERROR: " + errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                showNasShareDialog(shares);
            }
        }
    }

    /**
     * Tests write access by opening "test.txt" in nasFolder on nasShareName with overwrite-if and
     * writing one line. Success or the SMB error shows as a toast.
     */
    private class SmbWriteTestTask extends AsyncTask<File, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(File... file) {
            SMBClient smbClient = new SMBClient();
            try (Connection connection = smbClient.connect(nasHostname)) {
                AuthenticationContext authenticationContext = new AuthenticationContext(nasUsername, nasPassword.toCharArray(), nasDomain);
                Session session = connection.authenticate(authenticationContext);
                try (DiskShare share = (DiskShare) session.connectShare(nasShareName)) {
                    Set<FileAttributes> fileAttributes = new HashSet<>();
                    fileAttributes.add(FileAttributes.FILE_ATTRIBUTE_NORMAL);
                    Set<AccessMask> accessMask = new HashSet<>(Arrays.asList(AccessMask.GENERIC_ALL));
                    Set<SMB2CreateOptions> createOptions = new HashSet<>();
                    createOptions.add(SMB2CreateOptions.FILE_RANDOM_ACCESS);
                    // FILE_OVERWRITE_IF replaces an existing test file, so repeated tests succeed
                    // on the same folder.
                    OutputStream out = share.openFile(nasFolder + "\\test.txt", accessMask, fileAttributes, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OVERWRITE_IF, createOptions).getOutputStream();
                    String data = "Just making sure everything works :)";
                    out.write(data.getBytes());
                    out.flush();
                    out.close();
                    return true;
                } catch (Exception e) {
                    // The error text is kept in smbError so onPostExecute can add it to the NAS
                    // error toast.
                    smbError = e.getMessage();
                    return false;
                }
            } catch (IOException e) {
                smbError = e.getMessage();
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                Toast.makeText(CatchupActivity.this, "Everything is good, you can select the folder", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(CatchupActivity.this, getString(R.string.nas_error) + smbError, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Swaps the main view for the download list with fade and slide animations. With no downloads
     * it shows an error dialog instead.
     */
    private void showDownloadManager() {
        if (!downloadEntries.isEmpty()) {
            final LinearLayout catchupDownloadManager = findViewById(R.id.catchupDownloadManager);
            final LinearLayout gridsLayout = findViewById(R.id.gridsLayout);
            final LinearLayout mainLayout = findViewById(R.id.mainLayout);
            final Button backButton = findViewById(R.id.downloaderBackButton);
            final ImageButton refreshButton = findViewById(R.id.refreshDownloads);

            catchupDownloadManager.startAnimation(new FadeAnimation(catchupDownloadManager, 300, 0));
            gridsLayout.startAnimation(new SlideAnimation(gridsLayout, 300, 1));

            mainLayout.setVisibility(View.GONE);

            boolean clockStyle = defaultPrefs.getBoolean(getString(R.string.clock_style), true);
            // The adapter shares downloadEntries and downloadQueue with this activity, so its view
            // reflects the same list that onDownloadRemoved changes.
            final DownloadListAdapter adapter = new DownloadListAdapter(downloadEntries, downloadQueue,
                    CatchupActivity.this, clockStyle, CatchupActivity.this);

            downloadsGrid.setAdapter(adapter);
            downloadsGrid.requestFocus();
            downloadsGrid.setSelectedPosition(0);

            // Refresh re-sets the same adapter to redraw the rows and resets focus to the first
            // row.
            refreshButton.setOnClickListener(view -> {
                downloadsGrid.setAdapter(adapter);
                downloadsGrid.requestFocus();
                downloadsGrid.setSelectedPosition(0);
                Toast.makeText(this, "Download list refreshed", Toast.LENGTH_SHORT).show();
            });

            // Back from the list reverses the animations, which is also what onBackPressed does
            // while the manager is visible.
            backButton.setOnClickListener(view -> {
                mainLayout.setVisibility(View.VISIBLE);
                catchupDownloadManager.startAnimation(new FadeAnimation(catchupDownloadManager, 300, 1));
                gridsLayout.startAnimation(new SlideAnimation(gridsLayout, 300, 0));
            });
        } else {
            showMessageDialog("ERROR", "No downloads were found!", false);
        }
    }

    /**
     * Fills the inline NAS form from the current fields. Saving copies the form into them and
     * starts SmbShareListTask, whose result opens the share picker.
     */
    private void showNasSetupDialog() {
        LinearLayout nasDirLayout = findViewById(R.id.nasDirLayout);
        nasDirLayout.setVisibility(View.VISIBLE);

        final EditText nasHostNameEdit = findViewById(R.id.newHostNameEdit);
        final EditText nasDomainEdit = findViewById(R.id.newNasDomainEdit);
        final EditText nasUsernameEdit = findViewById(R.id.newNasUsernameEdit);
        final EditText nasPasswordEdit = findViewById(R.id.newNasPasswordEdit);

        Button nasSaveButton = findViewById(R.id.nasSaveButton);

        nasHostNameEdit.requestFocus();

        nasHostNameEdit.setText(nasHostname);
        nasDomainEdit.setText(nasDomain);
        nasUsernameEdit.setText(nasUsername);
        nasPasswordEdit.setText(nasPassword);

        nasSaveButton.setOnClickListener(view -> {
            nasDomain = nasDomainEdit.getText().toString();
            nasHostname = nasHostNameEdit.getText().toString();
            nasUsername = nasUsernameEdit.getText().toString();
            nasPassword = nasPasswordEdit.getText().toString();

            // The scan starts when any one of domain, share name or hostname is non-empty.
            if (!nasDomain.isEmpty() || !nasShareName.isEmpty() || !nasHostname.isEmpty()) {
                Toast.makeText(CatchupActivity.this, "Connecting to the server, please wait...", Toast.LENGTH_SHORT).show();
                new CatchupActivity.SmbShareListTask().execute();
            } else {
                Toast.makeText(CatchupActivity.this, "Make sure to fill all the required fields!", Toast.LENGTH_SHORT).show();
            }
        });

        nasHostNameEdit.setText(nasHostname);
        nasDomainEdit.setText(nasDomain);
        nasUsernameEdit.setText(nasUsername);
        nasPasswordEdit.setText(nasPassword);
    }

    /**
     * Opens the settings panel and wires each row. Focus updates the help text, and clicks open
     * the player picker, clear the player, pick a directory, open the NAS form, show the guide or
     * toggle the preview channel.
     */
    private void showSettings() {
        LinearLayout settingsLayout = findViewById(R.id.settingsLayout);
        settingsLayout.setVisibility(View.VISIBLE);

        LinearLayout externalPlayerLayout = findViewById(R.id.externalPlayerLayout);
        LinearLayout clearPlayerLayout = findViewById(R.id.clearPlayerLayout);
        LinearLayout downloadDirLayout = findViewById(R.id.downloadDirLayout);
        LinearLayout guideLayout = findViewById(R.id.guideLayout);
        LinearLayout nasLayout = findViewById(R.id.nasLayout);
        Switch channelSwitch = findViewById(R.id.buildChannelSwitch);

        channelSwitch.setChecked(catchupChannelEnabled);
        TextView settingsDesc = findViewById(R.id.settingsText);
        TextView directoryTextView = findViewById(R.id.directoryTextView);

        externalPlayerLayout.requestFocus();

        // A NAS target replaces the local directory in the label, shown as domain/share/folder.
        if (downloadDir.isEmpty()) {
            directoryTextView.setText("None");
        } else {
            directoryTextView.setText(downloadDir);
        }

        if (nasEnabled) {
            directoryTextView.setText(nasDomain + "/" + nasShareName + "/" + nasFolder);
        }

        externalPlayerLayout.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                settingsDesc.setText("Choose the external player you would like to play catch-up with.");
            }
        });

        externalPlayerLayout.setOnClickListener(view -> showPlayerPicker());

        clearPlayerLayout.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                settingsDesc.setText("Clear the external player choice and use the app default player");
            }
        });

        // An empty "default_player_catchup" makes playback use PlayerActivity again.
        clearPlayerLayout.setOnClickListener(view -> {
            prefs.edit().putString("default_player_catchup", "").apply();
            Toast.makeText(this, "Successfully cleared external player choice", Toast.LENGTH_SHORT).show();
        });

        downloadDirLayout.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                settingsDesc.setText("Choose the download directory for your catch-up");
            }
        });

        downloadDirLayout.setOnClickListener(view -> showDownloadDirDialog());

        nasLayout.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                settingsDesc.setText("Choose the download directory for your catch-up");
            }
        });

        nasLayout.setOnClickListener(view -> showNasSetupDialog());

        guideLayout.setOnClickListener(view -> {
            Intent i = new Intent(CatchupActivity.this, CatchupGuideActivity.class);
            startActivity(i);
        });

        channelSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (downloadEntries.isEmpty()) {
                    Toast.makeText(this, "No downloads were found", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        Toast.makeText(this, "Creating channel...", Toast.LENGTH_SHORT).show();
                        // Channel creation runs off the main thread. The catch here only covers
                        // starting the thread, because createCatchupChannel handles its own
                        // failures.
                        new Thread(this::createCatchupChannel).start();
                    } catch (Exception ex) {
                        showMessageDialog("ERROR", "This feature is available only on certified Android TV devices, such as: Mi Box, NVIDIA Shield etc.", false);
                    }
                }
            } else {
                // Turning the switch off deletes the channel and clears the enabled flag in memory
                // and prefs.
                deleteCatchupChannel();
                catchupChannelEnabled = false;
                prefs.edit().putBoolean("catchup_channel_enabled", false).apply();
                Toast.makeText(this, "Channel deleted!", Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * On API 23 and later, it asks for WRITE_EXTERNAL_STORAGE when that is not granted and returns
     * false; the grant arrives later. Below API 23 it always returns true.
     */
    public boolean checkStoragePermission() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.e("Permission error", "You have permission");
            } else {
                granted = false;
                Log.e("Permission error", "You have asked for permission");
                androidx.core.app.a.r(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else {
            granted = true;  //you dont need to worry about these stuff below api level 23
            Log.e("Permission error", "You already have the permission");
        }
        return granted;
    }

    /**
     * Called by DirectoryAdapter when a folder is chosen for testing; it sets the target, which is
     * not saved yet, and runs the write test.
     */
    @Override
    public void onNasDirectoryPicked(NasShare share) {
        Toast.makeText(this, "Connecting and writing a test file...", Toast.LENGTH_SHORT).show();
        nasFolder = share.getFolder();
        nasShareName = share.getShareName();
        new SmbWriteTestTask().execute();
    }

    /**
     * Called when a folder is confirmed. It closes the share dialog, saves every NAS setting under
     * the "catchup_" keys, turns NAS mode on and closes the inline form.
     */
    @Override
    public void onNasDirectorySaved(NasShare share) {
        nasFolder = share.getFolder();
        nasShareName = share.getShareName();

        TextView directoryTextView = findViewById(R.id.directoryTextView);
        if (currentDialog != null) {
            currentDialog.cancel();
        }
        // Saved under "catchup_" keys, which bindViews reads before the general "nas_" fallbacks
        // on the next start.
        prefs.edit().putBoolean("catchup_enable_nas", true).putBoolean("catchup_new_nas_module", true)
                .putString("catchup_nas_domain", nasDomain)
                .putString("catchup_nas_share_name", nasShareName)
                .putString("catchup_nas_folder", nasFolder)
                .putString("catchup_nas_hostname", nasHostname)
                .putString("catchup_nas_username", nasUsername)
                .putString("catchup_nas_password", nasPassword).apply();


        nasEnabled = true;
        directoryTextView.setText("(NAS) " + nasDomain + "/" + nasShareName);
        Toast.makeText(this, getString(R.string.ser_dara) + ", you can start downloading!", Toast.LENGTH_SHORT).show();

        LinearLayout nasDirLayout = findViewById(R.id.nasDirLayout);
        nasDirLayout.setVisibility(View.GONE);

        LinearLayout nasLayout = findViewById(R.id.nasLayout);
        nasLayout.requestFocus();
    }

    @Override
    public void onCatchupProgramClicked(CatchupProgram catchupProgram) {
        final String player = prefs.getString("default_player_catchup", "");
        String rLink = catchupProgram.getLink();

        Log.d(logTag, "tryCatchup: " + rLink);

        // The archive id and session extras let PlayerActivity request the stream link itself, as
        // ArchiveLinkTask does.
        if (catchupProgram.isStalkerArchive()) {
            Intent intent = new Intent(this, PlayerActivity.class);
            intent.putExtra("link", rLink);
            intent.putExtra("catchup", true);
            intent.putExtra("name", catchupProgram.getChannelName());
            intent.putExtra("secondName", catchupProgram.getTitle());
            intent.putExtra("stalker", stalkerMode);
            intent.putExtra("host", host);
            intent.putExtra("server", server);
            intent.putExtra("referer", referer);
            intent.putExtra("cookies", cookies);
            intent.putExtra("mac", mac);

            intent.putExtra("archive_id", catchupProgram.getArchiveId());
            intent.putExtra("stalker_archive", true);

            startActivity(intent);
        } else if (player.isEmpty()) {
            try {
                Intent intent = new Intent(this, PlayerActivity.class);
                intent.putExtra("link", rLink);
                intent.putExtra("catchup", true);
                intent.putExtra("name", catchupProgram.getChannelName());
                intent.putExtra("secondName", catchupProgram.getTitle());
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(this, "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(catchupProgram.getLink()));
                intent.setDataAndType(Uri.parse(rLink), "video/*");
                intent.setPackage(player);
                startActivity(intent);
            } catch (Exception ex) {
                // When the saved player cannot be started, the choice is cleared so the next try
                // uses PlayerActivity.
                Toast.makeText(this, "Try again: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                prefs.edit().putString("default_player_catchup", "").apply();
            }
        }
    }

    /**
     * Called by ChannelListAdapter on focus changes. A newly focused channel whose name differs
     * from the one shown clears the programme grid and starts the matching programme task.
     */
    @Override
    public void onChannelFocused(boolean isFocused, Channel channel) {
        loading = isFocused;

        if (isFocused) {
            // Comparing with the displayed name stops focus moving back to the same channel from
            // refetching its programmes.
            if (!channel.getName().equals(channelNameView.getText().toString())) {
                findViewById(R.id.loadingLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.programsLayout).setVisibility(View.GONE);
                // Pending handler posts are dropped and an empty adapter is set, so the old
                // channel's programmes do not show while the new ones load.
                handler.removeCallbacksAndMessages(null);
                ProgramListAdapter adapter = new ProgramListAdapter(new ArrayList<>(), this, this);
                programsGrid.setAdapter(adapter);
                selectedChannel = channel;
                if (stalkerMode) {
                    new StalkerArchiveTask().execute(String.valueOf(channel.getStalkerId()));
                } else {
                    new ArchiveProgramsTask().execute(String.valueOf(channel.getStreamId()));
                }
            }
        }
        channelNameView.setText(channel.getName());
        com.bumptech.glide.c_2.t(this).j(channel.getLogo()).t(channelLogo);
    }

    /**
     * Lets an adapter, such as the date grid, replace the programmes shown.
     */
    @Override
    public void onProgramsUpdated(List<CatchupProgram> programs) {
        ProgramListAdapter adapter = new ProgramListAdapter(programs, this, this);
        programsGrid.setAdapter(adapter);
    }

    @Override
    public void onLoadingChanged(boolean b) {
        loading = b;
    }

    /**
     * Called when the user asks to record a programme; only portal archive programmes need an
     * extra network step first.
     */
    @Override
    public void onRecordRequested(CatchupProgram program) {
        // A portal archive programme's link is its real_id: the portal gives its stream URL.
        if (program.isStalkerArchive()) {
            new ArchiveLinkTask().execute(program);
        } else {
            recordProgram(program, program.getLink());
        }
    }

    /**
     * Starts a download once a target exists. NAS mode goes through the broadcast; otherwise the
     * file is "<dir>/<title>_<startMillis>.mp4", for example "News_1000.mp4".
     */
    private void recordProgram(CatchupProgram program, String link) {

        // With neither a local directory nor NAS mode, nothing is downloaded and the user is sent
        // to settings.
        if (downloadDir.isEmpty() && !nasEnabled) {
            showMessageDialog("ERROR", "Please set a download directory first at settings", false);
        } else {
            // The permission result is not checked here; the download starts either way.
            boolean hasPermissions = checkStoragePermission();

            if (nasEnabled) {
                downloadViaBroadcast(program.getTitle(), link, program);
            } else {
                File rFile = new File(downloadDir + "/" + toFileName(program.getTitle()) + "_" + program.getStart().getTimeInMillis() + ".mp4");
                downloadProgramFile(rFile, program.getTitle(), link, program);
            }
        }
    }

    /**
     * Plays a finished download. NAS items go through FileUtils.playNasRecording with the item's
     * own share details; local files go to PlayerActivity or the saved external player.
     */
    @Override
    public void onDownloadItemClicked(DownloadItem item) {
        try {
            final String player = prefs.getString("default_player_catchup", "");

            if (item.isNas()) {
                Log.d(logTag, "playDownloadedCatchup: ");
                // NAS items store the name without extension, so ".mp4" is appended to match the
                // extension sent with the broadcast.
                FileUtils.playNasRecording(this, item.getChannelName(), item.getTitle(), item.getNasDomain(), item.getNasFolder(), item.getNasShareName(), item.getNasUsername(), item.getNasPassword(), item.getNasHostname(), item.getFileName() + ".mp4");
            } else {
                if (player.isEmpty()) {
                    try {
                        Intent intent = new Intent(this, PlayerActivity.class);
                        intent.putExtra("filePath", item.getPath());
                        intent.putExtra("file", true);
                        intent.putExtra("name", item.getChannelName());
                        Log.d(logTag, "playDownloadedCatchup: " + item.getPath());
                        startActivity(intent);
                    } catch (Exception ex) {
                        Toast.makeText(this, "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    try {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.fromFile(new File(item.getPath())));
                        intent.setDataAndType(Uri.fromFile(new File(item.getPath())), "video/*");
                        intent.setPackage(player);
                        startActivity(intent);
                    } catch (Exception ex) {
                        Toast.makeText(this, "Try again: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                        prefs.edit().putString("default_player_catchup", "").apply();
                    }
                }
            }
        } catch (Exception ex) {
            Toast.makeText(this, "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the channel list at the chosen index; index 0 is labelled "All Channels", and any
     * other index takes its first channel's group name.
     */
    @Override
    public void onGroupChanged(int index) {
        channelAdapter = new ChannelListAdapter(channelGroups.get(index), this, this);
        channelsGrid.setAdapter(channelAdapter);
        if (index == 0) {
            categoryName.setText("All Channels");
        } else {
            categoryName.setText(channelGroups.get(index).get(0).getGroupName());
        }
    }

    /**
     * Saves the chosen package as the catch-up player and closes the picker held in currentDialog.
     */
    @Override
    public void onPlayerChosen(PackageInfo info) {
        try {
            prefs.edit().putString("default_player_catchup", info.packageName).apply();
            currentDialog.cancel();
            Toast.makeText(this, "Player is set successfully", Toast.LENGTH_SHORT).show();

        } catch (Exception ex) {
            Toast.makeText(this, "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Drops a download and republishes the preview channel when enabled. NAS items start a
     * FileDownloadTask with their share details and are removed from the list at once; local items
     * are removed after the file is deleted, or when it is already gone.
     */
    @Override
    public void onDownloadRemoved(DownloadItem item) {
        File file = new File(item.getPath());

        if (item.isNas()) {
            new FileDownloadTask(this, item.getNasDomain(), item.getNasFolder(),
                    item.getNasShareName(), item.getNasUsername(), item.getNasPassword(), item.getNasHostname(), item.getFileName()).execute();
            downloadEntries.remove(item);
            downloadedNames.remove(item.getTitle() + "_" + item.getStartInMillis());
            saveDownloadedList();
        } else {
            if (file.exists()) {
                // When delete() fails, the entry stays and no message is shown.
                if (file.delete()) {
                    downloadEntries.remove(item);
                    downloadedNames.remove(item.getTitle() + "_" + item.getStartInMillis());
                    saveDownloadedList();
                    Toast.makeText(this, "File deleted successfully!", Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(this, "File does not exits!", Toast.LENGTH_SHORT).show();
                downloadEntries.remove(item);
                downloadedNames.remove(item.getTitle() + "_" + item.getStartInMillis());
                saveDownloadedList();
            }
        }
        if (catchupChannelEnabled) {
            syncChannelPrograms();
        }
    }

    /**
     * Handles the directory picker result (saves the directory and turns NAS off) and voice search
     * (code 1115, fills the search box).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == pickDirRequest) && (resultCode == Activity.RESULT_OK)) {
            List<Uri> files = com.nononsenseapps.filepicker.n.c(data);
            for (Uri uri : files) {
                // Each picked Uri is turned into a File; with more than one, the last one becomes
                // the download directory.
                File pathFile = com.nononsenseapps.filepicker.n.b(uri);
                String[] splits = pathFile.getAbsolutePath().split("/");
                String name = splits[splits.length - 1];
                String dir = pathFile.getAbsolutePath();

                prefs.edit().putString("catchup_download_dir", dir).apply();

                TextView directoryTextView = findViewById(R.id.directoryTextView);
                prefs.edit().putBoolean("catchup_enable_nas", false).apply();

                nasEnabled = false;
                downloadDir = dir;
                directoryTextView.setText(dir);
            }
        } else if ((requestCode == 1115) && (resultCode == Activity.RESULT_OK)) {
            // The first, most likely transcript becomes the search text, which fires the
            // TextWatcher filter.
            ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            searchView.setText(thingsYouSaid.get(0));
        }
    }

    /**
     * Back closes layers one at a time: the NAS form inside settings, then settings, then the
     * download manager; on the main screen it ends the activity with the "catchup" result.
     */
    @Override
    public void onBackPressed() {
        LinearLayout settingsLayout = findViewById(R.id.settingsLayout);
        ImageButton settingsButton = findViewById(R.id.settingsButton);
        LinearLayout downloadManager = findViewById(R.id.catchupDownloadManager);
        LinearLayout nasDirLayout = findViewById(R.id.nasDirLayout);

        if (settingsLayout.getVisibility() == View.VISIBLE) {
            if (nasDirLayout.getVisibility() == View.VISIBLE) {
                LinearLayout nasLayout = findViewById(R.id.nasLayout);
                nasDirLayout.setVisibility(View.GONE);
                nasLayout.requestFocus();
            } else {
                settingsLayout.setVisibility(View.GONE);
                settingsButton.requestFocus();
            }
        } else if (downloadManager.getVisibility() == View.VISIBLE) {
            LinearLayout gridsLayout = findViewById(R.id.gridsLayout);
            LinearLayout mainLayout = findViewById(R.id.mainLayout);
            mainLayout.setVisibility(View.VISIBLE);

            downloadManager.startAnimation(new FadeAnimation(downloadManager, 300, 1));
            gridsLayout.startAnimation(new SlideAnimation(gridsLayout, 300, 0));
        } else {
            Intent intent = new Intent();
            intent.putExtra("result", "catchup");
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Reads the account extras, binds views and prefs, starts the channel load for the account
     * type, then builds downloadQueue and wires the buttons, search and voice search.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catchup);

        baseUrl = getIntent().getStringExtra("url");
        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");
        nickname = getIntent().getStringExtra("nickname");
        catchupType = getIntent().getStringExtra("catchup_type");
        stalkerMode = getIntent().getBooleanExtra("stalker", false);

        Log.d(logTag, "onCreate: " + catchupType);

        nickName = null;

        // Must run before either load task starts, because both tasks read hiddenCategories.
        bindViews();

        if (stalkerMode) {
            stalkerUrl = getIntent().getStringExtra("url");
            mac = getIntent().getStringExtra("mac");
            // The portal server base is the url with "c/" removed and "server/" appended; the
            // Retrofit client for ClickListener uses it.
            server = stalkerUrl.replace("c/", "") + "server/";
            // Cookies carry the mac, English language and the device time zone id.
            cookies = "mac=" + mac + "; stb_lang=en; timezone=" + TimeZone.getDefault().getID();
            host = CryptoUtils.getHost(stalkerUrl);
            referer = stalkerUrl;

            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(server);
            retrofit = builder.build();
            portalApi = retrofit.create(ClickListener.class);
            new StalkerChannelsTask().execute();
        } else {
            new ChannelsLoadTask().execute();
        }


        // downloadQueue is built from this configuration; downloadProgramFile and
        // DownloadListAdapter use it, and onDestroy closes it.
        d.f.a.e_2.a configBuilder = new d.f.a.e_2.a(this);
        configBuilder.c(3);
        configBuilder.b(false);

        d.f.a.e_2 config = configBuilder.a();
        downloadQueue = d_2.a_4.a(config);

        // VOD and series buttons pass the credentials and player_api.php path to the themed
        // activity and finish this one.
        vodButton.setOnClickListener(view -> {
            Intent intent = FileUtils.getVodIntent(true,
                    prefs.getString("default_vod_theme_new", "Apple"), CatchupActivity.this);

            intent.putExtra("vod_link", baseUrl + "player_api.php");
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            intent.putExtra("nickname", nickname);
            startActivity(intent);
            finish();
        });

        // Live TV returns the "catchup" result to the caller instead of starting an activity.
        liveTvButton.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putExtra("result", "catchup");
            setResult(Activity.RESULT_OK, intent);
            finish();
        });

        tvSeriesButton.setOnClickListener(view -> {
            Intent intent = FileUtils.getVodIntent(false,
                    prefs.getString("default_series_theme", "Apple"), CatchupActivity.this);

            intent.putExtra("vod_link", baseUrl + "player_api.php");
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            intent.putExtra("nickname", nickname);
            startActivity(intent);
            finish();
        });

        settingsButton.setOnClickListener(view -> showSettings());

        closeButton.setOnClickListener(view -> finishAffinity());

        downloadManagerButton.setOnClickListener(view -> showDownloadManager());

        searchView.setVisibility(View.VISIBLE);

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters the full channel list (group index 0) by case-insensitive substring and
                // loads it into the current adapter; an empty query matches every channel.
                try {
                    List<Channel> filtered = new ArrayList<>();
                    List<Channel> allChannels = channelGroups.get(0);

                    if (allChannels != null) {
                        for (Channel channel : allChannels) {
                            if (channel.getName().toLowerCase().contains(s.toString().toLowerCase())) {
                                filtered.add(channel);
                            }
                        }
                    }
                    ChannelListAdapter adapter = (ChannelListAdapter) channelsGrid.getAdapter();
                    adapter.updateChannels(filtered);
                    categoryName.setText("Search");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        voiceSearchButton.setOnClickListener(view -> startVoiceSearch(1115));

        com.orm.b_2.e(this);
    }

    /**
     * Closes the database helper opened at the end of onCreate and the download queue; each
     * failure is logged so the other still runs.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            com.orm.b_2.f();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            downloadQueue.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Left on the D-pad while a channel has focus slides the groups panel in and moves focus to
     * it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LinearLayout groupsLayout = findViewById(R.id.groupsLayout);

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && loading) {
            groupsLayout.startAnimation(new SlideAnimation(groupsLayout, 300, 0));
            groupsGrid.requestFocus();
            transformText.setText("Channels");
            com.bumptech.glide.c_2.t(this).i(R.drawable.right_arrow).t(transformImage);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Right hides a visible groups panel and returns focus to channels. Menu and Settings keys
     * move focus to the live TV and settings buttons.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LinearLayout groupsLayout = findViewById(R.id.groupsLayout);

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (groupsLayout.getVisibility() == View.VISIBLE) {
                    transformText.setText("Groups");
                    groupsLayout.startAnimation(new SlideAnimation(groupsLayout, 300, 1));
                    channelsGrid.requestFocus();
                    com.bumptech.glide.c_2.t(this).i(R.drawable.left_arrow).t(transformImage);
                }
                break;

            case KeyEvent.KEYCODE_MENU:
                ImageButton liveTvButton = findViewById(R.id.liveTvButton);
                liveTvButton.requestFocus();
                break;

            case KeyEvent.KEYCODE_SETTINGS:
                ImageButton settingsButton = findViewById(R.id.settingsButton);
                settingsButton.requestFocus();
                break;

            default:
                break;
        }
        return super.onKeyUp(keyCode, event);

    }
}
