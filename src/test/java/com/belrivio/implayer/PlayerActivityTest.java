/*
 * Runs PlayerActivity under Robolectric and checks playback, error panels, resume prompts,
 * returned results, side menus, subtitles, portal sources and NAS sources. The builders movie,
 * series and portal put together the extras each kind of source needs, and url turns a stub path
 * into a link that can be opened. start builds the activity and runs it to the resumed state;
 * playing then waits until the player is ready or the error panel shows. The player lives in a
 * static field of PlayerActivity that outlasts any one activity, so the helpers reach it by
 * reflection, and playing clears it first so that a player left over from an earlier test cannot
 * satisfy the wait. Main-looper time is moved forward by hand with advance, so timers and
 * countdowns fire without real waiting.
 */
package com.belrivio.implayer;

import static com.belrivio.implayer.testutil.Stub.url;
import static com.belrivio.implayer.testutil.Stub.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrivio.implayer.data.Episode;
import com.belrivio.implayer.data.VodInfo;
import com.belrivio.implayer.testutil.Apps;
import com.belrivio.implayer.testutil.Samba;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.lumberjacke.iMPlayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Stub path of the sample movie. Most tests stream it, and some copy its bytes to a local file
     * or to the share.
     */
    private static final String MOVIE = "media/vod/the-long-road.mp4";
    /**
     * MAC value that portal sends both as the mac extra and inside the cookie string.
     */
    private static final String PORTAL = "00:1A:79:00:00:01";

    private static Intent movie(String link) {
        // catchup and name are set on every movie. The name is what the title, menu and subtitle
        // assertions expect to see.
        return new Intent().putExtra("link", url(link)).putExtra("catchup", true).putExtra("name", "The Long Road");
    }

    /**
     * Builds a two-episode series intent whose link points at the file of the given zero-based
     * episode. Episode 0 gives "300110" + 1 = ".../3001101.mp4", and episode 1 gives
     * ".../3001102.mp4".
     */
    private static Intent series(int episode) {
        ArrayList<Episode> episodes = new ArrayList<>();
        // These ids match the file names the link builds, so the episode index and the list entry
        // refer to the same file.
        for (String id : new String[]{"3001101", "3001102"}) {
            Episode e = new Episode();
            e.setId(id);
            e.setExtension("mp4");
            episodes.add(e);
        }
        // Season is 1 and episode is the zero-based index. Later assertions read index 1 as "S1
        // E2".
        return new Intent().putExtra("link", url("xtream/series/alice/alice123/300110" + (episode + 1) + ".mp4"))
                .putExtra("catchup", true).putExtra("tv", true).putExtra("name", "Harbour Lights")
                .putExtra("season", 1).putExtra("episode", episode).putParcelableArrayListExtra("episode_list", episodes)
                .putExtra("url", url("xtream/player_api.php")).putExtra("username", "alice").putExtra("password", "alice123");
    }

    private static Intent portal() {
        // Carries no cmd or archive extras. Callers add those to pick a live channel or an
        // archived programme.
        return new Intent().putExtra("stalker", true).putExtra("server", url("stalker_portal/server/"))
                .putExtra("referer", url("stalker_portal/c/")).putExtra("host", "127.0.0.1").putExtra("mac", PORTAL)
                .putExtra("cookies", "mac=" + PORTAL + "; stb_lang=en; timezone=UTC");
    }

    private static ActivityController<PlayerActivity> start(Intent intent) {
        // Names the component explicitly so the intent given to the activity matches an intent
        // that resolved to PlayerActivity.
        intent.setClassName(RuntimeEnvironment.getApplication(), PlayerActivity.class.getName());
        // setup runs the activity through create, start and resume, so the layout and the player
        // exist when this returns.
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    /** Started and playing; a player left by an earlier test is dropped first, so a portal's own is awaited. */
    static PlayerActivity playing(Intent intent) {
        try {
            // The field is static, so set(null, null) drops any player left by an earlier test.
            // Without this, playerState could report that old player as ready.
            playerField().set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        PlayerActivity activity = start(intent).get();
        // && binds tighter than ||. The wait ends on the error panel, or on the progress bar being
        // hidden while the player is in ExoPlayer's ready state (3).
        waitUntil(() -> shown(activity, R.id.errorLayout) || !shown(activity, R.id.progressBar) && playerState() == 3);
        // A wait that ended on the error panel fails the test here, so callers always get a
        // playing activity.
        assertFalse(shown(activity, R.id.errorLayout));
        return activity;
    }

    private static java.lang.reflect.Field playerField() throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared on PlayerActivity itself. setAccessible lets
        // the test read the field whatever its access modifier.
        java.lang.reflect.Field field = PlayerActivity.class.getDeclaredField("player");
        field.setAccessible(true);
        return field;
    }

    static int playerState() {
        try {
            Object player = playerField().get(null);
            // Returns 0 when no player exists yet. Every wait for 3 therefore keeps polling until
            // the activity has made its player.
            return player == null ? 0 : (int) player.getClass().getMethod("getPlaybackState").invoke(player);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become AssertionError, so a renamed field fails the test instead
            // of adding checked exceptions to every caller.
            throw new AssertionError(e);
        }
    }

    /**
     * Reads a named instance field of one activity, unlike playerField, which reads the shared
     * static player.
     */
    private static Object field(PlayerActivity activity, String name) {
        try {
            java.lang.reflect.Field field = PlayerActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The tracks of a renderer (0 video, 1 audio, 2 text) that the sources being played gave. */
    private static int tracks(PlayerActivity activity, int renderer) {
        return ((DefaultTrackSelector) field(activity, "trackSelector")).g().f(renderer).c;
    }

    private static boolean shown(Activity activity, int id) {
        // findViewById returns null for an id missing from the layout, so a wrong id shows up as a
        // NullPointerException.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void key(Activity activity, int keyCode) {
        // Only onKeyUp is called, with an up event, so the tests exercise the activity's key-up
        // handling without going through dispatch.
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    static void longPressSelect(Activity activity) {
        // A down event flagged FLAG_LONG_PRESS with repeat count 1 goes through dispatchKeyEvent,
        // so the activity's full dispatch path decides what a long select does.
        // RecordingActivityTest also uses this helper.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1, 0, 0, 0,
                KeyEvent.FLAG_LONG_PRESS));
    }

    /** Back until the activity finishes, returning its result. */
    private static Intent backToResult(PlayerActivity activity) {
        // An open menu or prompt may use up the first back presses. The limit of five stops the
        // loop if back never finishes the activity, and the assertion below then fails.
        for (int i = 0; i < 5 && !activity.isFinishing(); i++) {
            activity.onBackPressed();
        }
        assertTrue(activity.isFinishing());
        // The result intent is whatever the activity set before it finished, including the
        // progress and episode extras later tests read.
        return shadowOf(activity).getResultIntent();
    }

    private static void advance(long millis) {
        // Runs every main-looper task due within the window and moves the looper clock forward by
        // that amount.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * The pause key must show the pause icon after normal playback starts.
     */
    @Test
    public void streamPlaysThenPausesOnTheRemote() {
        PlayerActivity activity = playing(movie(MOVIE));
        assertEquals("The Long Road", text(activity, R.id.name));
        key(activity, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertTrue(shown(activity, R.id.pauseIcon));
    }

    @Test
    public void badLinkShowsTheErrorPanel() {
        PlayerActivity activity = start(movie("media/vod/missing.mp4")).get();
        waitUntil(() -> shown(activity, R.id.errorLayout));
        // The message is matched exactly, including the space after 404.
        assertEquals("Error: Source exception, 404 ", text(activity, R.id.playerErrorTextView));
    }

    @Test
    public void hlsStreamPlays() {
        playing(movie("media/vod/harbour-lights-s01e03.m3u8"));
    }

    @Test
    public void separateAudioLinkIsOpenedToo() {
        // The main link plays but the separate audio link returns 404. The error panel can only
        // appear if that audio link is really opened.
        PlayerActivity activity = start(movie(MOVIE).putExtra("audio_link", url("media/vod/missing.m4a"))).get();
        waitUntil(() -> shown(activity, R.id.errorLayout));
    }

    @Test
    public void localFilePlaysAndBackCloses() throws Exception {
        // A temp copy of the stub movie. With file true and filePath set, the activity plays from
        // disk, not from a link.
        File file = File.createTempFile("recording", ".mp4");
        try (InputStream in = new URL(url(MOVIE)).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        PlayerActivity activity = playing(new Intent().putExtra("file", true).putExtra("filePath", file.getPath()));
        backToResult(activity);
    }

    @Test
    public void pictureInPictureStartsMutedAndUnmutesWhenExpanded() throws Exception {
        // This intent has no catchup or name. The player must be at volume 0 right after start,
        // and at 100 once the activity is told it has left picture-in-picture.
        PlayerActivity activity = playing(new Intent().putExtra("link", url(MOVIE)));
        assertEquals(0f, volume(), 0f);
        activity.onPictureInPictureModeChanged(false, activity.getResources().getConfiguration());
        assertEquals(100f, volume(), 0f);
    }

    /**
     * Reads the volume of the static player by reflection, like playerState does for the playback
     * state.
     */
    private static float volume() throws Exception {
        Object player = playerField().get(null);
        return (float) player.getClass().getMethod("getVolume").invoke(player);
    }

    @Test
    public void resumePromptCountsDownAndResumeSeeks() {
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s and so "01:02:05" in the prompt.
        PlayerActivity activity = playing(movie(MOVIE).putExtra("movie", true).putExtra("progress", 60)
                .putExtra("progressInMills", 3725000L));
        // One second of looper time lets the prompt text appear. Only the part before "(" is
        // checked, because the rest changes as the countdown ticks.
        advance(1000);
        assertTrue(text(activity, R.id.progressDialogTextView).startsWith("Would you like to resume from 01:02:05 ? ("));
        activity.findViewById(R.id.progressDialogYes).performClick();
        // Checked with >= because playback goes on past the seek point before back is pressed.
        assertTrue(backToResult(activity).getLongExtra("progressInMills", 0) >= 3725000L);
    }

    @Test
    public void closingTheResumePromptKeepsTheStart() {
        PlayerActivity activity = playing(movie(MOVIE).putExtra("movie", true).putExtra("progress", 60)
                .putExtra("progressInMills", 3725000L));
        // Closing the prompt and then letting 10 s pass must leave the position below the resume
        // point, so the countdown must not seek by itself.
        activity.findViewById(R.id.progressDialogClose).performClick();
        advance(10000);
        assertTrue(backToResult(activity).getLongExtra("progressInMills", -1) < 3725000L);
    }

    @Test
    public void movieProgressIsReturnedAndStored() throws Exception {
        // movie true turns on progress reporting. After 54 s of looper time, the result must
        // report progress 1 under the given name.
        ActivityController<PlayerActivity> controller = start(movie(MOVIE).putExtra("movie", true));
        PlayerActivity activity = controller.get();
        waitUntil(() -> playerState() == 3);
        advance(54000);
        Intent result = backToResult(activity);
        assertEquals("The Long Road", result.getStringExtra("name"));
        assertEquals(1, result.getIntExtra("progress", -1));
        // progress.json is read only after pause and stop, once the stored progress has been
        // written.
        controller.pause().stop();
        String stored = new String(Files.readAllBytes(new File(activity.getFilesDir(), "progress.json").toPath()));
        // stored is also the failure message, so a mismatch prints the whole file.
        assertTrue(stored, stored.contains("\"WatchedMovie\":{\"The Long Road\":{\"name\":\"The Long Road\",\"progress\":1"));
    }

    @Test
    public void catchupPlaysOnWhereItWasWhenTheUserComesBack() throws Exception {
        // This test calls start instead of playing, so it clears the shared player itself.
        playerField().set(null, null);
        ActivityController<PlayerActivity> controller = start(movie(MOVIE));
        waitUntil(() -> playerState() == 3);
        advance(20000);
        // A full leave-and-return lifecycle after 20 s of playback. The player must then be ready
        // again, at or past the point it had reached.
        controller.pause().stop().restart().start().resume();
        waitUntil(() -> playerState() == 3);
        Object player = playerField().get(null);
        assertTrue((long) player.getClass().getMethod("T").invoke(player) >= 20000);
    }

    @Test
    public void decoderSwitchStopsTheEarlierNextEpisodeTimer() {
        PlayerActivity activity = playing(series(0));
        Timer first = (Timer) field(activity, "progressTimer");
        activity.findViewById(R.id.softwareButton).performClick();
        // Timer.schedule throws IllegalStateException on a cancelled Timer. The throw therefore
        // proves the decoder switch cancelled the first timer and did not just replace the field.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void nextEpisodePromptPlaysTheNextEpisode() {
        // With percentage 0, the test expects the next-episode prompt while it only waits, without
        // moving the clock.
        PlayerActivity activity = playing(series(0).putExtra("percentage", 0));
        waitUntil(() -> shown(activity, R.id.nextEpisodeLayout));
        activity.findViewById(R.id.nextEpisodeButton).performClick();
        waitUntil(() -> playerState() == 3 || shown(activity, R.id.errorLayout));
        assertFalse(shown(activity, R.id.errorLayout));
        // "S1 E2" is season 1 with zero-based index 1 shown as 2, matching generatedName "Harbour
        // Lights S1E2".
        assertEquals("S1 E2", text(activity, R.id.secondName));
        Intent result = backToResult(activity);
        assertEquals("Harbour Lights S1E2", result.getStringExtra("generatedName"));
        // The returned season extra is expected to be 0, although the intent passed season 1.
        assertEquals(0, result.getIntExtra("season", -1));
        assertTrue(result.getBooleanExtra("nextEpisode", true));
    }

    @Test
    public void sideMenuOpensTrackDialogsAndBackClosesIt() {
        PlayerActivity activity = playing(movie(MOVIE));
        // A long select opens the channel menu. Its audio entry opens a dialog that must list at
        // least two choices.
        longPressSelect(activity);
        assertTrue(shown(activity, R.id.channelMenuLayout));
        assertEquals("The Long Road", text(activity, R.id.channelMenuChannelName));
        activity.findViewById(R.id.channelMenuAudioLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Audio Playback", shadowOf((AlertDialog) dialog).getTitle().toString());
        assertTrue(((AlertDialog) dialog).getListView().getCount() >= 2);
        dialog.dismiss();
        // Back while the menu is open closes only the menu and must not finish the activity.
        activity.onBackPressed();
        assertFalse(shown(activity, R.id.channelMenuLayout));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void alwaysOnCaptionsGetTheirStyle() {
        // commit writes the preferences at once, before the activity reads them during creation.
        RuntimeEnvironment.getApplication().getSharedPreferences("myiptvonline", Context.MODE_PRIVATE).edit()
                .putBoolean("always_show_cc", true).putBoolean("cc_black_background", true).commit();
        PlayerActivity activity = playing(movie(MOVIE));
        PlayerView playerView = activity.findViewById(R.id.playerView);
        // The caption style is applied after start, so the test waits for it before checking the
        // black background.
        waitUntil(() -> playerView.getSubtitleView().getStyle() != null);
        assertEquals(Color.BLACK, playerView.getSubtitleView().getStyle().backgroundColor);
    }

    @Test
    public void resizeButtonCyclesAndDecoderSwitchRestarts() {
        PlayerActivity activity = playing(movie(MOVIE));
        // Four clicks go through the three modes and wrap back to FILL. Each click's toast names
        // the mode it set.
        for (String mode : new String[]{"FILL", "FIT", "ZOOM", "FILL"}) {
            activity.findViewById(R.id.resizeButton).performClick();
            assertEquals("Resize mode: " + mode, ShadowToast.getTextOfLatestToast());
        }
        activity.findViewById(R.id.softwareButton).performClick();
        // The decoder choice is stored in preferences, and the player must rebuild and reach the
        // ready state again.
        assertTrue(activity.getSharedPreferences("myiptvonline", Context.MODE_PRIVATE).getBoolean("vod_software_decoder", false));
        waitUntil(() -> playerState() == 3);
    }

    @Test
    public void externalPlayerGetsTheStream() {
        // Installs one video app, so the external player chooser lists a single row.
        Apps.installVideoPlayer();
        PlayerActivity activity = playing(movie(MOVIE));
        longPressSelect(activity);
        activity.findViewById(R.id.externalPlayerLayout).performClick();
        ViewGroup list = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Apps.PLAYER, started.getPackage());
        // The chosen app receives the stream link as the data of the started intent, and the
        // player finishes after handing off.
        assertEquals(url(MOVIE), started.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoPanelShowsTheMovie() {
        // The codec line is built from width, height and codec: 1920 and 1080 with "h264" give
        // "1920x1080 - h264".
        VodInfo info = new VodInfo();
        info.setName("The Long Road");
        info.setCast("A. Walker");
        info.setCodec("h264");
        info.setWidth(1920);
        info.setHeight(1080);
        PlayerActivity activity = playing(movie(MOVIE).putExtra("vod_info", info));
        activity.onBackPressed();
        // The up key must open the info panel with the title, cast and codec lines from the
        // VodInfo extra.
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(shown(activity, R.id.playerInfoLayout));
        assertEquals("The Long Road", text(activity, R.id.titleView));
        assertEquals("Cast: A. Walker", text(activity, R.id.castView));
        assertEquals("1920x1080 - h264", text(activity, R.id.codecView));
    }

    @Test
    public void remoteKeysSeekAndRewind() {
        PlayerActivity activity = playing(movie(MOVIE).putExtra("movie", true));
        activity.onBackPressed();
        // After this exact key sequence, the progress returned on exit must be exactly 10000 ms.
        key(activity, KeyEvent.KEYCODE_MEDIA_REWIND);
        key(activity, KeyEvent.KEYCODE_MEDIA_PAUSE);
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(10000L, backToResult(activity).getLongExtra("progressInMills", -1));
    }

    @Test
    public void focusedButtonShowsItsTooltip() {
        PlayerActivity activity = playing(movie(MOVIE));
        View button = activity.findViewById(R.id.subtitleButton);
        // Calls the focus listener directly with hasFocus true. The shadow application records the
        // tooltip popup it shows.
        button.getOnFocusChangeListener().onFocusChange(button, true);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void portalLiveChannelPlaysMutedInPictureInPictureAndAfterTheDecoderSwitch() throws Exception {
        // cmd is the Base64 form of a small JSON object with type and stream_id. NO_WRAP keeps
        // newlines out of the extra.
        String cmd = Base64.encodeToString("{\"type\":\"live\",\"stream_id\":\"1001\"}".getBytes(), Base64.NO_WRAP);
        PlayerActivity activity = playing(portal().putExtra("cmd", cmd));
        assertEquals(0f, volume(), 0f);
        activity.findViewById(R.id.softwareButton).performClick();
        // After the decoder switch, the portal stream must be ready again, not showing the error
        // panel.
        waitUntil(() -> shown(activity, R.id.errorLayout) || playerState() == 3);
        assertFalse(shown(activity, R.id.errorLayout));
        activity.onPictureInPictureModeChanged(false, activity.getResources().getConfiguration());
        assertEquals(100f, volume(), 0f);
    }

    @Test
    public void portalArchiveProgrammePlays() {
        // 86400000 ms is 24 hours, so this formats yesterday as eight yyyyMMdd digits placed
        // between "10" and "01" in archive_id.
        String yesterday = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 86400000L));
        playing(portal().putExtra("stalker_archive", true).putExtra("catchup", true).putExtra("archive_id", "10" + yesterday + "01"));
    }

    private static PlayerActivity searchSubtitles(Intent intent) {
        // Points the subtitle search at the stub before start. The button click then starts a
        // search, and the wait ends once its progress bar is hidden.
        RuntimeEnvironment.getApplication().getSharedPreferences("myiptvonline", Context.MODE_PRIVATE).edit()
                .putString("opensubtitles_url", url("opensubtitles/search/")).commit();
        PlayerActivity activity = playing(intent);
        activity.findViewById(R.id.subtitleButton).performClick();
        waitUntil(() -> !shown(activity, R.id.subtitleProgressBar));
        return activity;
    }

    @Test
    public void subtitleIsFoundAndLoaded() {
        PlayerActivity activity = searchSubtitles(movie(MOVIE));
        ViewGroup grid = activity.findViewById(R.id.subtitlesGridView);
        // The stub search returns one subtitle for this movie name. Picking it must toast success
        // and leave the player ready.
        assertEquals(1, grid.getChildCount());
        grid.getChildAt(0).performClick();
        assertEquals("Subtitle loaded successfully", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> playerState() == 3);
    }

    @Test
    public void subtitleKeepsTheSeparateAudio() {
        // The separate audio link is the movie itself, so the audio renderer sees two audio tracks
        // before any subtitle is loaded.
        PlayerActivity activity = searchSubtitles(movie(MOVIE).putExtra("audio_link", url(MOVIE)));
        // Two audio tracks at the start means the separate audio source is playing next to the
        // main one.
        assertEquals(2, tracks(activity, 1));
        ((ViewGroup) activity.findViewById(R.id.subtitlesGridView)).getChildAt(0).performClick();
        // Once one text track exists, the subtitle is in. The audio count must still be 2, so
        // reloading with the subtitle kept the separate audio.
        waitUntil(() -> tracks(activity, 2) == 1);
        assertEquals(2, tracks(activity, 1));
    }

    @Test
    public void subtitleLoadsDuringAPortalChannel() {
        String cmd = Base64.encodeToString("{\"type\":\"live\",\"stream_id\":\"1001\"}".getBytes(), Base64.NO_WRAP);
        // The portal intent carries no name otherwise, and the subtitle search needs a title to
        // find results.
        PlayerActivity activity = searchSubtitles(portal().putExtra("cmd", cmd).putExtra("name", "The Long Road"));
        ((ViewGroup) activity.findViewById(R.id.subtitlesGridView)).getChildAt(0).performClick();
        // Either outcome ends the wait, and the next line turns an error panel into a failure.
        waitUntil(() -> tracks(activity, 2) == 1 || shown(activity, R.id.errorLayout));
        assertFalse(shown(activity, R.id.errorLayout));
    }

    @Test
    public void episodeSubtitlesAreSearchedForTheShownEpisode() {
        // series(1) is the second episode, so the header and the subtitle search must both use S1
        // E2.
        PlayerActivity activity = searchSubtitles(series(1));
        assertEquals("S1 E2", text(activity, R.id.secondName));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.subtitlesGridView)).getChildCount());
    }

    @Test
    public void noSubtitlesThenAnotherLanguageIsSavedAndSearched() {
        // The stub finds nothing for this name, so the first search must end with the no-results
        // toast.
        PlayerActivity activity = searchSubtitles(movie(MOVIE).putExtra("name", "Unknown Film"));
        assertEquals("No subtitles were found", ShadowToast.getTextOfLatestToast());
        android.widget.Spinner spinner = activity.findViewById(R.id.languageSpinner);
        // The spinner gets focus first, the way a user would give it, before the selection is
        // reported.
        spinner.getOnFocusChangeListener().onFocusChange(spinner, true);
        // Position 2 in the language list must be saved as "fre", and a new search must start at
        // once, so its progress bar shows again.
        activity.onItemSelected(spinner, null, 2, 2);
        assertEquals("fre", activity.getSharedPreferences("myiptvonline", Context.MODE_PRIVATE).getString("subtitle_language", null));
        assertTrue(shown(activity, R.id.subtitleProgressBar));
    }

    @Test
    public void nasFilePlays() throws Exception {
        // Starts the SMB share and places a copy of the movie in it. The folder and domain extras
        // are empty, so the file is looked up at the share's top level.
        Samba.ensureStarted();
        File file = new File(Samba.shareDir(), "nas-clip.mp4");
        try (InputStream in = new URL(url(MOVIE)).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        playing(new Intent().putExtra("nas", true).putExtra("file", true).putExtra("tempHostName", Samba.HOST)
                .putExtra("tempSharename", Samba.SHARE).putExtra("tempFolder", "").putExtra("tempFileName", "nas-clip.mp4")
                .putExtra("tempUsername", Samba.USER).putExtra("tempPassword", Samba.PASSWORD).putExtra("tempDomain", ""));
    }
}
