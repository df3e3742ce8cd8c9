/*
 * Plays one video source full screen in an ExoPlayer PlayerView, picking the source from the
 * launching intent's extras: a direct or .m3u8 link, a local file, a NAS file URL from NasHelper,
 * a link sent with embyToken headers, or a Stalker portal link that startStalkerLogin resolves
 * through three chained requests before playStalkerStream builds the player. Both play methods
 * replace the static player, trackSelector, mediaSource and a data source factory, and the
 * subtitle loader, track dialogs, resize button, resume prompt and progress timer all act on
 * whichever set is current. When an episode list is passed, a 15-second timer hands off to
 * nextEpisodeHandler on the UI thread to offer the next episode. Watch progress is written through
 * the realm field on stop and before an episode change, and is passed back as the activity result
 * on back. Remote keys drive menus, seeking and the info panel through dispatchKeyEvent and
 * onKeyUp.
 */
package com.belrivio.implayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.leanback.widget.VerticalGridView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.infahash.InfaApplication;
import com.lumberjacke.iMPlayer.R;
import com.belrivio.implayer.adapters.AppListAdapter;
import com.belrivio.implayer.adapters.SubtitleListAdapter;
import com.belrivio.implayer.api.ApiClient;
import com.belrivio.implayer.data.Episode;
import com.belrivio.implayer.data.SeriesInfo;
import com.belrivio.implayer.data.SubtitleItem;
import com.belrivio.implayer.data.VodInfo;
import com.belrivio.implayer.listener.ClickListener;
import com.belrivio.implayer.listener.OpenSubtitlesApi;
import com.belrivio.implayer.listener.SubtitleSelectListener;
import com.belrivio.implayer.models.WatchedEpisode;
import com.belrivio.implayer.models.WatchedMovie;
import com.belrivio.implayer.util.CryptoUtils;
import com.belrivio.implayer.util.FileUtils;

import io.realm.a0;
import io.realm.w;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static com.google.android.exoplayer2.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL;
import static com.google.android.exoplayer2.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT;
import static com.google.android.exoplayer2.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM;

/**
 * Implements onSubtitleSelected and onExternalPlayerSelected from SubtitleSelectListener and
 * serves as the language spinner's OnItemSelectedListener; both list adapters are constructed with
 * this activity as an argument.
 */
public class PlayerActivity extends Activity implements SubtitleSelectListener, AdapterView.OnItemSelectedListener {

    /**
     * Read from the "vod_software_decoder" preference and flipped by the software button; when
     * true each play method calls i(EXTENSION_RENDERER_MODE_ON) on the renderers factory, so a
     * change only takes hold on a newly built player.
     */
    private boolean softwareDecoder;
    /**
     * From "always_show_cc"; when true each play method schedules applySubtitleStyle(false) on the
     * UI thread 5000 ms after the player is built, so it runs after playback has had five seconds
     * to start.
     */
    private boolean alwaysShowCaptions;
    /**
     * From "cc_black_background"; read only by applySubtitleStyle, which picks a black caption
     * background when true and a transparent one otherwise.
     */
    private boolean captionBlackBackground;
    /**
     * Three-letter code sent with every subtitle search; starts from the "subtitle_language"
     * preference ("eng" if unset) and is replaced whenever onItemSelected accepts a spinner
     * choice.
     */
    private String subtitleLanguage;
    /**
     * Holds the external player picker so onExternalPlayerSelected can cancel it before launching
     * the chosen app; null until showExternalPlayerDialog first runs.
     */
    private Dialog playerDialog;
    /**
     * Static so the static setPlayerVolume can reach it; each play method overwrites it and
     * releasePlayer leaves the reference in place, so it always points at the last player built.
     */
    private static SimpleExoPlayer player;
    private PlayerView playerView;
    /**
     * Assigned in onCreate once playback has been started; showExternalPlayerDialog uses it as the
     * Toast context when building the picker fails.
     */
    static public Activity currentActivity;
    private ImageView pauseIcon;
    private ProgressBar loadingBar;
    private DefaultDataSourceFactory dataSourceFactory;
    private DefaultHttpDataSourceFactory httpDataSourceFactory;
    /**
     * For NAS playback onCreate replaces the extra with nasHelper's file URL; for local files
     * playStream wraps it with Uri.fromFile.
     */
    private String filePath;
    /**
     * Optional separate audio track; the field default is overwritten by the "audio_link" extra,
     * which can be null, hence the null check in playStream.
     */
    private String audioLink = "";
    /**
     * All set once from intent extras in onCreate. isCatchup or isLocalFile turns off
     * picture-in-picture and is the only case in which onBackPressed and onKeyUp do anything.
     */
    private boolean isCatchup, isLocalFile, isNas, isMovie, isTvShow, isStalker, isStalkerArchive, isPlex;
    /**
     * Stalker request values are copied from extras when isStalker is set. streamLink holds the
     * link of the current player, since both play methods assign it, and the decoder toggle and
     * onRestart rebuild playback from it.
     */
    private String host, cookies = "", referer = "", server = "", command, archiveId, macAddress = "", streamLink = "", logTag = "Robin";
    /**
     * Kept so a new startStalkerLogin can cancel every request of an earlier chain, which would
     * otherwise still reach playStalkerStream and build a second player.
     */
    private Call<ResponseBody> loginCall, profileCall, linkCall;
    private String pageUrl;
    /**
     * Retrofit service built in onCreate with the server extra as base URL; its handshake,
     * getProfile, createLink and createArchiveLink calls form the chain in startStalkerLogin.
     */
    private ClickListener stalkerService;
    private Retrofit retrofit;
    /**
     * Rebuilt by each play method; applySubtitleStyle, showTrackDialog and onSubtitleSelected all
     * work on the current instance, and each catches the exception thrown when none exists yet.
     */
    private DefaultTrackSelector trackSelector;
    /**
     * resizeMode cycles 0, 1, 2 and back on each resize press. episode is zero-based (labels show
     * episode + 1) and startEpisode keeps the index the activity opened with; season and episode
     * are -1 when their extras are absent.
     */
    private int resizeMode = 0, startEpisode, season, episode, savedProgress;
    /**
     * Set when the channel or subtitle panel opens and cleared when back closes one; while set, a
     * long press cannot open the channel menu again and a short press does not call
     * playerView.F().
     */
    private boolean isMenuOpen = false;
    /**
     * From the "progressInMills" extra; onCreate shows the resume prompt only when both this and
     * savedProgress are non-zero, and every resume path passes it to player.Y.
     */
    private long savedPositionMillis;
    private CountDownTimer resumeTimer;
    private String title = "", nickname;
    /**
     * When non-empty, each play method starts the progress timer; the next episode is always taken
     * from index episode + 1.
     */
    private ArrayList<Episode> episodeList;
    /**
     * isLanguageSpinnerFocused is true only while the spinner has focus, so the selection made by
     * setupLanguageSpinner does not start a search; isResumeShown is true while the resume prompt
     * is up, making onKeyUp ignore keys and letting back close the prompt.
     */
    private boolean isLanguageSpinnerFocused = false, isResumeShown;
    /**
     * Starts true and each new player gets setPlayerVolume(0) while it is set; onCreate clears it
     * after entering picture-in-picture, or at once for catch-up and local files, so later
     * rebuilds skip that call.
     */
    private boolean pipEnabled = true;
    /**
     * A non-empty value switches playStream to an HTTP factory carrying the token headers, makes
     * onSubtitleSelected use that same factory, makes playNextEpisode use the episode's own URL
     * and makes showVodInfo use the alternate image getters. It is null when the extra is absent,
     * and every use checks for that.
     */
    private String embyToken = "";
    /**
     * The playing source without any subtitle; when an audio link is set it is the merged video
     * and audio source.
     */
    private MediaSource mediaSource;
    /**
     * Obtained and configured in onCreate for NAS playback only.
     */
    private NasHelper nasHelper;
    private String username = "";
    private String password = "";
    private SharedPreferences prefs;
    private String tempHostName = "", tempShareName = "", tempFolder = "", tempFileName = "", tempDomain = "", tempUsername = "", tempPassword = "", decoderName = "Software Decoder";
    /**
     * Filled from the nickname's JSON file by loadWatchedList; entries are appended on each call
     * and the list is never cleared.
     */
    private List<String> watchedList = new ArrayList<>();
    /**
     * Progress percentage at which the timer offers the next episode; the "percentage" extra, 95
     * by default.
     */
    private int watchedPercentage = 95;
    private VodInfo vodInfo = null;
    private SeriesInfo seriesInfo = null;
    private boolean isInfoShown = false;
    /**
     * Created by startProgressTimer and cancelled by nextEpisodeHandler and onDestroy.
     */
    private Timer progressTimer;

