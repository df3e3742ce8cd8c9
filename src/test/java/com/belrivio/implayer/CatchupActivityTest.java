/*
 * Robolectric tests of CatchupActivity for two account kinds, an Xtream panel and a Stalker
 * portal. Both are served by stub servers reached through url(...), and NAS features use a test
 * Samba share. Each test builds the activity from an intent, waits for background loading, then
 * drives it by focusing rows, clicking views and feeding activity results. It then checks the
 * intents started or broadcast, the "myiptvonline" preferences, the saved downloads JSON, toasts,
 * dialogs and rows in a stub TV provider.
 */
package com.belrivio.implayer;

import static com.belrivio.implayer.testutil.Stub.url;
import static com.belrivio.implayer.testutil.Stub.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.belrivio.implayer.broadcast.DownloadReceiver;
import com.belrivio.implayer.guides.CatchupGuideActivity;
import com.belrivio.implayer.testutil.Apps;
import com.belrivio.implayer.testutil.Samba;
import com.belrivio.implayer.util.FileUtils;
import com.bumptech.glide.RequestBuilder;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.share.DiskShare;
import com.lumberjacke.iMPlayer.R;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.tv.TvProvider;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.TimeZone;
import java.util.function.Function;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;

/**
 * Robolectric gives each test a fresh application, so preferences and the files dir start empty.
 * The Samba share is outside the emulated app and keeps its files between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class CatchupActivityTest {
    /**
     * The folder on the share that the NAS tests use. smb() creates it when missing, and both the
     * NAS preferences and the NAS download entries name it.
     */
    private static final String FOLDER = "implayer_catchup";

    /**
     * The password is a parameter so that "wrong" can make the login fail. catchup_type "XC"
     * selects the path-form timeshift link matched at 718.
     */
    private static Intent xtream(String password) {
        return new Intent().putExtra("url", url("xtream/")).putExtra("username", "alice").putExtra("password", password)
                .putExtra("nickname", "Home").putExtra("catchup_type", "XC");
    }

    /**
     * The MAC picks the account on the stub portal: tests use ...01 for normal use, ...02 for the
     * decoder switch and ...09 for the account that yields no channels.
     */
    private static Intent portal(String mac) {
        return new Intent().putExtra("url", url("stalker_portal/c/")).putExtra("stalker", true).putExtra("mac", mac)
                .putExtra("nickname", "Home");
    }

    private static CatchupActivity start(Intent intent) {
        // buildActivity uses this intent as is, so its component is set here. setup() then runs
        // the lifecycle through resume, while loading may still run in the background.
        intent.setClassName("com.lumberjacke.iMPlayer", CatchupActivity.class.getName());
        return Robolectric.buildActivity(CatchupActivity.class, intent).setup().get();
    }

    /** Started and its first channel's programmes shown. */
    private static CatchupActivity loaded(Intent intent) {
        CatchupActivity a = start(intent);
        // Programmes appear only after channels and their guide arrive, so waiting on this grid
        // means the whole first screen is loaded.
        waitUntil(() -> grid(a, R.id.catchUpProgramsVerticalGridView).getChildCount() > 0);
        return a;
    }

    /** Its second date focused: a past day, whole whatever the hour, where today may hold one programme or none. */
    private static CatchupActivity fullDay(CatchupActivity a) {
        // Focusing a date row, not clicking it, is what switches the programme grid to that day.
        row(a, R.id.datesGridView, 1, 0).requestFocus();
        return a;
    }

    private static SharedPreferences prefs() {
        // The activity reads its download folder, NAS and external player settings from this file.
        // Tests write it before starting the activity, or before the click that reads it.
        return RuntimeEnvironment.getApplication().getSharedPreferences("myiptvonline", Context.MODE_PRIVATE);
    }

    private static ViewGroup grid(Activity a, int id) {
        return a.findViewById(id);
    }

    private static View row(Activity a, int gridId, int index, int id) {
        View child = grid(a, gridId).getChildAt(index);
        // An id of 0 means the row view itself, used for grids whose rows are plain TextViews,
        // such as groups and dates.
        return id == 0 ? child : child.findViewById(id);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    /** The texts of a grid's rows, e.g. "City News|Stadium One". */
    private static String rows(Activity a, int gridId, int id) {
        ViewGroup g = grid(a, gridId);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < g.getChildCount(); i++) {
            // The same 0 convention applies here: for the groups grid it yields e.g. "All Channels
            // (2)|News (1)|Sports (1)".
            s.append(i == 0 ? "" : "|").append(text(id == 0 ? g.getChildAt(i) : g.getChildAt(i).findViewById(id)));
        }
        return s.toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String dialogText(int id) {
        // Reads from the most recently shown dialog, so it must be called right after the action
        // that opened the dialog.
        return text(ShadowDialog.getLatestDialog().findViewById(id));
    }

    private static Intent started(Activity a) {
        // Each call consumes one started intent, so two clicks need two calls. It returns null
        // when nothing more was started, as asserted at 975.
        return shadowOf(a).getNextStartedActivity();
    }

    private static File downloadList() {
        // This is the downloads list the activity keeps in the app's files dir, under the name it
        // uses.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "null_downloaded_list_fetch.json");
    }

    private static JSONObject entry(String title, String path, boolean nas) throws Exception {
        // Builds one saved download in the activity's format. A local entry's fileName is the
        // title plus its start millis, and its path is the file. A NAS entry uses the share file
        // name without ".mp4" for both fileName and path.
        JSONObject o = new JSONObject().put("fileName", nas ? path : title + "_1700000000000").put("title", title)
                .put("desc", "d").put("startInMills", 1700000000000L).put("downloadID", 5).put("channelName", "City News")
                .put("channelLogo", "").put("path", path).put("isNas", nas);
        // Only NAS entries get the nas_* fields, and they point at the test share and FOLDER with
        // an empty domain, which is why tempDomain is empty at 962.
        return !nas ? o : o.put("nas_hostname", Samba.HOST).put("nas_domain", "").put("nas_sharename", Samba.SHARE)
                .put("nas_username", Samba.USER).put("nas_password", Samba.PASSWORD).put("nas_folder", FOLDER);
    }

    private static void saveList(JSONObject... entries) throws Exception {
        JSONObject list = new JSONObject();
        for (int i = 0; i < entries.length; i++) {
            // Each entry goes under its own key "0", "1", … as a one-element array. This matches
            // the reads of getJSONArray("0").getJSONObject(0) elsewhere.
            list.put("" + i, new JSONArray().put(entries[i]));
        }
        FileUtils.writeJson(downloadList().getPath(), list);
    }

    /** Runs f on the test NAS share (the project's Samba, whichever worktree started it). */
    private static <T> T smb(Function<DiskShare, T> f) throws Exception {
        // Makes sure the Samba server is running before connecting.
        Samba.ensureStarted();
        try (SMBClient client = new SMBClient(); Connection c = client.connect(Samba.HOST);
             DiskShare share = (DiskShare) c.authenticate(new AuthenticationContext(Samba.USER, Samba.PASSWORD.toCharArray(), ""))
                     .connectShare(Samba.SHARE)) {
            // The folder is created so the NAS tests and settings find it even on a fresh share.
            if (!share.folderExists(FOLDER)) {
                share.mkdir(FOLDER);
            }
            // f runs while the share is open, and all three resources close as soon as it returns,
            // so f must not keep the share.
            return f.apply(share);
        }
    }

    private static boolean onNas(String name) {
        try {
            // A zero-length file does not count, so waiting on onNas waits until data has been
            // written, not just until the file was created.
            return smb(s -> s.fileExists(FOLDER + "\\" + name) && s.getFileInformation(FOLDER + "\\" + name)
                    .getStandardInformation().getEndOfFile() > 0);
        } catch (com.hierynomus.mssmb2.SMBApiException e) {
            return false; // removed between the two calls
        } catch (Exception e) {
            // Any other failure ends the test as an error.
            throw new AssertionError(e);
        }
    }

    /** The NAS download settings, on the share's folder (made if missing, as a user picks an existing one). */
    private static void nasSettings() throws Exception {
        // Runs nothing on the share; it only starts the server and creates FOLDER.
        smb(s -> null);
        // commit writes synchronously, so the activity sees these values as soon as it starts.
        prefs().edit().putBoolean("catchup_enable_nas", true).putString("catchup_nas_hostname", Samba.HOST)
                .putString("catchup_nas_share_name", Samba.SHARE).putString("catchup_nas_folder", FOLDER)
                .putString("catchup_nas_username", Samba.USER).putString("catchup_nas_password", Samba.PASSWORD).commit();
    }

    @Test
    public void xtreamListsGroupsAndChannelsWithoutHiddenOnes() {
        // Per-account settings live in preferences named after the nickname extra, "Home". This
        // hides one group, "Adult": hidden_num1 is the count and hidden1_0 the name.
        RuntimeEnvironment.getApplication().getSharedPreferences("Home", Context.MODE_PRIVATE).edit()
                .putInt("hidden_num1", 1).putString("hidden1_0", "Adult").commit();
        CatchupActivity a = loaded(xtream("alice123"));
        // The panel has three catch-up channels, as 1028 shows. With Adult hidden, the third, Late
        // Lounge, is gone, so All Channels counts 2.
        assertEquals("All Channels (2)|News (1)|Sports (1)", rows(a, R.id.groupsVerticalGridView, 0));
        assertEquals("City News|Stadium One", rows(a, R.id.channelsVerticalGridView, R.id.catchupChannelName));
        assertEquals("All Channels", text(a, R.id.categoryName));
        assertEquals("City News", text(a, R.id.channelName));
        // Loading is over once the search bar shows and the progress bar is hidden.
        assertTrue(shown(a, R.id.searchLayout) && !shown(a, R.id.progressBar));
    }

    @Test
    public void channelLogosAreTheOnesThePanelOrPortalGave() {
        // The same check runs for both account kinds, each loaded in its own activity.
        for (Intent intent : new Intent[]{xtream("alice123"), portal("00:1A:79:00:00:01")}) {
            ImageView logo = (ImageView) row(loaded(intent), R.id.channelsVerticalGridView, 0, R.id.catchupChannelLogo);
            // City News' stream_icon (panel) or logo (portal).
            waitUntil(() -> url("media/images/city-news.png").equals(RequestBuilder.fetchedUrl(logo)));
        }
    }

    @Test
    public void portalListsGroupsAndChannels() {
        CatchupActivity a = loaded(portal("00:1A:79:00:00:01"));
        // With nothing hidden, the portal lists three channels, two of them under News.
        assertEquals("All Channels (3)|News (2)|Sports (1)", rows(a, R.id.groupsVerticalGridView, 0));
        assertEquals("City News|Stadium One|World Report", rows(a, R.id.channelsVerticalGridView, R.id.catchupChannelName));
    }

    @Test
    public void groupsSearchAndVoiceSearchFilterTheChannels() {
        CatchupActivity a = loaded(xtream("alice123"));
        // Row 1 is the News group, and focusing it filters the channel list and renames the
        // header.
        row(a, R.id.groupsVerticalGridView, 1, 0).requestFocus();
        assertEquals("City News", rows(a, R.id.channelsVerticalGridView, R.id.catchupChannelName));
        assertEquals("News", text(a, R.id.categoryName));

        ((TextView) a.findViewById(R.id.searchTextView)).setText("STAD");
        // The match ignores case ("STAD" finds Stadium One), and the header switches to "Search".
        assertEquals("Stadium One", rows(a, R.id.channelsVerticalGridView, R.id.catchupChannelName));
        assertEquals("Search", text(a, R.id.categoryName));

        a.findViewById(R.id.voiceSearchButton).performClick();
        // The voice button starts speech recognition for a result, and receiveResult then feeds
        // back one spoken phrase.
        Intent voice = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        shadowOf(a).receiveResult(voice, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("late"))));
        // The phrase "late" becomes the query. Late Lounge is found although News was focused, so
        // the search covers every group.
        assertEquals("Late Lounge", rows(a, R.id.channelsVerticalGridView, R.id.catchupChannelName));

        row(a, R.id.channelsVerticalGridView, 0, 0).requestFocus();
        // DPAD_LEFT from the channel list brings back the groups panel, labelled "Channels".
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(shown(a, R.id.groupsLayout));
        assertEquals("Channels", text(a, R.id.transformationTextView));
    }

    @Test
    public void xtreamProgrammesByDayInTheDeviceZone() {
        CatchupActivity a = loaded(xtream("alice123"));
        assertTrue(grid(a, R.id.datesGridView).getChildCount() >= 3);
        row(a, R.id.datesGridView, 1, 0).requestFocus();
        String day = rows(a, R.id.catchUpProgramsVerticalGridView, R.id.catchupProgramTitle);
        // The date label ends with that day's programme count in parentheses, here compared with
        // the grid's child count.
        assertTrue(day, day.contains("Morning Report") && text(row(a, R.id.datesGridView, 1, 0)).endsWith(
                "(" + grid(a, R.id.catchUpProgramsVerticalGridView).getChildCount() + ")"));
        long now = System.currentTimeMillis();
        // This is the device zone's offset from Europe/Berlin in whole hours, truncated by integer
        // division. With Berlin one hour ahead of the device, shift is -1.
        int shift = (TimeZone.getDefault().getOffset(now) - TimeZone.getTimeZone("Europe/Berlin").getOffset(now)) / 3600000;
        String times = rows(a, R.id.catchUpProgramsVerticalGridView, R.id.catchupProgramTime);
        // Adding 24 before % 24 keeps the hour non-negative for zones west of Berlin. With shift
        // -1, the expected text is "05:00 - 11:00".
        assertTrue(times, times.contains(String.format("%02d:00 - %02d:00", (30 + shift) % 24, (36 + shift) % 24)));
    }

    @Test
    public void portalProgrammesPlayInThePlayerWithTheArchiveId() {
        // A full past day is used because today's list may be empty at this hour.
        CatchupActivity a = fullDay(loaded(portal("00:1A:79:00:00:01")));
        String titles = rows(a, R.id.catchUpProgramsVerticalGridView, R.id.catchupProgramTitle);
        assertTrue(titles, titles.contains("Evening News") || titles.contains("Midday News"));
        // Clicking the row's info area plays the programme, while the download area at 738
        // downloads it.
        row(a, R.id.catchUpProgramsVerticalGridView, 0, R.id.catchupProgramInfo).performClick();
        Intent play = started(a);
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getBooleanExtra("stalker_archive", false));
        // Portal playback passes an archive id instead of a link, with the same MAC and the
        // channel name.
        assertTrue(play.getStringExtra("archive_id"), play.getStringExtra("archive_id").matches("10\\d{10}"));
        assertEquals("00:1A:79:00:00:01", play.getStringExtra("mac"));
        assertEquals("City News", play.getStringExtra("name"));
    }

    @Test
    public void portalProgrammePlaysOnAfterTheDecoderSwitch() {
        CatchupActivity a = loaded(portal("00:1A:79:00:00:02"));
        row(a, R.id.catchUpProgramsVerticalGridView, 0, R.id.catchupProgramInfo).performClick();
        // PlayerActivityTest.playing gets the player activity for the intent the catch-up screen
        // started.
        PlayerActivity player = PlayerActivityTest.playing(started(a));
        player.findViewById(R.id.softwareButton).performClick();
        // Waits for whichever comes first, the error layout or player state 3, then requires that
        // it was not the error.
        waitUntil(() -> shown(player, R.id.errorLayout) || PlayerActivityTest.playerState() == 3);
        assertFalse(shown(player, R.id.errorLayout));
    }

    @Test
    public void xtreamProgrammePlaysInThePlayerOrTheChosenApp() throws Exception {
        CatchupActivity a = loaded(xtream("alice123"));
        row(a, R.id.catchUpProgramsVerticalGridView, 0, R.id.catchupProgramInfo).performClick();
        Intent play = started(a);
        String link = play.getStringExtra("link");
        // Expected form: base, then timeshift/user/password/minutes/start/stream 1001.ts, where
        // start is "YYYY-MM-D:H-M" with an unpadded day.
        assertTrue(link, link.matches(url("xtream/") + "timeshift/alice/alice123/\\d+/\\d{4}-\\d\\d-\\d+:\\d+-\\d+/1001\\.ts"));
        // The stub panel actually serves this link.
        assertEquals(200, ((HttpURLConnection) new URL(link).openConnection()).getResponseCode());
        assertTrue(play.getBooleanExtra("catchup", false));
        // The programme title travels as secondName next to the channel name.
        assertEquals(text(row(a, R.id.catchUpProgramsVerticalGridView, 0, R.id.catchupProgramTitle)), play.getStringExtra("secondName"));

        prefs().edit().putString("default_player_catchup", Apps.PLAYER).commit();
        row(a, R.id.catchUpProgramsVerticalGridView, 0, R.id.catchupProgramInfo).performClick();
        Intent view = started(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Apps.PLAYER, view.getPackage());
        assertEquals(link, view.getDataString());
        assertEquals("video/*", view.getType());
    }

    @Test
    public void localDownloadGoesThroughTheQueueAndIsListedAndMarked() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads");
        // The local folder must be set before the activity starts, so the download goes to this
        // folder and not to the NAS.
        prefs().edit().putString("catchup_download_dir", dir.getPath()).commit();
        CatchupActivity a = fullDay(loaded(xtream("alice123")));
        String title = text(row(a, R.id.catchUpProgramsVerticalGridView, 0, R.id.catchupProgramTitle));
        row(a, R.id.catchUpProgramsVerticalGridView, 0, R.id.catchupProgramDownload).performClick();
        // The list file first appears when the download is queued.
        waitUntil(() -> downloadList().exists());
        JSONObject saved = FileUtils.readJson(downloadList().getPath()).getJSONArray("0").getJSONObject(0);
        File file = new File(saved.getString("path"));
        assertEquals(title, saved.getString("title"));
        // The file is named after the programme title plus digits and ".mp4", inside the chosen
        // folder.
        assertTrue(file.getName(), file.getName().matches(title + "_\\d+\\.mp4") && file.getParentFile().equals(dir));
        // Then waits until data has been written to it.
        waitUntil(() -> file.length() > 0);

        a.findViewById(R.id.downloadManagerButton).performClick();
        assertTrue(shown(a, R.id.catchupDownloadManager));
        assertEquals(title, text(row(a, R.id.downloderVerticalGridView, 0, R.id.downloadTitle)));
        // The manager row's state changes to "Downloaded" once the transfer ends.
        waitUntil(() -> text(row(a, R.id.downloderVerticalGridView, 0, R.id.downloadState)).equals("Downloaded"));

        // A fresh activity rereads the list and marks only the downloaded programme, row 0, so the
        // marks follow the saved list and not the grid position.
        CatchupActivity again = fullDay(loaded(xtream("alice123")));
        assertEquals(View.VISIBLE, row(again, R.id.catchUpProgramsVerticalGridView, 0, R.id.catchupProgramDownloaded).getVisibility());
        assertEquals(View.GONE, row(again, R.id.catchUpProgramsVerticalGridView, 1, R.id.catchupProgramDownloaded).getVisibility());
    }

    @Test
    public void nasDownloadGoesToTheReceiverWhichWritesToTheShare() throws Exception {
        // With NAS enabled before the start, the download is not run by the activity but broadcast
        // to DownloadReceiver.
        nasSettings();
        CatchupActivity a = loaded(xtream("alice123"));
        row(a, R.id.catchUpProgramsVerticalGridView, 0, R.id.catchupProgramDownload).performClick();
        // The first broadcast must target the receiver explicitly. Its "program" extra is the
        // share file name without ".mp4", as checked at 767.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(DownloadReceiver.class.getName(), sent.getComponent().getClassName());
        String program = sent.getStringExtra("program");
        assertTrue(sent.getStringExtra("link").startsWith(url("xtream/timeshift/")));
        // The list records the entry as a NAS download even before the receiver finishes.
        assertTrue(FileUtils.readJson(downloadList().getPath()).getJSONArray("0").getJSONObject(0).getBoolean("isNas"));
        // Waits on the receiver's own state for that programme, then checks that the share holds
        // data.
        waitUntil(() -> "Downloaded".equals(DownloadReceiver.state(program)));
        assertTrue(onNas(program + ".mp4"));
    }

    @Test
    public void portalDownloadTakesTheArchiveLinkToTheFolderAndTheShare() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads");
        prefs().edit().putString("catchup_download_dir", dir.getPath()).commit();
        CatchupActivity a = fullDay(loaded(portal("00:1A:79:00:00:01")));
        row(a, R.id.catchUpProgramsVerticalGridView, 0, R.id.catchupProgramDownload).performClick();
        waitUntil(() -> downloadList().exists());
        File file = new File(FileUtils.readJson(downloadList().getPath()).getJSONArray("0").getJSONObject(0).getString("path"));
        // This covers the local half: the portal's archive link is downloaded into the folder.
        waitUntil(() -> file.length() > 0);
        CatchupActivity again = fullDay(loaded(portal("00:1A:79:00:00:01")));
        assertEquals(View.VISIBLE, row(again, R.id.catchUpProgramsVerticalGridView, 0, R.id.catchupProgramDownloaded).getVisibility());

        nasSettings();
        // After switching to NAS, row 1 is downloaded, a different programme from the local one at
        // row 0, in a freshly loaded activity.
        row(fullDay(loaded(portal("00:1A:79:00:00:01"))), R.id.catchUpProgramsVerticalGridView, 1, R.id.catchupProgramDownload).performClick();
        // Unlike 761, the broadcast comes later here, so the test waits for it.
        waitUntil(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        String program = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getStringExtra("program");
        waitUntil(() -> "Downloaded".equals(DownloadReceiver.state(program)));
        assertTrue(onNas(program + ".mp4"));
    }

    @Test
    public void downloadManagerPlaysAndRemovesLocalAndNasDownloads() throws Exception {
        File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Night Desk_1700000000000.mp4");
        Files.write(local.toPath(), new byte[]{1, 2, 3});
        smb(s -> {
            // FILE_OVERWRITE_IF creates or truncates the file, so repeated runs on the persistent
            // share work. The three bytes make onNas count it.
            try (com.hierynomus.smbj.share.File f = s.openFile(FOLDER + "\\Goals Tonight_1612.mp4", EnumSet.of(AccessMask.GENERIC_ALL),
                    null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OVERWRITE_IF, null); OutputStream out = f.getOutputStream()) {
                out.write(new byte[]{1, 2, 3});
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return null;
        });
        // Night Desk (local) is row 0 and Goals Tonight (NAS) is row 1.
        saveList(entry("Night Desk", local.getPath(), false), entry("Goals Tonight", "Goals Tonight_1612", true));
        // start, not loaded: the manager works from the saved list without programmes.
        CatchupActivity a = start(xtream("alice123"));
        a.findViewById(R.id.downloadManagerButton).performClick();
        assertEquals("Night Desk|Goals Tonight", rows(a, R.id.downloderVerticalGridView, R.id.downloadTitle));
        waitUntil(() -> text(row(a, R.id.downloderVerticalGridView, 0, R.id.downloadState)).equals("Downloaded"));
        // A NAS download shows "On the NAS" instead of a downloaded state.
        assertEquals("On the NAS", text(row(a, R.id.downloderVerticalGridView, 1, R.id.downloadState)));

        row(a, R.id.downloderVerticalGridView, 0, R.id.downloadInfo).performClick();
        Intent play = started(a);
        // A local row plays its path with the file flag.
        assertEquals(local.getPath(), play.getStringExtra("filePath"));
        assertTrue(play.getBooleanExtra("file", false));
        row(a, R.id.downloderVerticalGridView, 1, R.id.downloadInfo).performClick();
        play = started(a);
        assertTrue(play.getBooleanExtra("nas", false));
        // A NAS row plays with the nas extras, where tempFileName is the entry's path plus ".mp4".
        assertEquals("Goals Tonight_1612.mp4", play.getStringExtra("tempFileName"));
        assertEquals(FOLDER, play.getStringExtra("tempFolder"));

        // Row 1 is removed first so that the local row stays at index 0. The NAS removal runs in
        // the background, so the test waits for the file to go.
        row(a, R.id.downloderVerticalGridView, 1, R.id.downloadRemoveButton).performClick();
        waitUntil(() -> !onNas("Goals Tonight_1612.mp4"));
        row(a, R.id.downloderVerticalGridView, 0, R.id.downloadRemoveButton).performClick();
        // Local removal is checked at once, without waiting, then the toast.
        assertFalse(local.exists());
        assertEquals("File deleted successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, grid(a, R.id.downloderVerticalGridView).getChildCount());
        // The saved list ends as an empty JSON object.
        assertEquals(0, FileUtils.readJson(downloadList().getPath()).length());
    }

    @Test
    public void externalPlayerIsChosenAndCleared() {
        // Installs one video player app, the only entry the chooser is expected to list.
        Apps.installVideoPlayer();

        CatchupActivity a = start(xtream("alice123"));
        a.findViewById(R.id.settingsButton).performClick();
        a.findViewById(R.id.externalPlayerLayout).performClick();
        ViewGroup players = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        assertEquals(1, players.getChildCount());
        assertEquals("Video", text(players.getChildAt(0).findViewById(R.id.appName)));
        players.getChildAt(0).performClick();
        // Picking the app stores its package as the catch-up player.
        assertEquals(Apps.PLAYER, prefs().getString("default_player_catchup", ""));
        assertEquals("Player is set successfully", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.clearPlayerLayout).performClick();
        // The default "x" shows the key was kept and set to "", not removed.
        assertEquals("", prefs().getString("default_player_catchup", "x"));
    }

    @Test
    public void localFolderComesFromThePicker() {
        CatchupActivity a = start(xtream("alice123"));
        a.findViewById(R.id.settingsButton).performClick();
        // "None" is shown while no folder is set.
        assertEquals("None", text(a, R.id.directoryTextView));
        a.findViewById(R.id.downloadDirLayout).performClick();
        assertEquals("Download Directory", dialogText(R.id.title));
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(FilePickerActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(1, pick.getIntExtra("nononsense.intent.MODE", 0));
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "catchup");
        // The picker's result carries a file Uri, and its path becomes the download folder and the
        // label.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dir)));
        assertEquals(dir.getPath(), prefs().getString("catchup_download_dir", ""));
        assertEquals(dir.getPath(), text(a, R.id.directoryTextView));
        // The default true shows the key was written as false: choosing a local folder turns NAS
        // off.
        assertFalse(prefs().getBoolean("catchup_enable_nas", true));
    }

    @Test
    public void nasSetupListsTheFoldersTestsOneAndSavesIt() throws Exception {
        // Creates FOLDER so it appears in the listing.
        smb(s -> s.folderExists(FOLDER));
        CatchupActivity a = start(xtream("alice123"));
        a.findViewById(R.id.settingsButton).performClick();
        a.findViewById(R.id.nasLayout).performClick();
        assertTrue(shown(a, R.id.nasDirLayout));
        ((TextView) a.findViewById(R.id.newHostNameEdit)).setText(Samba.HOST);
        ((TextView) a.findViewById(R.id.newNasUsernameEdit)).setText(Samba.USER);
        ((TextView) a.findViewById(R.id.newNasPasswordEdit)).setText(Samba.PASSWORD);
        // The folder listing opens in a new dialog after a background fetch, so the test waits
        // until the latest dialog differs from the one before saving.
        Dialog before = ShadowDialog.getLatestDialog();
        a.findViewById(R.id.nasSaveButton).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != before);
        assertEquals("Choose directory", dialogText(R.id.title));
        ViewGroup folders = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dirView)).getChildAt(0);
        View folder = null;
        for (int i = 0; i < folders.getChildCount(); i++) {
            // Folders are listed as "share/folder".
            if (text(folders.getChildAt(i).findViewById(R.id.directoryName)).equals(Samba.SHARE + "/" + FOLDER)) {
                folder = folders.getChildAt(i);
            }
        }
        // test.txt may remain from an earlier run on the persistent share. Deleting it first means
        // onNas at 894 proves this test wrote it.
        smb(s -> {
            if (s.fileExists(FOLDER + "\\test.txt")) {
                s.rm(FOLDER + "\\test.txt");
            }
            return null;
        });
        // The test button writes test.txt into the folder and reports success in a toast.
        folder.findViewById(R.id.directoryTestButton).performClick();
        waitUntil(() -> "Everything is good, you can select the folder".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(onNas("test.txt"));

        // The use button saves the NAS settings, turns NAS on and closes the setup layout.
        folder.findViewById(R.id.directoryUseButton).performClick();
        assertTrue(prefs().getBoolean("catchup_enable_nas", false));
        assertEquals(Samba.SHARE, prefs().getString("catchup_nas_share_name", ""));
        assertEquals(FOLDER, prefs().getString("catchup_nas_folder", ""));
        assertEquals(Samba.HOST, prefs().getString("catchup_nas_hostname", ""));
        // The label shows "(NAS) /" followed by the share name.
        assertEquals("(NAS) /" + Samba.SHARE, text(a, R.id.directoryTextView));
        assertFalse(shown(a, R.id.nasDirLayout));
    }

    /** The TV provider's rows of the table, one string per row from the column. */
    private static java.util.List<String> tv(Uri table, String column) {
        java.util.List<String> out = new ArrayList<>();
        // A null projection returns every column, and try-with-resources closes the cursor.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, null, null, null)) {
            while (c.moveToNext()) {
                out.add(c.getString(c.getColumnIndexOrThrow(column)));
            }
        }
        return out;
    }

    @Test
    public void tvChannelIsCreatedKeptInStepAndDeleted() throws Exception {
        // Registers the stub TV provider under the real TvContract authority, so the activity's
        // channel and programme writes land there.
        Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        // Marks the guide as already shown, as after a first run (see 975), so no guide screen is
        // started.
        prefs().edit().putBoolean("catchup_guide", true).commit();
        File first = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.mp4");
        Files.write(first.toPath(), new byte[]{1});
        // Evening News points at a missing file, yet 929 still expects two programmes: entries
        // become rows whether or not the file exists.
        saveList(entry("Night Desk", first.getPath(), false), entry("Evening News", "/missing.mp4", false));
        CatchupActivity a = start(xtream("alice123"));
        a.findViewById(R.id.settingsButton).performClick();
        ((Switch) a.findViewById(R.id.buildChannelSwitch)).setChecked(true);
        // The switch takes effect in the background, so the test waits for the preference.
        waitUntil(() -> prefs().getBoolean("catchup_channel_enabled", false));
        // The channel is named after the account nickname plus " Downloaded Catch-Up".
        assertEquals(Arrays.asList("Home Downloaded Catch-Up"), tv(TvContract.Channels.CONTENT_URI, TvContract.Channels.COLUMN_DISPLAY_NAME));
        java.util.List<String> programs = tv(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION);
        assertEquals(2, programs.size());
        assertTrue(programs.get(0).startsWith("Night Desk ") && programs.get(1).startsWith("Evening News "));
        // The intent URI is parsed back. The local row opens the player on its file path.
        Intent open = Intent.parseUri(tv(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_INTENT_URI).get(0), 0);
        assertEquals(first.getPath(), open.getStringExtra("filePath"));
        waitUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        // The activity then asks the system to make the channel browsable.
        assertEquals("android.media.tv.action.REQUEST_CHANNEL_BROWSABLE", shadowOf(a).getNextStartedActivityForResult().intent.getAction());

        // Back closes the settings panel, as 1055 shows.
        a.onBackPressed();
        a.findViewById(R.id.downloadManagerButton).performClick();
        // Removing row 1, Evening News, also removes its programme from the channel.
        row(a, R.id.downloderVerticalGridView, 1, R.id.downloadRemoveButton).performClick();
        programs = tv(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION);
        assertEquals(1, programs.size());
        assertTrue(programs.get(0).startsWith("Night Desk "));

        a.findViewById(R.id.settingsButton).performClick();
        ((Switch) a.findViewById(R.id.buildChannelSwitch)).setChecked(false);
        // Switching off deletes the channel and every programme and clears the preference.
        assertTrue(tv(TvContract.Channels.CONTENT_URI, TvContract.Channels.COLUMN_DISPLAY_NAME).isEmpty());
        assertTrue(tv(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_TITLE).isEmpty());
        assertFalse(prefs().getBoolean("catchup_channel_enabled", true));
    }

    @Test
    public void tvChannelRowOfANasDownloadPlaysTheFileOnTheShare() throws Exception {
        Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        prefs().edit().putBoolean("catchup_guide", true).commit();
        saveList(entry("Goals Tonight", "Goals Tonight_1612", true));
        CatchupActivity a = start(xtream("alice123"));
        a.findViewById(R.id.settingsButton).performClick();
        ((Switch) a.findViewById(R.id.buildChannelSwitch)).setChecked(true);
        waitUntil(() -> prefs().getBoolean("catchup_channel_enabled", false));
        Intent open = Intent.parseUri(tv(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_INTENT_URI).get(0), 0);
        assertEquals(PlayerActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("nas", false));
        // NAS rows carry the share connection as the player's temp* extras. The empty domain from
        // entry() gives the "||" in the joined string.
        assertEquals(Samba.HOST + "|" + Samba.SHARE + "|" + FOLDER + "|" + Samba.USER + "|" + Samba.PASSWORD + "||Goals Tonight_1612.mp4",
                String.join("|", open.getStringExtra("tempHostName"), open.getStringExtra("tempSharename"), open.getStringExtra("tempFolder"),
                        open.getStringExtra("tempUsername"), open.getStringExtra("tempPassword"), open.getStringExtra("tempDomain"),
                        open.getStringExtra("tempFileName")));
    }

    @Test
    public void guideOnFirstRunAndFromSettingsAndTheNavigationButtons() {
        CatchupActivity a = loaded(xtream("alice123"));
        // The first load starts the guide, and the settings entry starts it again.
        assertEquals(CatchupGuideActivity.class.getName(), started(a).getComponent().getClassName());
        a.findViewById(R.id.settingsButton).performClick();
        a.findViewById(R.id.guideLayout).performClick();
        assertEquals(CatchupGuideActivity.class.getName(), started(a).getComponent().getClassName());
        // A second load in the same test starts nothing, since the first run was recorded.
        assertNull(started(loaded(xtream("alice123"))));

        CatchupActivity vod = start(xtream("alice123"));
        vod.findViewById(R.id.vodButton).performClick();
        Intent movies = started(vod);
        // The movies button passes the panel's player_api.php link with the account, then finishes
        // the catch-up screen.
        assertEquals(url("xtream/") + "player_api.php", movies.getStringExtra("vod_link"));
        assertEquals("alice", movies.getStringExtra("username"));
        assertEquals("Home", movies.getStringExtra("nickname"));
        assertTrue(vod.isFinishing());

        CatchupActivity live = start(xtream("alice123"));
        live.findViewById(R.id.liveTvButton).performClick();
        // The live TV button returns RESULT_OK with "catchup" as the result to the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(live).getResultCode());
        assertEquals("catchup", shadowOf(live).getResultIntent().getStringExtra("result"));

        CatchupActivity close = start(xtream("alice123"));
        close.findViewById(R.id.closeButton).performClick();
        assertTrue(close.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndCancelLeaves() {
        CatchupActivity a = start(xtream("wrong"));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        // A failed login ends in the same error dialog as a portal with no catch-up channels.
        assertEquals("No channels with catch-up were found!", dialogText(R.id.descTextView));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        // Cancel finishes the screen with the "catchup" result.
        assertTrue(a.isFinishing());
        assertEquals("catchup", shadowOf(a).getResultIntent().getStringExtra("result"));
    }

    /** A panel that hands each request to the stand-in, but fails the login (the request with no action). */
    private static String panelWithoutLogin() throws Exception {
        // Port 0 lets the system pick a free loopback port.
        HttpServer panel = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        panel.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            byte[] reply = new byte[0];
            // Only requests whose body holds "action=" are forwarded as POSTs, with the same path
            // and body, to the stub panel.
            if (new String(body, StandardCharsets.UTF_8).contains("action=")) {
                HttpURLConnection c = (HttpURLConnection) new URL(url("xtream") + ex.getRequestURI()).openConnection();
                c.setDoOutput(true);
                c.getOutputStream().write(body);
                reply = c.getInputStream().readAllBytes();
            }
            // Other requests get 500 with no body; -1 tells HttpServer there is no response body.
            ex.sendResponseHeaders(reply.length == 0 ? 500 : 200, reply.length == 0 ? -1 : reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        panel.start();
        return "http://127.0.0.1:" + panel.getAddress().getPort() + "/";
    }

    @Test
    public void channelsStayWhenTheServerInfoRequestFails() throws Exception {
        CatchupActivity a = loaded(xtream("alice123").putExtra("url", panelWithoutLogin()));
        // The channel list does not depend on the failed request; all three channels show, since
        // nothing is hidden here.
        assertEquals("City News|Stadium One|Late Lounge", rows(a, R.id.channelsVerticalGridView, R.id.catchupChannelName));
    }

    @Test
    public void blockedPortalAccountShowsTheError() {
        start(portal("00:1A:79:00:00:09"));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("No channels with catch-up were found!", dialogText(R.id.descTextView));
    }

    @Test
    public void downloadNeedsAFolderAndTheManagerNeedsDownloads() {
        CatchupActivity a = loaded(xtream("alice123"));
        row(a, R.id.catchUpProgramsVerticalGridView, 0, R.id.catchupProgramDownload).performClick();
        // Without a download folder, a click on download only opens this dialog.
        assertEquals("Please set a download directory first at settings", dialogText(R.id.descTextView));
        a.findViewById(R.id.downloadManagerButton).performClick();
        // With no saved list the manager shows this dialog, and neither action creates the list
        // file.
        assertEquals("No downloads were found!", dialogText(R.id.descTextView));
        assertFalse(downloadList().exists());
    }

    @Test
    public void backClosesTheNasSetupThenSettingsThenLeaves() {
        CatchupActivity a = start(xtream("alice123"));
        a.findViewById(R.id.settingsButton).performClick();
        a.findViewById(R.id.nasLayout).performClick();
        // Each Back closes one layer: the NAS setup, then settings.
        a.onBackPressed();
        assertTrue(shown(a, R.id.settingsLayout) && !shown(a, R.id.nasDirLayout));
        a.onBackPressed();
        assertFalse(shown(a, R.id.settingsLayout));
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // The last Back leaves with the same "catchup" result as the live TV button and Cancel.
        assertEquals("catchup", shadowOf(a).getResultIntent().getStringExtra("result"));
    }
}
