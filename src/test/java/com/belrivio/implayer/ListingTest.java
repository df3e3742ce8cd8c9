/*
 * Drives the Listing series screen under Robolectric against the stub server whose addresses come
 * from Stub.url, for both Xtream and Plex accounts. Each test builds a launch intent with xtream
 * or plex and starts the screen through controller, which waits until the loading spinner is
 * hidden. The test then clicks views and checks the grids, the latest dialog, the started intents,
 * the "myiptvonline" preferences and the JSON files the screen writes under the app's files
 * directory. Preferences and files are written before a load when a test needs a saved state to be
 * restored.
 */
package com.belrivio.implayer;

import static com.belrivio.implayer.testutil.Stub.url;
import static com.belrivio.implayer.testutil.Stub.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.belrivio.implayer.testutil.Apps;
import com.belrivio.implayer.testutil.Tv;
import com.lumberjacke.iMPlayer.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import stubs.tv.TvProvider;

@RunWith(RobolectricTestRunner.class)
public class ListingTest {
    /**
     * The nickname extra. It is also the prefix of the per-profile files checked below:
     * "_series_fav.json", "series_hidden_groups.json" and "_leanback_channels.json".
     */
    private static final String NICK = "home";

    /**
     * The password decides what the stub answers. "alice123" loads the series, and "wrong" leads
     * to the error dialog.
     */
    private static Intent xtream(String password) {
        return new Intent().putExtra("vod_link", url("xtream/player_api.php")).putExtra("username", "alice")
                .putExtra("password", password).putExtra("nickname", NICK);
    }

    /** Plex, with the Xtream-style vod_link the movies screen forwards. */
    private static Intent plex(String token) {
        // Builds on the Xtream intent, so vod_link, username and password are still sent. Host and
        // port are taken from the stub's base URL so that the Plex requests reach the same server.
        Uri base = Uri.parse(url(""));
        return xtream("alice123").putExtra("plex", true).putExtra("ip", base.getHost())
                .putExtra("port", String.valueOf(base.getPort())).putExtra("token", token).putExtra("scheme", "http");
    }

    private static SharedPreferences prefs() {
        // The preference file the screen reads and writes: default_player_vod, vertical_on,
        // sort_series, scale_mode and the key bindings.
        return RuntimeEnvironment.getApplication().getSharedPreferences("myiptvonline", Context.MODE_PRIVATE);
    }

    private static ActivityController<Listing> controller(Intent intent) {
        // The component is set explicitly in the app's package, so the intent names Listing as
        // Robolectric would resolve it.
        intent.setClassName("com.lumberjacke.iMPlayer", Listing.class.getName());
        ActivityController<Listing> controller = Robolectric.buildActivity(Listing.class, intent).setup();
        // Loading runs asynchronously after setup, so grids and dialogs are only checked once the
        // progress bar is no longer visible. This also holds on the error paths, where the error
        // dialog is read right after load.
        waitUntil(() -> !shown(controller.get(), R.id.vodProgressBar));
        return controller;
    }