    private String token = "";
    /**
     * Set from the handshake answer as "Bearer " plus js.token and sent with every later request
     * of the chain.
     */
    private String bearerToken = "";
    /**
     * js.random from the handshake; CryptoUtils.getSignature combines it with macAddress for the
     * profile request.
     */
    private String randomKey = "";

    /**
     * Opened by openRealm in onCreate and onRestart; saveWatchProgress reopens it first if closed
     * and closes it after each write.
     */
    private w realm;

    /**
     * Any exception, such as realm still being null, is printed and swallowed so the callers'
     * cleanup always finishes.
     */
    private void closeRealm() {
        try {
            if (!realm.isClosed()) {
                realm.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two separate try blocks, so a failure while setting the text track override still lets the
     * caption style be applied. rendererDisabled is passed as false by the delayed task that
     * alwaysShowCaptions schedules.
     */
    private void applySubtitleStyle(boolean rendererDisabled) {

        try {
            // The whole override step is skipped when g() returns null or its c() is not positive;
            // showTrackDialog stores the same g() result as a MappedTrackInfo.
            if (trackSelector.g() != null) {
                if (trackSelector.g().c() > 0) {

                    // renderer index 2 is the text renderer
                    TrackGroupArray trackGroups = trackSelector.g().f(2);

                    // With no groups on renderer 2 there is nothing to select; otherwise m()'s
                    // builder gets rendererDisabled and a SelectionOverride of group 0, track 0
                    // for renderer 2 through j and k, and is passed to M.
                    if (trackGroups.c > 0) {
                        DefaultTrackSelector.ParametersBuilder defaultParameters = trackSelector.m();

                        DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(0, 0);
                        defaultParameters.j(2, rendererDisabled);
                        defaultParameters.k(2, trackGroups, override);

                        trackSelector.M(defaultParameters);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            SubtitleView sv = playerView.getSubtitleView();
            CaptionStyleCompat captionStyle;
            // Both styles use white bold sans-serif-light text with a drop shadow and a
            // transparent window; only the background differs, black when captionBlackBackground
            // is set. setApplyEmbeddedStyles(true) still lets styling inside the subtitle file
            // show.
            if (captionBlackBackground) {
                captionStyle = new CaptionStyleCompat(Color.WHITE, Color.BLACK, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, Color.TRANSPARENT, Typeface.create("sans-serif-light", Typeface.BOLD));
            } else {
                captionStyle = new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, Color.TRANSPARENT, Typeface.create("sans-serif-light", Typeface.BOLD));
            }
            sv.setApplyEmbeddedStyles(true);
            sv.setStyle(captionStyle);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Lists installed non-system apps that can open video and shows them in a left-aligned dialog.
     * onExternalPlayerSelected cancels playerDialog before launching a package, so the field is
     * assigned here before the dialog is shown.
     */
    private void showExternalPlayerDialog() {
        try {

            List<String> playerList = new ArrayList<>();
            Dialog pickerDialog = new Dialog(PlayerActivity.this, R.style.PauseDialog);
            playerDialog = pickerDialog;
            View root = getLayoutInflater().inflate(R.layout.external_player_vod_layout, null);

            List<PackageInfo> packsInfos = getPackageManager().getInstalledPackages(0);
            List<PackageInfo> videoApps = new ArrayList<>();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(""), "video/*");

            PackageManager man = getPackageManager();
            List<ResolveInfo> resList = man.queryIntentActivities(intent, PackageManager.GET_UNINSTALLED_PACKAGES);
            if (resList != null && !resList.isEmpty()) {
                for (int i = 0; i < resList.size(); i++) {
                    String appLabel = InfaApplication.infaLoadLabel(resList.get(i), man).toString();
                    // equalsIgnoreCase and the case-sensitive contains must both hold, so only a
                    // label spelled exactly "iMPlayer" is left out; "IMPLAYER" stays in the list.
                    if (!(appLabel.equalsIgnoreCase("iMPlayer") && appLabel.contains("iMPlayer"))) {
                        playerList.add(appLabel);
                    }
                }
            }
            // keep only user-installed apps that can play video
            for (int i = 0; i < packsInfos.size(); i++) {
                PackageInfo p = packsInfos.get(i);
                String appLabel = InfaApplication.infaLoadLabel(p.applicationInfo, getPackageManager()).toString();
                // The package's own label must appear inside one of the resolved labels: an app
                // labelled "Video" matches a resolved label "Video Player". The break stops one
                // package from being added twice when several labels contain it.
                if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                    for (String name : playerList) {
                        if (name.contains(appLabel)) {
                            videoApps.add(p);
                            break;
                        }
                    }
            }

            Window dialogWindow = pickerDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.gravity = Gravity.LEFT;
            dialogWindow.setAttributes(lp);
            VerticalGridView recyclerView = root.findViewById(R.id.recyclerView);
            // The adapter is handed streamLink, the link the current player was built from,
            // together with this activity.
            AppListAdapter appListAdapter = new AppListAdapter(videoApps, streamLink, this.getApplicationContext(), PlayerActivity.this);
            recyclerView.setAdapter(appListAdapter);

            pickerDialog.setContentView(root);
            pickerDialog.show();
            pickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            CheckBox checkBox = root.findViewById(R.id.defaultPlayer);
            LinearLayout rowLayout = root.findViewById(R.id.row);
            // Focus goes to the first app so a remote can pick at once; the layout's
            // default-player checkbox and its row are hidden in this dialog.
            recyclerView.requestFocus();
            recyclerView.setSelectedPosition(0);

            checkBox.setVisibility(View.GONE);
            rowLayout.setVisibility(View.GONE);
        } catch (Exception exception) {
            Toast.makeText(currentActivity, "Error: " + exception.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the generated name saved with an episode's progress, e.g. title "Show", season 2 and
     * episodeNumber 0 give "Show S2E1". With isPlex the season comes from the passed Episode
     * instead of the season field; both callers pass episodeList.get(startEpisode).
     */
    private String buildEpisodeName(Episode episode, int episodeNumber) {

        if (isPlex) {
            return title + " S" + episode.getSeason() + "E" + (episodeNumber + 1);
        } else {
            return title + " S" + season + "E" + (episodeNumber + 1);
        }
    }

    /**
     * Opens the side menu with video, audio, caption and external player rows; the controller is
     * turned off so remote keys move between the rows, and focus starts on the caption row.
     * Listeners are set again on every open, replacing the earlier ones.
     */
    private void showChannelMenu() {
        try {
            LinearLayout channelMenuLayout = findViewById(R.id.channelMenuLayout);

            TextView channelNameTxt = findViewById(R.id.channelMenuChannelName);
            Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
            channelMenuLayout.startAnimation(slide);
            isMenuOpen = true;
            playerView.v();
            playerView.setUseController(false);
            channelNameTxt.setText(title);
            channelMenuLayout.setVisibility(View.VISIBLE);
            LinearLayout closedCaptionLayout = findViewById(R.id.channelMenuClosedCaptionLayout);
            LinearLayout videoLayout = findViewById(R.id.channelMenuVideoLayout);
            LinearLayout audioLayout = findViewById(R.id.channelMenuAudioLayout);
            LinearLayout externalPlayerLayout = findViewById(R.id.externalPlayerLayout);
            closedCaptionLayout.requestFocus();
            // renderer indices: 0 video, 1 audio, 2 text
            videoLayout.setOnClickListener(view -> {
                showTrackDialog(0);
            });
            audioLayout.setOnClickListener(view -> {
                showTrackDialog(1);
            });
            closedCaptionLayout.setOnClickListener(view -> {
                showTrackDialog(2);
            });
            externalPlayerLayout.setOnClickListener(view -> {
                showExternalPlayerDialog();
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Resolves a Stalker stream in three chained requests (handshake, profile, link) that ends in
     * playStalkerStream, after cancelling any pending calls of an earlier chain. An onFailure at
     * any step, or an unsuccessful handshake or link answer, ends the chain without building a
     * player.
     */
    private void startStalkerLogin() {

        if (loginCall != null) {
            loginCall.cancel();
        }
        if (profileCall != null) {
            profileCall.cancel();
        }
        if (linkCall != null) {
            linkCall.cancel();
        }

        Log.d(logTag, "Player Server: " + server);
        Log.d(logTag, "Player Host: " + host);
        Log.d(logTag, "Player Referer: " + referer);

        loginCall = stalkerService.handshake(referer, host, cookies);
        loginCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        // The handshake answer is read as JSON; js.token becomes bearerToken with
                        // a "Bearer " prefix and js.random becomes randomKey, and the profile
                        // request needs both.
                        String responseBodyString = response.body().string();
                        JSONObject obj = new JSONObject(responseBodyString);
                        bearerToken = "Bearer " + obj.optJSONObject("js").optString("token", "");
                        randomKey = obj.optJSONObject("js").optString("random", "");

                        Log.d(logTag, "Token: " + token);

                        // Unix time in whole seconds, e.g. 1234567 ms gives "1234".
                        String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
                        // The profile request carries the bearer token, a signature from
                        // CryptoUtils.getSignature(macAddress, randomKey) and the timestamp.
                        profileCall = stalkerService.getProfile(referer, host, cookies, bearerToken, CryptoUtils.getSignature(macAddress, randomKey), timestamp);

                        profileCall.enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                                // The profile answer is not parsed; it only gates the link
                                // request, and in the archive case its body is logged.
                                if (isStalkerArchive) {
                                    try {
                                        String responseString = response.body().string();
                                        Log.d(logTag, "profileString: " + responseString);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    // The archive command is built from archiveId, e.g. "42" gives
                                    // "auto%20/media/42.mpg"; the answer's js.cmd, with the
                                    // "ffmpeg " prefix removed, is played as it stands.
                                    linkCall = stalkerService.createArchiveLink(referer, host, cookies, bearerToken, "auto%20/media/" + archiveId + ".mpg");
                                    linkCall.enqueue(new Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                            if (response.isSuccessful()) {
                                                try {
                                                    String responseBody = response.body().string();
                                                    Log.d(logTag, "createArchiveLink: " + responseBody);
                                                    JSONObject obj = new JSONObject(responseBody);
                                                    String streamUrl = obj.optJSONObject("js").optString("cmd").replace("ffmpeg ", "");
                                                    playStalkerStream(streamUrl);
                                                } catch (IOException | JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                                        }
                                    });
                                } else {
                                    // Handle non-archive case
                                    linkCall = stalkerService.createLink(referer, host, cookies, bearerToken, command);
                                    linkCall.enqueue(new Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                            if (response.isSuccessful()) {
                                                try {
                                                    String responseBodyString = response.body().string();
                                                    Log.d(logTag, "Respone Body String: " + responseBodyString);
                                                    JSONObject json = new JSONObject(responseBodyString);
                                                    // js.cmd may start with "ffmpeg ", which is stripped
                                                    // below, and js.id is kept for the rewrites that
                                                    // follow.
                                                    String streamUrl = json.optJSONObject("js").optString("cmd");
                                                    String linkId = json.optJSONObject("js").optString("id");
                                                    streamUrl = streamUrl.replace("ffmpeg ", "");
                                                    byte[] data = new byte[0];
                                                    try {
                                                        // command is decoded as Base64 and parsed as a JSON
                                                        // object; if decoding fails data stays empty, new
                                                        // JSONObject("") throws, and the outer catch ends
                                                        // the chain without playback.
                                                        data = Base64.decode(command, Base64.DEFAULT);
                                                    } catch (Exception exception) {
                                                        exception.printStackTrace();
                                                    }

                                                    String text = new String(data, "UTF-8");
                                                    JSONObject obj = new JSONObject(text);
                                                    streamUrl = streamUrl.replace(linkId, obj.optString("stream_id", ""));

                                                    try {
                                                        // Then the part of the id before its last "/" is
                                                        // removed wherever it appears and double slashes are
                                                        // collapsed; an id without "/" makes substring(0,
                                                        // -1) throw, which is caught, leaving the URL from
                                                        // the previous step.
                                                        streamUrl = streamUrl.replace(linkId.substring(0, linkId.lastIndexOf("/")), "");
                                                        streamUrl = streamUrl.replace("//", "/");
                                                    } catch (Exception exception) {
                                                        exception.printStackTrace();
                                                    }
                                                    playStalkerStream(streamUrl);
                                                } catch (JSONException | IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {

                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * type is the renderer index chosen in the channel menu and also picks the dialog title.
     * trackSelector.w() is called first; when g() returns null the no_track toast is shown instead
     * of a dialog.
     */
    private void showTrackDialog(int type) {
        try {

            trackSelector.w();
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.g();
            if (mappedTrackInfo != null) {
                String title;
                if (type == 0) {
                    title = "Video Playback";
                } else if (type == 1) {
                    title = "Audio Playback";
                } else {
                    title = "Closed Captions";
                }
                int rendererType = mappedTrackInfo.e(type);
                // Adaptive selection is offered when e(type) equals C.TRACK_TYPE_VIDEO, or when it
                // equals C.TRACK_TYPE_AUDIO and h(C.TRACK_TYPE_VIDEO) equals
                // RENDERER_SUPPORT_NO_TRACKS.
                boolean allowAdaptiveSelections =
                        rendererType == C.TRACK_TYPE_VIDEO
                                || (rendererType == C.TRACK_TYPE_AUDIO
                                && mappedTrackInfo.h(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS);
                TrackSelectionDialogBuilder builder = new TrackSelectionDialogBuilder(PlayerActivity.this, title, trackSelector, type);
                builder.d(allowAdaptiveSelections);
                builder.e(true);
                Dialog dialog = builder.a();
                dialog.show();
            } else {
                Toast.makeText(this, getString(R.string.no_track), Toast.LENGTH_LONG).show();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reads "<nickname>_watched_list.json" from the app's files directory, e.g. nickname "home"
     * gives "home_watched_list.json", and appends each string of its "watched_list" array. No file
     * means no change; a file without that array throws on length() and is caught.
     */
    private void loadWatchedList() {
        try {
            File watchedListFile = new File(getFilesDir() + "/" + nickname + "_watched_list.json");
            if (watchedListFile.exists()) {
                JSONObject object = FileUtils.readJson(getFilesDir() + "/" + nickname + "_watched_list.json");
                JSONArray jsonArray = object.optJSONArray("watched_list");
                for (int i = 0; i < jsonArray.length(); i++) {
                    watchedList.add(jsonArray.getString(i));
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Builds a configuration from a0.a with "progress", closes any realm still open so only one is
     * held, then opens a new one with w.b0. It is first called in onCreate after w.g0(this).
     */
    private void openRealm() {

        a0.a realmBuilder = new a0.a();
        realmBuilder.d("progress");
        a0 realmConfiguration = realmBuilder.a();
        if (realm != null) {
            try {
                if (!realm.isClosed()) {
                    realm.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        realm = w.b0(realmConfiguration);
    }

    /**
     * Saves progress while episode still names the current episode, advances episode, rebuilds the
     * player on the new link and relabels, e.g. season 2 with episode now 4 shows "S2 E5". Because
     * episodeList is non-empty, playStream restarts the progress timer for the new episode.
     */
    private void playNextEpisode(Episode nextEpisode) {
        try {
            String xtreamLink = pageUrl.substring(0, pageUrl.indexOf("player")) + "series/" + username + "/" + password + "/" + nextEpisode.getId() + "." + nextEpisode.getContainerExtension();
            String nextLink;
            // && binds tighter than ||, so the episode's own URL is used for isPlex or for a
            // non-empty embyToken.
            if (isPlex || embyToken != null && !embyToken.isEmpty()) {
                nextLink = nextEpisode.getUrl();
            } else {
                nextLink = xtreamLink;
            }

            saveWatchProgress();
            episode += 1;
            releasePlayer();
            playStream(nextLink);
            TextView secondNameView = findViewById(R.id.secondName);
            secondNameView.setText("S" + season + " E" + (episode + 1));
            playerView.F();
            playerView.setUseController(true);
            findViewById(R.id.nextEpisodeLayout).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built with the no-argument Handler constructor while the activity is created on the main
     * thread, so messages from the progress timer's background thread are handled on the UI thread
     * where views can be changed. It cancels the timer first, so the prompt is raised once per
     * episode.
     */
    public Handler nextEpisodeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                progressTimer.cancel();
            } catch (Exception exception) {
                try {
                    exception.printStackTrace();
                } catch (Exception exception0) {
                    exception0.printStackTrace();
                    return;
                }
            }
            try {
                LinearLayout nextEpisodeLayout = findViewById(R.id.nextEpisodeLayout);
                Button nextEpisodeButton = findViewById(R.id.nextEpisodeButton);
                // The controller is hidden and disabled so focus can rest on the next-episode
                // button.
                if (playerView.w()) {
                    playerView.v();
                }
                playerView.setUseController(false);
                nextEpisodeLayout.startAnimation(AnimationUtils.loadAnimation(PlayerActivity.this, android.R.anim.slide_in_left));
                nextEpisodeLayout.setVisibility(View.VISIBLE);
                nextEpisodeButton.requestFocus();
                nextEpisodeButton.setOnClickListener(view -> {
                    // The next episode is episodeList.get(episode + 1); after the last one get
                    // throws, which is caught, and the button does nothing.
                    Episode nextEpisode = null;
                    try {
                        nextEpisode = episodeList.get(episode + 1);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    if (nextEpisode != null) {
                        playNextEpisode(nextEpisode);
                    }
                });
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    };

    private void playStalkerStream(String link) {
        try {

            String mStalkerHost = host;
            try {
                URL url = new URL(link);
                mStalkerHost = url.getHost();
            } catch (MalformedURLException e) {
                // fall back to cutting the host out of the link by hand
                if (!link.contains(host)) {
                    link.replace("https://", "");
                    mStalkerHost = link.replace("http://", "");

                    try {
                        mStalkerHost = mStalkerHost.substring(0, mStalkerHost.indexOf("/"));
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }

                e.printStackTrace();
            }

            Log.d(logTag, "playStalkerStream: " + link);
            streamLink = link;
            Log.d(logTag, "mStalkerHost: " + mStalkerHost);

            // Player setup matches playStream: a new DefaultTrackSelector whose parameters get
            // j(2, true) before the player is built, and the software decoder flag applied to the
            // renderers factory.
            trackSelector = null;
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(PlayerActivity.this, videoTrackSelectionFactory);
            DefaultTrackSelector.ParametersBuilder parameters = trackSelector.w().f();
            parameters.j(2, true);
            trackSelector.L(parameters.a());
            DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
            DefaultAllocator allocator = new DefaultAllocator(true, 64 * 1024);
            loadControlBuilder.b(allocator);
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);
            if (softwareDecoder) {
                renderersFactory.i(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
            }
            SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(PlayerActivity.this, renderersFactory);
            builder.c(trackSelector);

            player = builder.a();

            playerView.setPlayer(player);

            // L shows the loading bar only while buffering and the pause icon only when ready with
            // playWhenReady false; n sets the same fixed text for any ExoPlaybackException.
            player.p(new Player.EventListener() {
                @Override
                public void L(boolean playWhenReady, int state) {
                    switch (state) {
                        case Player.STATE_BUFFERING:
                            loadingBar.setVisibility(View.VISIBLE);
                            pauseIcon.setVisibility(View.GONE);
                            break;
                        case Player.STATE_ENDED:
                            loadingBar.setVisibility(View.GONE);
                            pauseIcon.setVisibility(View.GONE);
                            break;
                        case Player.STATE_IDLE:
                            loadingBar.setVisibility(View.GONE);
                            pauseIcon.setVisibility(View.GONE);
                            break;
                        case Player.STATE_READY:
                            if (playWhenReady) {
                                loadingBar.setVisibility(View.GONE);
                                pauseIcon.setVisibility(View.GONE);
                            } else {
                                pauseIcon.setVisibility(View.VISIBLE);
                                loadingBar.setVisibility(View.GONE);
                            }
                            break;
                    }
                }

                @Override
                public void n(ExoPlaybackException error) {
                    try {
                        LinearLayout errorLayout = findViewById(R.id.errorLayout);
                        TextView errorTextView = findViewById(R.id.playerErrorTextView);
                        errorTextView.setText("Error: Source exception, 404 ");
                        errorLayout.setVisibility(View.VISIBLE);
                    } catch (Exception exception) {
                    }
                }
            });
            Uri uri = Uri.parse(link);

            // 8000 ms connect and read timeouts with redirects between http and https allowed;
            // archive and live requests then get different header name and value pairs, both with
            // Host set to mStalkerHost.
            HttpDataSource.BaseFactory factory = new DefaultHttpDataSourceFactory("iMPlayer", null, 8000, 8000, true);

            if (isStalkerArchive) {
                factory.c().b("User-Agent", "Lavf53.32.100");
                factory.c().b("Accept", "*/*");
                factory.c().b("Host", mStalkerHost);
                factory.c().b("Connection", "close");
                factory.c().b("Range", "bytes=0-");
                factory.c().b("Icy-MetaData", "1");
            } else {
                factory.c().b("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3");
                factory.c().b("Accept-Encoding", "gzip");
                factory.c().b("Host", mStalkerHost);
                factory.c().b("Connection", "Keep-Alive");
            }

            DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(this, null, factory);
            // Subtitles come from another host, so onSubtitleSelected gets a factory without the
            // portal's headers.
            dataSourceFactory = new DefaultDataSourceFactory(this, Util.Z(this, "iMPlayer"));

            // Progressive by default; a link containing ".m3u8" anywhere, e.g.
            // ".../index.m3u8?t=1", gets an HLS source instead.
            mediaSource = new ProgressiveMediaSource.Factory(defaultDataSourceFactory).c(uri);
            if (link.contains(".m3u8")) {
                mediaSource = new HlsMediaSource.Factory(defaultDataSourceFactory).c(uri);
            }

            player.I0(mediaSource);
            player.y(true);

            playerView.setUseController(true);
            // Starts muted while pipEnabled is set or the portal answered while in
            // picture-in-picture; onPictureInPictureModeChanged restores volume 100 on leaving it.
            if (pipEnabled || isInPictureInPictureMode()) {
                setPlayerVolume(0);
            }
            ImageButton resizeButton = findViewById(R.id.resizeButton);
            // Each press steps resizeMode: 0 sets FILL and moves to 1, 1 sets FIT and moves to 2,
            // 2 sets ZOOM and returns to 0; a rebuilt player keeps the current step because the
            // field is not reset.
            resizeButton.setOnClickListener(view -> {
                if (resizeMode == 0) {
                    playerView.setResizeMode(RESIZE_MODE_FILL);
                    resizeMode = 1;
                    Toast.makeText(this, "Resize mode: FILL", Toast.LENGTH_SHORT).show();
                } else if (resizeMode == 1) {
                    playerView.setResizeMode(RESIZE_MODE_FIT);
                    resizeMode = 2;
                    Toast.makeText(this, "Resize mode: FIT", Toast.LENGTH_SHORT).show();
                } else {
                    playerView.setResizeMode(RESIZE_MODE_ZOOM);
                    resizeMode = 0;
                    Toast.makeText(this, "Resize mode: ZOOM", Toast.LENGTH_SHORT).show();
                }
            });

            // Only sources with an episode list get the progress timer and the watched list.
            if (episodeList != null && !episodeList.isEmpty()) {
                startProgressTimer();
                loadWatchedList();
            }

            if (alwaysShowCaptions) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(() -> applySubtitleStyle(false));
                    }
                }, 5000);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Builds a new player for non-Stalker sources. Every caller releases the old player first;
     * link is used only when the source is neither NAS nor a local file.
     */
    private void playStream(String link) {
        // The player is built exactly as in playStalkerStream; only the choice of URI and data
        // source below differs.
        trackSelector = null;
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(PlayerActivity.this, videoTrackSelectionFactory);
        DefaultTrackSelector.ParametersBuilder parameters = trackSelector.w().f();
        parameters.j(2, true);
        trackSelector.L(parameters.a());
        DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
        DefaultAllocator allocator = new DefaultAllocator(true, 64 * 1024);
        loadControlBuilder.b(allocator);
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);
        if (softwareDecoder) {
            renderersFactory.i(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        }
        SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(PlayerActivity.this, renderersFactory);
        builder.c(trackSelector);

        player = builder.a();

        playerView.setPlayer(player);

        player.p(new Player.EventListener() {
            @Override
            public void L(boolean playWhenReady, int state) {
                switch (state) {
                    case Player.STATE_BUFFERING:
                        loadingBar.setVisibility(View.VISIBLE);
                        pauseIcon.setVisibility(View.GONE);
                        break;
                    case Player.STATE_ENDED:
                        loadingBar.setVisibility(View.GONE);
                        pauseIcon.setVisibility(View.GONE);
                        break;
                    case Player.STATE_IDLE:
                        loadingBar.setVisibility(View.GONE);
                        pauseIcon.setVisibility(View.GONE);
                        break;
                    case Player.STATE_READY:
                        if (playWhenReady) {
                            loadingBar.setVisibility(View.GONE);
                            pauseIcon.setVisibility(View.GONE);
                        } else {
                            pauseIcon.setVisibility(View.VISIBLE);
                            loadingBar.setVisibility(View.GONE);
                        }
                        break;
                }
            }

            @Override
            public void n(ExoPlaybackException error) {
                try {
                    LinearLayout errorLayout = findViewById(R.id.errorLayout);
                    TextView errorTextView = findViewById(R.id.playerErrorTextView);
                    errorTextView.setText("Error: Source exception, 404 ");
                    errorLayout.setVisibility(View.VISIBLE);
                } catch (Exception exception) {
                }
            }
        });
        Uri uri;
        // NAS uses filePath from nasHelper and falls back to Uri.parse("") instead of throwing out
        // of this method; local files use filePath, and only other sources use link.
        if (isNas) {
            try {
                uri = Uri.parse(filePath);
            } catch (Exception exception) {
                uri = Uri.parse("");
                exception.printStackTrace();
            }
        } else if (isLocalFile) {
            uri = Uri.fromFile(new File(filePath));
        } else {
            uri = Uri.parse(link);
        }
        // streamLink becomes the URI actually played, so the decoder toggle and onRestart replay
        // the same file or NAS URL.
        streamLink = uri.toString();

        // NAS gets its own default factory; a non-empty embyToken sends x-emby-authorization and
        // x-emby-token on every request and leaves dataSourceFactory as an earlier call set it;
        // otherwise a default factory is used, with HLS for ".m3u8" links that are not local
        // files.
        if (isNas) {
            dataSourceFactory = new DefaultDataSourceFactory(this, Util.Z(this, "app-name"));
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).c(uri);
        } else if (embyToken != null && !embyToken.isEmpty()) {
            httpDataSourceFactory = new DefaultHttpDataSourceFactory("iMPlayer");
            httpDataSourceFactory.c().b("x-emby-authorization", "Authorization=Emby UserId=\"\", Client=\"Android\", Device=\"Samsung Galaxy SIII\", DeviceId=\"xxx\", Version=\"1.0.0.0\"");
            httpDataSourceFactory.c().b("x-emby-token", embyToken);
            mediaSource = new ProgressiveMediaSource.Factory(httpDataSourceFactory).c(uri);
        } else {
            dataSourceFactory = new DefaultDataSourceFactory(this, Util.Z(this, "iMPlayer"));
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).c(uri);
            if (!isLocalFile && link.contains(".m3u8")) {
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory).c(uri);
            }
        }
        // A separate audio link is played alongside the video as a merged source, which becomes
        // mediaSource, so a subtitle chosen later keeps the audio.
        if (audioLink != null && !audioLink.isEmpty()) {
            ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .c(Uri.parse(audioLink));

            MergingMediaSource mergeSource =
                    new MergingMediaSource(mediaSource, audioSource);

            mediaSource = mergeSource;
            player.I0(mergeSource);
        } else {
            player.I0(mediaSource);
        }
        player.y(true);

        // The controller is turned off here; onCreate and playNextEpisode turn it back on after
        // calling this method.
        playerView.setUseController(false);
        if (pipEnabled) {
            setPlayerVolume(0);
        }
        ImageButton resizeButton = findViewById(R.id.resizeButton);
        resizeButton.setOnClickListener(view -> {
            if (resizeMode == 0) {
                playerView.setResizeMode(RESIZE_MODE_FILL);
                resizeMode = 1;
                Toast.makeText(this, "Resize mode: FILL", Toast.LENGTH_SHORT).show();
            } else if (resizeMode == 1) {
                playerView.setResizeMode(RESIZE_MODE_FIT);
                resizeMode = 2;
                Toast.makeText(this, "Resize mode: FIT", Toast.LENGTH_SHORT).show();
            } else {
                playerView.setResizeMode(RESIZE_MODE_ZOOM);
                resizeMode = 0;
                Toast.makeText(this, "Resize mode: ZOOM", Toast.LENGTH_SHORT).show();
            }
        });

        // Only sources with an episode list get the progress timer and the watched list.
        if (episodeList != null && !episodeList.isEmpty()) {
            startProgressTimer();
            loadWatchedList();
        }

        if (alwaysShowCaptions) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> applySubtitleStyle(false));
                }
            }, 5000);
        }
    }

    /**
     * Calls K0() on the static player when there is one; the reference is kept, so onRestart and
     * saveWatchProgress can still call player.T() on it afterwards.
     */
    private void releasePlayer() {
        if (player != null) {
            player.K0();
        }
    }

    /**
     * Keeps at most one timer by cancelling the old one. The task runs at once and then every
     * 15000 ms on the timer's own thread, computing T() * 100 / K() as an int, e.g. 5700000 over
     * 6000000 gives 95; at or above watchedPercentage it messages nextEpisodeHandler, since views
     * cannot be changed from this thread.
     */
    private void startProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    int progress = (int) (player.T() * 100.0F / player.K());
                    Log.d(logTag, "run: " + progress);
                    if (progress >= watchedPercentage) {
                        nextEpisodeHandler.sendEmptyMessage(0);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }, 0, 15000);
    }

    /**
     * Fills the info panel from vodInfo, or from seriesInfo when there is no vodInfo; a non-empty
     * embyToken selects getEmbyImage or getEmbyCover. The codec line is written only for vodInfo
     * with a non-empty codec and both sizes non-zero, e.g. "1920x1080 - h264"; otherwise the view
     * keeps its earlier text.
     */
    private void showVodInfo() {
        try {
            ImageView posterImageView = findViewById(R.id.posterView);
            TextView descTextView = findViewById(R.id.descView);
            TextView castTextView = findViewById(R.id.castView);
            TextView genreTextView = findViewById(R.id.genreView);
            TextView titleTextView = findViewById(R.id.titleView);
            TextView codecTextView = findViewById(R.id.codecView);
            if (vodInfo != null) {
                if (embyToken != null && !embyToken.isEmpty()) {
                    FileUtils.loadImage(posterImageView, vodInfo.getEmbyImage(), this);
                } else {
                    FileUtils.loadImage(posterImageView, vodInfo.getImage(), this);
                }
                titleTextView.setText(vodInfo.getName());
                descTextView.setText(vodInfo.getDescription());
                castTextView.setText("Cast: " + vodInfo.getCast());
                genreTextView.setText("Genre: " + vodInfo.getGenre());
                if (!vodInfo.getCodec().isEmpty() && vodInfo.getHeight() != 0 && vodInfo.getWidth() != 0) {
                    codecTextView.setText(vodInfo.getWidth() + "x" + vodInfo.getHeight() + " - " + vodInfo.getCodec());
                }
            } else if (seriesInfo != null) {
                if (embyToken != null && !embyToken.isEmpty()) {
                    FileUtils.loadImage(posterImageView, seriesInfo.getEmbyCover(), this);
                } else {
                    FileUtils.loadImage(posterImageView, seriesInfo.getCoverUrl(), this);
                }
                titleTextView.setText(seriesInfo.getName());
                descTextView.setText(seriesInfo.getDescription());
                castTextView.setText("Cast: " + seriesInfo.getCast());
                genreTextView.setText("Genre: " + seriesInfo.getGenre());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Offers to continue from savedPositionMillis. The countdown runs 10 seconds with a tick each
     * second; when it runs out the position is passed to player.Y just as Yes does, Close skips
     * that call, and each path re-enables the controller and clears isResumeShown.
     */
    private void showResumePrompt() {
        try {
            isResumeShown = true;
            playerView.v();
            playerView.setUseController(false);
            final Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_fast);
            final Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
            LinearLayout progressDialogLayout = findViewById(R.id.progressDialogLayout);
            TextView progressDialogTextView = findViewById(R.id.progressDialogTextView);
            Button progressDialogYes = findViewById(R.id.progressDialogYes);
            Button progressDialogClose = findViewById(R.id.progressDialogClose);
            // Formats as HH:MM:SS, e.g. 3725000 ms gives "01:02:05": 1 hour, 62 % 60 = 2 minutes,
            // 3725 % 60 = 5 seconds.
            String time = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(savedPositionMillis),
                    TimeUnit.MILLISECONDS.toMinutes(savedPositionMillis) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(savedPositionMillis) % TimeUnit.MINUTES.toSeconds(1));
            resumeTimer = new CountDownTimer(10000, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Remaining seconds are truncated, e.g. 9990 ms left shows 9.
                    progressDialogTextView.setText("Would you like to resume from " + time + " ? (" + TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + ")");
                }

                public void onFinish() {
                    progressDialogLayout.startAnimation(fadeOut);
                    player.Y(savedPositionMillis);
                    playerView.setUseController(true);
                    playerView.F();
                    isResumeShown = false;
                }
            };
            progressDialogLayout.startAnimation(fadeIn);
            resumeTimer.start();
            progressDialogClose.setOnClickListener(view -> {
                progressDialogLayout.startAnimation(fadeOut);
                try {
                    resumeTimer.cancel();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                playerView.setUseController(true);
                playerView.F();
                isResumeShown = false;

            });
            progressDialogYes.setOnClickListener(view -> {
                progressDialogLayout.startAnimation(fadeOut);
                progressDialogLayout.setVisibility(View.INVISIBLE);
                player.Y(savedPositionMillis);
                try {
                    resumeTimer.cancel();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                playerView.setUseController(true);
                playerView.F();
                isResumeShown = false;
            });
            progressDialogYes.requestFocus();

        } catch (Exception exception) {
            isResumeShown = false;
            exception.printStackTrace();
        }
    }

    /**
     * Static so it works on the static player from anywhere; does nothing before the first player
     * exists. Callers pass 0 for new players and 100 when picture-in-picture ends.
     */
    public static void setPlayerVolume(int volume) {
        if (player != null) {
            try {
                player.S0(volume);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Slides in the subtitle panel with its progress bar showing and starts a new
     * SubtitleSearchTask; the header reads "Movie:" plus the title even for episodes. A result
     * fills the list only if the panel is still visible when the task finishes.
     */
    private void loadSubtitles() {
        try {
            LinearLayout subtitleMainLayout = findViewById(R.id.subtitleMainLayout);
            Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
            subtitleMainLayout.startAnimation(slide);
            isMenuOpen = true;
            subtitleMainLayout.setVisibility(View.VISIBLE);
            ProgressBar subtitleProgressBar = findViewById(R.id.subtitleProgressBar);
            subtitleProgressBar.setVisibility(View.VISIBLE);
            TextView overlay = findViewById(R.id.subtitleName);
            overlay.setText("Movie: " + title);
            overlay.setSelected(true);
            new SubtitleSearchTask().execute();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Stores T() * 100 / K() as a percentage together with T() itself. Called from onStop and from
     * playNextEpisode before the episode index moves. Opens the realm if closed and closes it
     * after the write, and after any failure, so onRestart reopens it; with neither isMovie nor
     * isTvShow nothing is written.
     */
    private void saveWatchProgress() {
        try {
            int progress = (int) (player.T() * 100.0F / player.K());
            if (isMovie) {
                if (realm.isClosed()) {
                    openRealm();
                }
                realm.beginTransaction();
                WatchedMovie watchedMovie = new WatchedMovie();
                watchedMovie.setName(title);
                watchedMovie.setProgress(progress);
                watchedMovie.setProgressInMills(player.T());
                realm.i0(watchedMovie);
                realm.d();
                closeRealm();
            } else if (isTvShow) {
                if (realm.isClosed()) {
                    openRealm();
                }
                realm.beginTransaction();
                WatchedEpisode watchedEpisode = new WatchedEpisode();
                watchedEpisode.setName(title);
                // The episode record stores season - 1, e.g. season 3 is stored as 2, while
                // episode keeps the zero-based index.
                watchedEpisode.setGeneratedName(buildEpisodeName(episodeList.get(startEpisode), episode));
                watchedEpisode.setEpisode(episode);
                watchedEpisode.setSeason(season - 1);
                watchedEpisode.setProgress(progress);
                watchedEpisode.setProgressInMills(player.T());
                realm.i0(watchedEpisode);
                realm.d();
                closeRealm();
            }
        } catch (Exception exception) {
            closeRealm();
            exception.printStackTrace();
        }
    }

    private Spinner languageSpinner;

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Fills the spinner with eleven three-letter codes and selects the one matching the saved
     * "subtitle_language" case-insensitively; an unknown saved value leaves the first entry,
     * "eng". The listener is this activity, guarded by isLanguageSpinnerFocused.
     */
    public void setupLanguageSpinner() {
        languageSpinner = findViewById(R.id.languageSpinner);
        List<String> languageCodes = new ArrayList<>();
        languageCodes.add("eng");
        languageCodes.add("spa");
        languageCodes.add("fre");
        languageCodes.add("ger");
        languageCodes.add("ita");
        languageCodes.add("rus");
        languageCodes.add("dut");
        languageCodes.add("por");
        languageCodes.add("pob");
        languageCodes.add("tur");
        languageCodes.add("ara");
        ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, languageCodes);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(languageAdapter);
        languageSpinner.setOnItemSelectedListener(this);
        String language = prefs.getString("subtitle_language", "eng");
        for (int i = 0; i < languageCodes.size(); i++) {
            if (languageCodes.get(i).equalsIgnoreCase(language)) {
                languageSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Searches off the UI thread with Retrofit's blocking execute(); any failure, including a base
     * URL preference that Retrofit rejects for not ending in "/", yields an empty list.
     */
    public class SubtitleSearchTask extends AsyncTask<String, String, List<SubtitleItem>> {
        @Override
        protected List<SubtitleItem> doInBackground(String... strings) {
            List<SubtitleItem> subtitlesList = new ArrayList<>();
            try {
                Retrofit.Builder builder = new Retrofit.Builder();
                builder.baseUrl(prefs.getString("opensubtitles_url", "https://rest.opensubtitles.org/search/"));
                builder.addConverterFactory(GsonConverterFactory.create());
                OpenSubtitlesApi openSubtitlesApi = builder.build().create(OpenSubtitlesApi.class);
                // Spaces become %20 and the title is lowercased, e.g. "The Movie" becomes
                // "the%20movie".
                String mTitle = title.replaceAll(" ", "%20").toLowerCase();
                // Season 0 or -1 means a movie search; otherwise the episode search gets the
                // one-based episode (episode + 1) and the season as it stands.
                if (season == 0 || season == -1) {
                    Call<ResponseBody> movieSubtitles = openSubtitlesApi.searchMovie(mTitle, subtitleLanguage);
                    subtitlesList = ApiClient.parseSubtitles(new JSONArray(movieSubtitles.execute().body().string()));
                } else {
                    Call<ResponseBody> episodeSubtitles = openSubtitlesApi.searchEpisode(mTitle, episode + 1, season, subtitleLanguage);
                    subtitlesList = ApiClient.parseSubtitles(new JSONArray(episodeSubtitles.execute().body().string()));
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return subtitlesList;
        }

        /**
         * Runs on the UI thread; hides the progress bar and shows results only if the panel is
         * still open, otherwise they are dropped. An empty result moves focus to the language
         * spinner so another language can be picked.
         */
        @Override
        protected void onPostExecute(List<SubtitleItem> list) {
            LinearLayout subtitleMainLayout = findViewById(R.id.subtitleMainLayout);
            ProgressBar subtitleProgressBar = findViewById(R.id.subtitleProgressBar);
            subtitleProgressBar.setVisibility(View.GONE);

            if (subtitleMainLayout.getVisibility() == View.VISIBLE) {
                if (!list.isEmpty()) {
                    VerticalGridView recyclerView = findViewById(R.id.subtitlesGridView);
                    SubtitleListAdapter subtitleListAdapter = new SubtitleListAdapter(list, PlayerActivity.this, PlayerActivity.this);
                    recyclerView.setAdapter(subtitleListAdapter);
                    recyclerView.requestFocus();
                } else {
                    languageSpinner.requestFocus();
                    Toast.makeText(PlayerActivity.this, "No subtitles were found", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Adds the chosen subtitle to the current mediaSource. The download link's ".gz" becomes
     * ".srt", e.g. ".../sub.gz" gives ".../sub.srt", and the parameters get j(2, false), the
     * opposite of what the play methods set. The caption background set here is always
     * transparent.
     */
    @Override
    public void onSubtitleSelected(SubtitleItem subtitle) {
        try {
            String subtitleUrl = subtitle.getDownloadLink();
            String mUrl = subtitleUrl.replaceAll(".gz", ".srt");
            Format subtitleFormat = Format.x(null, MimeTypes.APPLICATION_SUBRIP, C.SELECTION_FLAG_DEFAULT, null);
            DefaultTrackSelector.ParametersBuilder parameters = trackSelector.w().f();
            parameters.j(2, false);
            trackSelector.L(parameters.a());
            MediaSource cc;
            // The factory must match the branch playStream took (playStalkerStream sets
            // dataSourceFactory too).
            if (embyToken != null && !embyToken.isEmpty()) {
                cc = new SingleSampleMediaSource.Factory(httpDataSourceFactory).a(Uri.parse(mUrl), subtitleFormat, C.TIME_UNSET);
            } else {
                cc = new SingleSampleMediaSource.Factory(dataSourceFactory).a(Uri.parse(mUrl), subtitleFormat, C.TIME_UNSET);
            }
            // Merged with the stored mediaSource (without subtitle), so choosing another subtitle
            // replaces the previous one instead of stacking.
            MergingMediaSource mergedSource = new MergingMediaSource(mediaSource, cc);
            player.J0(mergedSource, false, false);
            SubtitleView sv = playerView.getSubtitleView();
            CaptionStyleCompat captionStyle = new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, Color.TRANSPARENT, Typeface.create("sans-serif-light", Typeface.BOLD));
            sv.setApplyEmbeddedStyles(true);
            sv.setStyle(captionStyle);
            Toast.makeText(this, "Subtitle loaded successfully", Toast.LENGTH_SHORT).show();
        } catch (Exception exception) {
            Toast.makeText(this, "Failed to load the subtitle", Toast.LENGTH_SHORT).show();
            exception.printStackTrace();
        }

    }

    /**
     * Acts only while the spinner has focus, so selections made in code are ignored; a user choice
     * is saved as the new default language and starts a fresh search.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (isLanguageSpinnerFocused) {
            String selectedFromList = (parent.getItemAtPosition(position).toString());
            prefs.edit().putString("subtitle_language", selectedFromList).apply();
            subtitleLanguage = selectedFromList;
            loadSubtitles();
        }
    }

    @Override
    public void onExternalPlayerSelected(PackageInfo pi, String filePath) {
        try {
            playerDialog.cancel();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(filePath));
            intent.setDataAndType(Uri.parse(filePath), "video/*");
            intent.setPackage(pi.packageName);
            startActivity(intent);
            finish();
        } catch (Exception exception) {
            Toast.makeText(this, "Error: " + exception.getMessage(), Toast.LENGTH_SHORT).show();
            exception.printStackTrace();
        }
    }

    /**
     * Handles only center, select and enter, and only while the next-episode panel is hidden. A
     * long press on key down opens the channel menu and consumes the event; a short key up calls
     * playerView.F() when no menu is open. Every other event, and any exception, goes to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {

            int action = event.getAction();
            int keyCode = event.getKeyCode();
            LinearLayout nextEpLayout = findViewById(R.id.nextEpisodeLayout);
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_SELECT || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (nextEpLayout.getVisibility() == View.GONE) {
                    if (action == KeyEvent.ACTION_DOWN) {
                        // long press opens the channel menu
                        if (event.isLongPress() && !isMenuOpen) {
                            isMenuOpen = true;
                            if (playerView.w()) {
                                playerView.v();
                            }
                            showChannelMenu();
                            return true;
                        }
                    } else if (!event.isLongPress() && action == KeyEvent.ACTION_UP) {
                        if (!isMenuOpen && nextEpLayout.getVisibility() == View.GONE) {
                            playerView.F();
                        }
                    }
                }
            }
        } catch (Exception exception) {
            return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back is handled only for catch-up streams and local files; for other sources the press does
     * nothing. Each press closes one layer in this order: playerView.v() when playerView.w() is
     * true, info panel, next-episode panel, subtitle panel, channel menu, resume prompt; only when
     * none applies does it finish.
     */
    @Override
    public void onBackPressed() {
        try {
            if (isCatchup || isLocalFile) {
                LinearLayout subtitleMainLayout = findViewById(R.id.subtitleMainLayout);
                LinearLayout channelMenuLayout = findViewById(R.id.channelMenuLayout);
                LinearLayout nextEpisodeLayout = findViewById(R.id.nextEpisodeLayout);
                LinearLayout playerInfoLayout = findViewById(R.id.playerInfoLayout);
                if (playerView.w()) {
                    playerView.v();
                } else if (isInfoShown) {
                    playerInfoLayout.startAnimation(AnimationUtils.loadAnimation(getApplication(), R.anim.slide_up));
                    playerView.setUseController(true);
                    isInfoShown = false;
                } else if (nextEpisodeLayout.getVisibility() == View.VISIBLE) {
                    nextEpisodeLayout.setVisibility(View.GONE);
                } else if (subtitleMainLayout.getVisibility() == View.VISIBLE) {
                    subtitleMainLayout.setVisibility(View.GONE);
                    playerView.setUseController(true);
                    isMenuOpen = false;
                } else if (channelMenuLayout.getVisibility() == View.VISIBLE) {
                    channelMenuLayout.setVisibility(View.GONE);
                    playerView.setUseController(true);
                    isMenuOpen = false;
                } else if (isResumeShown) {
                    LinearLayout progressDialogLayout = findViewById(R.id.progressDialogLayout);
                    progressDialogLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up));
                    try {
                        resumeTimer.cancel();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    playerView.setUseController(true);
                    playerView.F();
                    isResumeShown = false;
                } else {
                    // For a movie or episode the caller gets T() * 100 / K(), e.g. 1800000 over
                    // 3600000 gives 50, plus T() and the title. An episode adds the generated
                    // name, episode, season - 1, and nextEpisode false while episode still equals
                    // startEpisode. Other sources finish with no result set.
                    if (isMovie || isTvShow) {
                        Intent intent = new Intent();
                        int progress = (int) (player.T() * 100.0F / player.K());
                        intent.putExtra("progress", progress);
                        intent.putExtra("progressInMills", player.T());
                        intent.putExtra("name", title);
                        if (isTvShow) {
                            try {
                                intent.putExtra("generatedName", buildEpisodeName(episodeList.get(startEpisode), episode));
                                intent.putExtra("episode", episode);
                                intent.putExtra("season", season - 1);
                                if (episode == startEpisode) {
                                    intent.putExtra("nextEpisode", false);
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                            setResult(RESULT_OK, intent);
                        } else if (isMovie) {
                            setResult(RESULT_OK, intent);
                        }
                    }
                    finish();
                }
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reads the source and options from the intent and starts playback before anything else: a
     * Stalker portal goes through startStalkerLogin and plays when its chain completes, every
     * other source calls playStream at once. Only then does it enter picture-in-picture, open the
     * realm, wire the buttons and spinner, and show the resume prompt when there is saved
     * progress.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        playerView = findViewById(R.id.playerView);
        // Subtitle language, decoder and caption options live in the "myiptvonline" preferences,
        // which SubtitleSearchTask also reads for its search URL.
        prefs = getSharedPreferences("myiptvonline", MODE_PRIVATE);
        Intent intent = getIntent();
        streamLink = intent.getStringExtra("link");
        audioLink = intent.getStringExtra("audio_link");
        isCatchup = intent.getBooleanExtra("catchup", false);
        filePath = intent.getStringExtra("filePath");
        isLocalFile = intent.getBooleanExtra("file", false);
        isNas = intent.getBooleanExtra("nas", false);
        isPlex = intent.getBooleanExtra("plex", false);
        isMovie = intent.getBooleanExtra("movie", false);
        isTvShow = intent.getBooleanExtra("tv", false);
        isStalker = intent.getBooleanExtra("stalker", false);
        isStalkerArchive = intent.getBooleanExtra("stalker_archive", false);
        savedProgress = intent.getIntExtra("progress", 0);
        savedPositionMillis = intent.getLongExtra("progressInMills", 0);
        embyToken = intent.getStringExtra("emby_token");
        season = intent.getIntExtra("season", -1);
        episode = intent.getIntExtra("episode", -1);
        // startEpisode stays the opening index while playNextEpisode advances episode;
        // onBackPressed compares the two.
        startEpisode = episode;
        episodeList = intent.getParcelableArrayListExtra("episode_list");
        username = intent.getStringExtra("username");
        password = intent.getStringExtra("password");
        pageUrl = intent.getStringExtra("url");
        nickname = intent.getStringExtra("nickname");
        watchedPercentage = intent.getIntExtra("percentage", 95);
        vodInfo = intent.getParcelableExtra("vod_info");
        if (vodInfo == null) {
            Log.d(logTag, "onCreate: NULL");
        }
        seriesInfo = intent.getParcelableExtra("series_data");
        title = intent.getStringExtra("name");
        String secondName = intent.getStringExtra("secondName");
        loadingBar = findViewById(R.id.progressBar);
        pauseIcon = findViewById(R.id.pauseIcon);
        subtitleLanguage = prefs.getString("subtitle_language", "eng");
        softwareDecoder = prefs.getBoolean("vod_software_decoder", false);
        alwaysShowCaptions = prefs.getBoolean("always_show_cc", false);
        captionBlackBackground = prefs.getBoolean("cc_black_background", false);
        if (softwareDecoder) {
            decoderName = "Hardware Decoder";
        }
        if (title != null) {
            TextView name = findViewById(R.id.name);
            name.setText(title);
        }
        if (secondName != null) {
            TextView secondNameView = findViewById(R.id.secondName);
            secondNameView.setText(secondName);
        } else if (episode != -1 && season != -1) {
            TextView secondNameView = findViewById(R.id.secondName);
            secondNameView.setText("S" + season + " E" + (episode + 1));
        }

        // For NAS sources the share details configure the NasHelper instance and getFileUrl(null)
        // becomes filePath; a failure leaves filePath from the extra.
        if (isNas) {
            tempDomain = intent.getStringExtra("tempDomain");
            tempFileName = intent.getStringExtra("tempFileName");
            tempHostName = intent.getStringExtra("tempHostName");
            tempShareName = intent.getStringExtra("tempSharename");
            tempFolder = intent.getStringExtra("tempFolder");
            tempUsername = intent.getStringExtra("tempUsername");
            tempPassword = intent.getStringExtra("tempPassword");
            try {
                nasHelper = NasHelper.getInstance();
                nasHelper.configure(tempDomain, tempFolder, tempShareName, tempUsername, tempPassword, tempHostName, tempFileName);
                filePath = nasHelper.getFileUrl(null).toString();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        // Catch-up and local files skip the setPlayerVolume(0) call in the play methods and the
        // picture-in-picture step below.
        if (isCatchup || isLocalFile) {
            pipEnabled = false;
        }

        if (isStalker) {
            host = intent.getStringExtra("host");
            cookies = intent.getStringExtra("cookies");
            referer = intent.getStringExtra("referer");
            server = intent.getStringExtra("server");
            command = intent.getStringExtra("cmd");
            macAddress = intent.getStringExtra("mac");
            archiveId = intent.getStringExtra("archive_id");

            // server must be an absolute URL ending in "/", which Retrofit requires of a base URL.
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(server);
            builder.addConverterFactory(GsonConverterFactory.create());

            retrofit = builder.build();
            stalkerService = retrofit.create(ClickListener.class);

            startStalkerLogin();
        } else {
            playStream(streamLink);
        }
        currentActivity = this;
        // Playback has already started muted, before the activity enters picture-in-picture (a
        // portal stream starts later and mutes itself while in picture-in-picture). pipEnabled is
        // cleared afterwards so later playStream calls keep the sound on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !isCatchup && !isLocalFile) {
            this.enterPictureInPictureMode();
            pipEnabled = false;
        }
        if (isCatchup || isLocalFile) {
            playerView.setUseController(true);
        }
        playerView.F();
        playerView.setUseController(true);
        // openRealm first runs here, after w.g0(this); until then realm is null and
        // saveWatchProgress only prints the failure.
        w.g0(this);
        openRealm();
        ImageButton subtitlesButton = findViewById(R.id.subtitleButton);
        ImageButton softwareButton = findViewById(R.id.softwareButton);
        // Calls playerView.v() and disables the controller before the subtitle panel opens, so
        // keys reach the panel.
        subtitlesButton.setOnClickListener(view -> {
            playerView.v();
            playerView.setUseController(false);
            loadSubtitles();
        });
        subtitlesButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    d.b.b.a.a tooltip = d.b.b.a.a.h(subtitlesButton);
                    tooltip.c(true, 500L);
                    tooltip.e(30);
                    tooltip.l(Color.WHITE);
                    tooltip.d(getResources().getColor(R.color.focused_button));
                    tooltip.i(d.b.b.a.a.i_2.TOP);
                    tooltip.k("Subtitles");
                    tooltip.j();
                }
            }
        });
        // The decoder change only takes effect on a new player, so the current one is released and
        // rebuilt from streamLink, the link that is playing.
        softwareButton.setOnClickListener(view -> {
            // The new choice is saved so the next playback starts with it.
            if (softwareDecoder) {
                softwareDecoder = false;
                decoderName = "Software Decoder";
                prefs.edit().putBoolean("vod_software_decoder", false).apply();
            } else {
                softwareDecoder = true;
                decoderName = "Hardware Decoder";
                prefs.edit().putBoolean("vod_software_decoder", true).apply();
            }
            releasePlayer();
            // Portal sessions replay streamLink through playStalkerStream, keeping the portal
            // headers; other sources go through playStream.
            if (isStalker) {
                playStalkerStream(streamLink);
            } else {
                playStream(streamLink);
            }
            playerView.setUseController(true);
        });
        softwareButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    d.b.b.a.a tooltip = d.b.b.a.a.h(softwareButton);
                    tooltip.c(true, 500L);
                    tooltip.e(30);
                    tooltip.l(Color.WHITE);
                    tooltip.d(getResources().getColor(R.color.focused_button));
                    tooltip.i(d.b.b.a.a.i_2.TOP);
                    // decoderName is read at focus time, so the text follows the latest toggle.
                    tooltip.k(decoderName);
                    tooltip.j();
                }
            }
        });
        setupLanguageSpinner();
        // Keeps isLanguageSpinnerFocused in step with focus for onItemSelected.
        languageSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    isLanguageSpinnerFocused = true;
                } else {
                    isLanguageSpinnerFocused = false;
                }
            }
        });
        // Shown only when both the percentage and the millisecond position are non-zero.
        if (savedProgress != 0 && savedPositionMillis != 0) {
            showResumePrompt();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player and cancels the progress timer; a cancel failure is printed and
        // ignored.
        releasePlayer();
        if (progressTimer != null) {
            try {
                progressTimer.cancel();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Handles keys only for catch-up and local files and never while the resume prompt is up;
        // the event always goes on to super.onKeyUp.
        if (isCatchup || isLocalFile) {
            LinearLayout nextEpLayout = findViewById(R.id.nextEpisodeLayout);
            LinearLayout progressDialogLayout = findViewById(R.id.progressDialogLayout);
            try {
                if (!isResumeShown) {
                    // Right or forward keys with playerView.w() false either move focus to the
                    // next-episode button when its panel is showing or pass T() + 10000 to
                    // player.Y, e.g. 60000 becomes 70000; left keys pass T() - 10000 even when
                    // that is below zero.
                    if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD) && !playerView.w()) {
                        if (nextEpLayout.getVisibility() == View.VISIBLE) {
                            Button nextEpisodeButton = findViewById(R.id.nextEpisodeButton);
                            nextEpisodeButton.requestFocus();
                        } else {
                            player.Y(player.T() + 10000);
                        }
                    } else if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD || keyCode == KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD) && !playerView.w()) {
                        player.Y(player.T() - 10000);
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                        player.y(true);
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        player.y(false);
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        // Play/pause toggles on h(): true leads to y(false), otherwise y(true).
                        if (player.h()) {
                            player.y(false);
                        } else {
                            player.y(true);
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                        // Rewind and previous pass 0 to Y, then call y(true).
                        player.Y(0);
                        player.y(true);
                    } else if (((keyCode == KeyEvent.KEYCODE_DPAD_UP) || (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) && (!playerView.w() && !isInfoShown && (vodInfo != null || seriesInfo != null))) {
                        LinearLayout subtitleMainLayout = findViewById(R.id.subtitleMainLayout);
                        LinearLayout channelMenuLayout = findViewById(R.id.channelMenuLayout);
                        if (subtitleMainLayout.getVisibility() != View.VISIBLE && channelMenuLayout.getVisibility() != View.VISIBLE) {

                            LinearLayout playerInfoLayout = findViewById(R.id.playerInfoLayout);
                            Animation slideDown = AnimationUtils.loadAnimation(getApplication(), R.anim.slide_down);
                            slideDown.setDuration(500);
                            playerInfoLayout.startAnimation(slideDown);
                            playerInfoLayout.setVisibility(View.VISIBLE);
                            showVodInfo();
                            isInfoShown = true;
                            playerView.setUseController(false);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        // Leaving picture-in-picture passes 100 to setPlayerVolume; entering it changes nothing
        // here.
        if (!isInPictureInPictureMode) {
            setPlayerVolume(100);
        }
    }

    /**
     * The realm is reopened because onStop's saveWatchProgress closed it, and the catch-up player
     * that onStop released is rebuilt from the link that was playing, at the same position.
     */
    @Override
    protected void onRestart() {
        Log.d(logTag, "onRestart: ");
        openRealm();
        // A portal that has not answered yet has no link; its answer starts the player.
        if (isCatchup && streamLink != null) {
            // The position is read from the player onStop released, before a play method replaces
            // the static field, and is then passed to the new player's Y.
            long position = player.T();
            if (isStalker) {
                playStalkerStream(streamLink);
            } else {
                playStream(streamLink);
            }
            player.Y(position);
        }
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // Only logs and calls super; no player work happens in onResume or onStart.
        Log.d(logTag, "onResume: ");
        super.onResume();
    }

    @Override
    protected void onStart() {
        Log.d(logTag, "onStart: ");
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Catch-up players are released on every stop and rebuilt by onRestart; saveWatchProgress
        // then runs for every source and leaves the realm closed.
        super.onStop();
        if (isCatchup) {
            releasePlayer();
        }
        saveWatchProgress();
    }
}