    /**
     * Returns just the activity. The favourites-channel test keeps the controller instead, so it
     * can drive pause and stop.
     */
    private static Listing load(Intent intent) {
        return controller(intent).get();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity a, int id) {
        // Searches the activity's whole decor view. The View overload is used for grid children
        // and dialog windows.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * The returned container's child count stands for the number of entries each test expects to
     * be shown.
     */
    private static ViewGroup grid(Activity a, int id) {
        return a.findViewById(id);
    }

    private static View item(Activity a, int gridId, int position) {
        return grid(a, gridId).getChildAt(position);
    }

    private static Dialog dialog() {
        // The most recently shown dialog. The fallback test compares two of these to tell that a
        // new dialog was opened.
        return ShadowDialog.getLatestDialog();
    }

    private static String file(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // A missing file reads as "", so assertions on unwritten files compare against an empty
        // string.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    /** Opens the first series of the row and waits for its seasons. */
    private static Listing openFirstSeries(Intent intent) {
        Listing a = load(intent);
        // Clicking the first series in the horizontal grid opens its seasons, which load
        // asynchronously, hence the wait on seasonsLayout.
        item(a, R.id.itemsGrid, 0).performClick();
        waitUntil(() -> shown(a, R.id.seasonsLayout));
        return a;
    }

    private static void back(Listing a) throws InterruptedException {
        // Waiting 350 ms puts this press outside the double-press window. A press right after it
        // then counts as the second of a quick pair.
        Thread.sleep(350); // past the double-press window
        a.onBackPressed();
    }

    private static void openMenu(Listing a) {
        // The menu opens as a dialog, so the tests then click its rows through dialog().
        a.findViewById(R.id.menuButton).performClick();
    }

    @Test
    public void xtreamSeriesAreGroupedByCategory() {
        Listing a = load(xtream("alice123"));
        // Favorites, ALL, Crime, Family, Adult; Reality has no series and is left out.
        assertEquals(5, grid(a, R.id.categoryGrid).getChildCount());
        assertEquals("ALL", text(a, R.id.categoryName));
        assertEquals(3, grid(a, R.id.itemsGrid).getChildCount());
        assertEquals("Harbour Lights", text(a, R.id.mainSeriesName));
        // The main info line joins release date, rating out of 10 and genre, separated by five
        // spaces.
        assertEquals("Released Date: 2021-09-01     Rating: 8.1/10     Genre: Crime, Drama", text(a, R.id.mainInfo));
        // Position 3 is Family, so the items grid is refilled with that category's series.
        item(a, R.id.categoryGrid, 3).performClick();
        assertEquals("Family", text(a, R.id.categoryName));
        assertEquals("Home Again", text(item(a, R.id.itemsGrid, 0), R.id.seriesName));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void noSeriesShowsTheErrorThatClosesTheScreen() {
        // The stub rejects this password, so no series arrive and the screen shows an "Error"
        // dialog instead of the grids.
        Listing a = load(xtream("wrong"));
        assertEquals("Error", text(dialog().getWindow().getDecorView(), R.id.title));
        dialog().findViewById(R.id.cancel).performClick();
        // Cancelling that dialog finishes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void plexShowsAreLoadedBySection() {
        Listing a = load(plex("plex-token-123"));
        // Plex categories come from library sections. Here the one section, TV Shows, sits at
        // position 2 after the two fixed entries.
        assertEquals(3, grid(a, R.id.categoryGrid).getChildCount()); // Favorites, ALL, TV Shows
        assertEquals(2, grid(a, R.id.itemsGrid).getChildCount());
        assertEquals("A harbour town and the ships that do not come home.", text(a, R.id.mainDescription));
        item(a, R.id.categoryGrid, 2).performClick();
        assertEquals("TV Shows", text(a, R.id.categoryName));
    }

    @Test
    public void openingASeriesShowsItsSeasonsWithTheFirstOneOpen() {
        Listing a = openFirstSeries(xtream("alice123"));
        // Opening a series hides the main grid. The header reads "name - Season N" and episode
        // rows read "number. title".
        assertFalse(shown(a, R.id.mainGridLayout));
        assertEquals("Harbour Lights - Season 1", text(a, R.id.serieName));
        assertEquals(2, grid(a, R.id.seasonsGirdView).getChildCount());
        assertEquals(3, grid(a, R.id.episodesGridView).getChildCount());
        assertEquals("1. Arrival", text(item(a, R.id.episodesGridView, 0), R.id.rowText));
        // Selecting the second season switches both the header and the episode list to season 2.
        item(a, R.id.seasonsGirdView, 1).performClick();
        assertEquals("Harbour Lights - Season 2", text(a, R.id.serieName));
        assertEquals("2. The Storm", text(item(a, R.id.episodesGridView, 1), R.id.rowText));
    }

    @Test
    public void openingAPlexShowListsItsEpisodesBySeason() {
        Listing a = openFirstSeries(plex("plex-token-123"));
        assertEquals("Harbour Lights - Season 1", text(a, R.id.serieName));
        assertEquals(2, grid(a, R.id.seasonsGirdView).getChildCount());
        // The Plex episodes are grouped into seasons the same way as the Xtream ones.
        assertEquals("3. Low Tide", text(item(a, R.id.episodesGridView, 2), R.id.rowText));
    }

    @Test
    public void theBuiltInPlayerPlaysTheEpisodeLink() throws Exception {
        // The value "iMPlayer" selects the built-in PlayerActivity without showing the chooser.
        prefs().edit().putString("default_player_vod", "iMPlayer").commit();
        Listing a = openFirstSeries(xtream("alice123"));
        item(a, R.id.episodesGridView, 1).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        String link = started.getStringExtra("link");
        // Episode links follow series/username/password/episode-id.ext. Position 1 is episode
        // 3001102.
        assertEquals(url("xtream/series/alice/alice123/3001102.mp4"), link);
        assertEquals("Harbour Lights", started.getStringExtra("name"));
        assertTrue(started.getBooleanExtra("catchup", false));
        // The stub serves the link, which shows the built link points at a real resource.
        assertEquals(200, ((HttpURLConnection) new URL(link).openConnection()).getResponseCode());
    }

    @Test
    public void aDefaultPlayerAppGetsThePlexLink() {
        prefs().edit().putString("default_player_vod", Apps.PLAYER).commit();
        Listing a = openFirstSeries(plex("plex-token-123"));
        item(a, R.id.episodesGridView, 0).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Apps.PLAYER, started.getPackage());
        assertEquals("video/*", started.getType());
        // Plex episodes are played through their media part URL under library/parts/.
        assertTrue(started.getDataString().startsWith(url("library/parts/2010101/")));
    }

    @Test
    public void theChooserPlaysInTheChosenAppAndKeepsItAsDefault() {
        Listing a = openFirstSeries(xtream("alice123"));
        // The player app is installed after loading and no default is set, so the episode click
        // opens the chooser dialog.
        Apps.installVideoPlayer();
        item(a, R.id.episodesGridView, 0).performClick();
        Dialog chooser = dialog();
        ((CheckBox) chooser.findViewById(R.id.defaultPlayer)).setChecked(true);
        ViewGroup apps = chooser.findViewById(R.id.recyclerView);
        assertEquals(1, apps.getChildCount());
        apps.getChildAt(0).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Apps.PLAYER, started.getPackage());
        assertEquals(url("xtream/series/alice/alice123/3001101.mp4"), started.getDataString());
        assertEquals(Apps.PLAYER, prefs().getString("default_player_vod", ""));
    }

    @Test
    public void theChoosersOwnPlayerRowStartsThePlayer() {
        Listing a = openFirstSeries(xtream("alice123"));
        // The chooser's own row starts the built-in player. Because the checkbox stays unticked,
        // no default is saved.
        item(a, R.id.episodesGridView, 2).performClick();
        dialog().findViewById(R.id.row).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(url("xtream/series/alice/alice123/3001103.mp4"), started.getStringExtra("link"));
        assertEquals("", prefs().getString("default_player_vod", ""));
    }

    @Test
    public void theGridOpensADetailDialogWithFavouriteAndPlay() throws Exception {
        // With vertical_on the screen shows verticalItemsGrid instead of itemsGrid, and clicking
        // an item there opens a detail dialog.
        prefs().edit().putBoolean("vertical_on", true).commit();
        Listing a = load(xtream("alice123"));
        assertFalse(shown(a, R.id.itemsGrid));
        item(a, R.id.verticalItemsGrid, 1).performClick();
        Dialog details = dialog();
        assertEquals("Home Again", text(details.getWindow().getDecorView(), R.id.movieTitle));
        // Toggling favourite in the dialog updates its label and rewrites the favourites file as
        // {"fav":[names]}.
        details.findViewById(R.id.favLayout).performClick();
        assertEquals("Remove From Favorites", text(details.getWindow().getDecorView(), R.id.favText));
        assertEquals("{\"fav\":[\"Home Again\"]}", file(NICK + "_series_fav.json"));
        // Play in the dialog opens that series' seasons, as a click in the horizontal grid does.
        details.findViewById(R.id.playLayout).performClick();
        waitUntil(() -> shown(a, R.id.seasonsLayout));
        assertEquals("Home Again - Season 1", text(a, R.id.serieName));
    }

    @Test
    public void favouritesCategoriesAndSearch() throws Exception {
        Listing a = load(xtream("alice123"));
        // The favourite button acts on the series shown in the main panel, which is the first of
        // ALL here.
        a.findViewById(R.id.favButton).performClick();
        assertEquals("Remove From Favorites", text(a, R.id.favTextButton));
        assertEquals("{\"fav\":[\"Harbour Lights\"]}", file(NICK + "_series_fav.json"));
        item(a, R.id.categoryGrid, 0).performClick();
        assertEquals("Favorites", text(a, R.id.categoryName));
        assertEquals(1, grid(a, R.id.itemsGrid).getChildCount());
        TextView search = a.findViewById(R.id.searchTextView);
        // The search matches regardless of case, here "HARBOUR" against "Harbour Lights", and only
        // within the selected category.
        search.setText("HARBOUR");
        assertEquals("Harbour Lights", text(item(a, R.id.itemsGrid, 0), R.id.seriesName));
        item(a, R.id.categoryGrid, 1).performClick();
        search.setText("SHIFT");
        assertEquals(1, grid(a, R.id.itemsGrid).getChildCount());
        assertEquals("Night Shift", text(item(a, R.id.itemsGrid, 0), R.id.seriesName));
        // Clearing the search restores the full ALL list of 3.
        search.setText("");
        assertEquals(3, grid(a, R.id.itemsGrid).getChildCount());
    }

    @Test
    public void searchFiltersAllAsTheScreenOpens() {
        // The screen is opened through Tv.open instead of load, and the search is typed at once.
        Listing a = Tv.open(Listing.class, xtream("alice123"));
        ((TextView) a.findViewById(R.id.searchTextView)).setText("SHIFT");
        assertEquals(1, grid(a, R.id.itemsGrid).getChildCount());
        assertEquals("Night Shift", text(item(a, R.id.itemsGrid, 0), R.id.seriesName));
    }

    @Test
    public void gridAndSortChoicesAreAppliedAndKept() {
        Listing a = load(xtream("alice123"));
        ((CheckBox) a.findViewById(R.id.verticalCheckBox)).setChecked(true);
        assertTrue(shown(a, R.id.verticalItemsGrid));
        assertFalse(shown(a, R.id.itemsGrid));
        assertTrue(prefs().getBoolean("vertical_on", false));
        ((Spinner) a.findViewById(R.id.seriesSpinner)).setSelection(2);
        // Spinner position 2 is saved as sort_series asynchronously, hence the wait. That order
        // puts Night Shift first.
        waitUntil(() -> prefs().getInt("sort_series", 0) == 2);
        assertEquals("Night Shift", text(item(a, R.id.verticalItemsGrid, 0), R.id.seriesName));
        ((CheckBox) a.findViewById(R.id.verticalCheckBox)).setChecked(false);
        assertEquals("Night Shift", text(item(a, R.id.itemsGrid, 0), R.id.seriesName));
        assertFalse(prefs().getBoolean("vertical_on", true));
    }

    @Test
    public void theGroupManagerHidesAGroup() throws Exception {
        Listing a = load(xtream("alice123"));
        openMenu(a);
        // Settings from the menu reveal vodSettingsLayout inside the activity rather than in a
        // dialog.
        dialog().findViewById(R.id.settingsLayout).performClick();
        assertTrue(shown(a, R.id.vodSettingsLayout));
        a.findViewById(R.id.settingsGroupManagerLayout).performClick();
        ViewGroup groups = grid(a, R.id.settingsGroupManagerGrid);
        // The group manager lists only the real groups, without Favorites and ALL, so Adult is at
        // position 2 here.
        assertEquals(3, groups.getChildCount()); // Crime, Family, Adult
        ((CheckBox) groups.getChildAt(2).findViewById(R.id.groupCheckBox)).setChecked(true);
        a.findViewById(R.id.groupsHideBack).performClick();
        assertFalse(shown(a, R.id.groupsHideLayout));
        // Leaving the manager saves the checked groups as {"hidden_groups":[...]}.
        assertEquals("{\"hidden_groups\":[\"Adult\"]}", file(NICK + "series_hidden_groups.json"));
        // A hidden category stays in the grid with visibility GONE, so positions are unchanged and
        // Adult is still child 4.
        assertEquals(View.GONE, item(a, R.id.categoryGrid, 4).getVisibility());
    }

    @Test
    public void theMenuGoesBackToLiveTv() {
        Listing a = load(xtream("alice123"));
        openMenu(a);
        // The live TV row returns RESULT_OK to the caller and closes the screen.
        dialog().findViewById(R.id.liveLayout).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void theMenuOpensTheMoviesScreenWithThePlexAccount() {
        Listing a = load(plex("plex-token-123"));
        openMenu(a);
        // The movies row starts Parsing with the Plex token and nickname, then finishes Listing.
        dialog().findViewById(R.id.vodLayout).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Parsing.class.getName(), started.getComponent().getClassName());
        assertEquals("plex-token-123", started.getStringExtra("token"));
        assertEquals(NICK, started.getStringExtra("nickname"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void homeScreenSwitchesOnlyShowANotice() {
        Listing a = load(xtream("alice123"));
        openMenu(a);
        dialog().findViewById(R.id.settingsLayout).performClick();
        Switch favChannel = a.findViewById(R.id.buildFavChannelSwitch);
        // Turning this switch on only brings up a "Notie" dialog, and the switch is set back to
        // off.
        favChannel.setChecked(true);
        assertEquals("Notie", text(dialog().getWindow().getDecorView(), R.id.title));
        assertFalse(favChannel.isChecked());
        openMenu(a);
        // The exit row in settings finishes the screen.
        dialog().findViewById(R.id.settingsExitLayout).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void theFifthBoundKeyRunsTheFifthFunction() {
        // Bindings are stored as pairs of keys, <ordinal>_code for the key and <ordinal>_func for
        // the action. The first slot is also filled, so PROG_BLUE has to be matched against the
        // fifth slot.
        prefs().edit().putInt("first_code", KeyEvent.KEYCODE_PROG_RED).putString("first_func", "OPEN_LIVE_TV")
                .putInt("fifth_code", KeyEvent.KEYCODE_PROG_BLUE).putString("fifth_func", "OPEN_VOD").commit();
        Listing a = load(xtream("alice123"));
        // OPEN_VOD starts Parsing with the account's credentials and finishes this screen.
        a.onKeyUp(KeyEvent.KEYCODE_PROG_BLUE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_BLUE));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Parsing.class.getName(), started.getComponent().getClassName());
        assertEquals("alice123", started.getStringExtra("password"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void backLeavesTheSeasonsAndTwoQuickPressesAskToExit() throws Exception {
        Listing a = openFirstSeries(xtream("alice123"));
        // The first press, outside the window, leaves the seasons and shows the main grid again.
        back(a);
        assertFalse(shown(a, R.id.seasonsLayout));
        assertTrue(shown(a, R.id.mainGridLayout));
        // An immediate second press asks for confirmation in a dialog instead of finishing.
        a.onBackPressed();
        assertTrue(dialog().isShowing());
        assertFalse(a.isFinishing());
    }

    @Test
    public void stoppingRefreshesTheFavouritesChannel() throws Exception {
        // Registers the stub provider under the TV authority, so the screen's preview-program
        // calls land in it.
        TvProvider tv = Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        ContentValues old = new ContentValues();
        old.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, 7);
        old.put(TvContract.PreviewPrograms.COLUMN_TITLE, "Old favourite");
        // An existing favourite program on channel 7. Its row id is recorded in the channels file
        // below.
        long oldId = Long.parseLong(tv.insert(TvContract.PreviewPrograms.CONTENT_URI, old).getLastPathSegment());
        // Each program entry maps "0" to an array whose first element is the provider row id.
        String program = "{\"0\":[" + oldId + ",[],[],[]]}";
        // Key "0" holds the Favorites channel (id 7), and key "1" holds a Crime channel (id 8)
        // with program 99.
        Files.write(new File(app.getFilesDir(), NICK + "_leanback_channels.json").toPath(), ("{"
                + "\"0\":[{\"name\":\"home TV Series Favorites\",\"id\":7,\"nickname\":\"home\",\"programs\":[" + program + "]}],"
                + "\"1\":[{\"name\":\"home TV Series Crime\",\"id\":8,\"nickname\":\"home\",\"programs\":[{\"0\":[99,[],[],[]]}]}]}")
                .getBytes("UTF-8"));
        Files.write(new File(app.getFilesDir(), NICK + "_series_fav.json").toPath(), "{\"fav\":[\"Home Again\"]}".getBytes("UTF-8"));
        // This flag in the "iMPlayerVOD" preferences turns on the refresh that runs when the
        // screen stops.
        app.getSharedPreferences("iMPlayerVOD", Context.MODE_PRIVATE).edit().putBoolean("fav_channel_update", true).commit();

        // Pausing and stopping start the refresh, which runs asynchronously. The wait ends once
        // the file no longer refers to the old row.
        controller(xtream("alice123")).pause().stop();
        waitUntil(() -> {
            try {
                return !file(NICK + "_leanback_channels.json").contains("[" + oldId + ",");
            } catch (Exception e) {
                return false;
            }
        });
        try (Cursor rows = tv.query(TvContract.PreviewPrograms.CONTENT_URI, null, null, null, null)) {
            // Only one row remains, so the old program was deleted and one program was inserted
            // for the single favourite, on channel 7.
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("Home Again", rows.getString(rows.getColumnIndex(TvContract.PreviewPrograms.COLUMN_TITLE)));
            assertEquals(7, rows.getLong(rows.getColumnIndex(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID)));
            JSONObject saved = new JSONObject(file(NICK + "_leanback_channels.json"));
            JSONArray favPrograms = saved.getJSONArray("0").getJSONObject(0).getJSONArray("programs");
            // The favourites channel's stored id is the new row's _id.
            assertEquals(rows.getLong(rows.getColumnIndex("_id")), favPrograms.getJSONObject(0).getJSONArray("0").getLong(0));
            JSONArray crime = saved.getJSONArray("1").getJSONObject(0).getJSONArray("programs");
            // The Crime channel's entry is left as it was.
            assertEquals(99, crime.getJSONObject(0).getJSONArray("0").getLong(0));
        }
    }

    // ---- rules and error paths ----

    @Test
    public void lastModifiedSortIsRestoredOnTheNextVisit() {
        // A saved sort of 3 is applied after loading, hence the wait for the reordered last item.
        prefs().edit().putInt("sort_series", 3).commit();
        Listing a = load(xtream("alice123"));
        waitUntil(() -> text(item(a, R.id.itemsGrid, 2), R.id.seriesName).equals("Home Again"));
        assertEquals("Harbour Lights", text(item(a, R.id.itemsGrid, 0), R.id.seriesName));
        assertEquals("Night Shift", text(item(a, R.id.itemsGrid, 1), R.id.seriesName));
    }

    @Test
    public void hiddenGroupsStayHiddenOnTheNextVisit() throws Exception {
        // Hidden groups are read back from the file when the screen opens. Crime at position 2 is
        // gone, and Family at position 3 stays visible.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), NICK + "series_hidden_groups.json").toPath(),
                "{\"hidden_groups\":[\"Crime\"]}".getBytes("UTF-8"));
        Listing a = load(xtream("alice123"));
        assertEquals(View.GONE, item(a, R.id.categoryGrid, 2).getVisibility());
        assertEquals(View.VISIBLE, item(a, R.id.categoryGrid, 3).getVisibility());
    }

    @Test
    public void aDefaultAppThatCannotPlayFallsBackToTheChooser() {
        // The saved default names a package with no activity to resolve.
        prefs().edit().putString("default_player_vod", "org.gone.player").commit();
        Listing a = openFirstSeries(xtream("alice123"));
        // With checkActivities on, Robolectric throws when no activity resolves the intent. The
        // screen falls back to a new chooser dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Dialog before = dialog();
        item(a, R.id.episodesGridView, 0).performClick();
        assertNotEquals(before, dialog());
        assertTrue(dialog().findViewById(R.id.defaultPlayer) != null);
    }

    @Test
    public void aWrongPlexTokenShowsTheError() {
        // A token the stub rejects ends in the same "Error" dialog as a wrong Xtream password.
        load(plex("wrong-token"));
        assertEquals("Error", text(dialog().getWindow().getDecorView(), R.id.title));
    }

    @Test
    public void scaleModeShowsTheSameScreen() {
        // scale_mode leaves the content the same and scales the container three levels above
        // categoryLayout to 0.8.
        prefs().edit().putBoolean("scale_mode", true).commit();
        Listing a = load(xtream("alice123"));
        assertEquals(3, grid(a, R.id.itemsGrid).getChildCount());
        assertEquals(0.8f, ((View) a.findViewById(R.id.categoryLayout).getParent().getParent().getParent()).getScaleX(), 0);
    }
}
