/*
 * Robolectric tests drive the Parsing movie screen from two kinds of launch intent: an Xtream
 * account (player_api.php, username, password) and a Plex server (ip, port, token). Each test
 * starts the activity, waits until loading ends, then clicks views, sets checkboxes, spinners and
 * search text, and reads back grid names, panel texts, dialogs, started intents, stored
 * preferences and per-profile JSON files. All helpers share the application context, so the
 * "myiptvonline" preferences and the files under getFilesDir are the same ones the screen uses. A
 * test that depends on a stored setting writes it before starting the screen. A test that checks
 * what is remembered starts a second Parsing with the same intent and inspects that one.
 */
package com.belrivio.implayer;

import static com.belrivio.implayer.testutil.Stub.url;
import static com.belrivio.implayer.testutil.Stub.waitUntil;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.media.tv.TvContract.PreviewPrograms;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.belrivio.implayer.util.FileUtils;
import com.belrivio.implayer.testutil.Apps;
import com.belrivio.implayer.testutil.Tv;
import com.bumptech.glide.RequestBuilder;
import com.lumberjacke.iMPlayer.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.tv.TvProvider;

@RunWith(RobolectricTestRunner.class)
public class ParsingTest {
    /**
     * Movie names in the order the ALL category lists them by default; spinner selection 3 in
     * sortIsAppliedAndRemembered brings the grid back to exactly this order.
     */
    private static final List<String> ALL = asList("The Long Road", "Summer Rain", "Laugh Track", "After Dark");

    /**
     * Every helper goes through this one application, so preferences and files written here are
     * the ones the activity reads and writes.
     */
    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The preferences file where tests set or check default_player_vod, sort_vod, vertical_on,
     * scale_mode and the first_code/first_func key binding.
     */
    private static SharedPreferences prefs() {
        return context().getSharedPreferences("myiptvonline", Context.MODE_PRIVATE);
    }

    /**
     * Profile files are named after the nickname "t", for example t_vod_fav.json and
     * t_leanback_channels.json; the hidden-groups file is tvod_hidden_groups.json, with no
     * underscore.
     */
    private static String file(String name) {
        return context().getFilesDir() + "/" + name;
    }

    /** What the live TV screen sends: the panel's player_api.php, the account and the profile name. */
    private static Intent xtream(String password) {
        // With password "alice123" the panel yields the four movies in ALL; with "wrong" it yields
        // none, which noMoviesShowsTheMessage relies on.
        return new Intent().putExtra("vod_link", url("xtream/player_api.php")).putExtra("username", "alice")
                .putExtra("password", password).putExtra("nickname", "t");
    }

    private static Intent plex() {
        // The port is taken from url(""), so the Plex requests go to the same host and port that
        // the test's url() addresses resolve against; only the host is fixed to 127.0.0.1.
        return new Intent().putExtra("plex", true).putExtra("ip", "127.0.0.1")
                .putExtra("port", String.valueOf(Uri.parse(url("")).getPort())).putExtra("token", "plex-token-123")
                .putExtra("scheme", "http").putExtra("nickname", "t");
    }

    private static ActivityController<Parsing> controller(Intent intent) {
        // The component uses the package of the R class, com.lumberjacke.iMPlayer, not the package
        // these tests live in.
        intent.setClassName("com.lumberjacke.iMPlayer", Parsing.class.getName());
        // setup() takes the activity through create, start, resume and visible before the grids
        // are checked.
        ActivityController<Parsing> controller = Robolectric.buildActivity(Parsing.class, intent).setup();
        // The progress bar hides once loading has finished; without this wait the grids could
        // still be empty when a test asserts on them.
        waitUntil(() -> !shown(controller.get(), R.id.vodProgressBar));
        return controller;
    }

    /**
     * Drops the controller; tests that must drive later lifecycle steps, such as pause and stop,
     * call controller directly.
     */
    private static Parsing start(Intent intent) {
        return controller(intent).get();
    }

    /**
     * Only VISIBLE counts, so both INVISIBLE and GONE give false.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The view must be a TextView or a subclass of it; any other view fails the cast.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searches the whole decor view, so views in any part of the activity's window are found.
     */
    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static ViewGroup grid(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** The names on a grid's rows: category rows are TextViews, movie cards hold vodName. */
    private static List<String> names(ViewGroup grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            // A row that is neither a TextView nor holds a vodName TextView makes this throw,
            // which fails the test.
            names.add(((TextView) (child instanceof TextView ? child : child.findViewById(R.id.vodName))).getText().toString());
        }
        return names;
    }

    private static Dialog dialog() {
        // Only the most recent dialog is returned, so after several dialogs have opened, a test
        // sees the last one.
        return ShadowDialog.getLatestDialog();
    }

    /** Focuses and clicks a movie (Xtream: its details load) and waits for the info panel. */
    private static void open(Parsing activity, int position) {
        // The position counts the grid's current children, so position 0 is the first card laid
        // out, which is The Long Road in the default order.
        View card = grid(activity, R.id.itemsGrid).getChildAt(position);
        // The app starts in touch mode, where the D-pad's focus cannot be given: tell the card it has it.
        card.getOnFocusChangeListener().onFocusChange(card, true);
        card.performClick();
        // For Xtream the description arrives only after the per-movie request, so waiting for the
        // visible panel alone would read an empty text.
        waitUntil(() -> shown(activity, R.id.infoLayout) && !text(activity, R.id.mainDescription).isEmpty());
    }

    @Test
    public void xtreamMoviesAreGroupedByCategoryBehindTheLicenceCheck() {
        Parsing activity = start(xtream("alice123"));
        // Documentaries has no movies and is left out; Favorites and ALL come first.
        assertEquals(asList("Favorites", "ALL", "Drama", "Comedy", "Adult"), names(grid(activity, R.id.categoryGrid)));
        // The items grid starts on ALL and shows every movie, even though Documentaries is left
        // out of the categories.
        assertEquals(ALL, names(grid(activity, R.id.itemsGrid)));
        assertEquals("ALL", text(activity, R.id.categoryName));
        // The first movie's name is in the info panel without any click.
        assertEquals("The Long Road", text(activity, R.id.mainSeriesName));
        // The stand-in store has no record of this device: the licence check closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noMoviesShowsTheMessage() {
        // The password "wrong" gives no movies, so the screen shows its message dialog instead of
        // filling the grid.
        Parsing activity = start(xtream("wrong"));
        assertEquals("Seems like your provider does not offer VOD service!", text(dialog().getWindow().getDecorView(), R.id.descTextView));
        assertEquals(0, grid(activity, R.id.itemsGrid).getChildCount());
    }

    @Test
    public void plexMoviesComeFromTheMovieSections() {
        Parsing activity = start(plex());
        // Only the Plex movie sections become categories, and Favorites and ALL are still put
        // first.
        assertEquals(asList("Favorites", "ALL", "Movies"), names(grid(activity, R.id.categoryGrid)));
        assertEquals(asList("The Long Road", "Laugh Track"), names(grid(activity, R.id.itemsGrid)));
        // A Plex item brings its details at once: cast, summary and the backdrop behind the screen.
        assertTrue(shown(activity, R.id.infoLayout));
        assertEquals("Cast: Ann Lee, Tom Hart", text(activity, R.id.mainCast));
        assertEquals("Two strangers share a drive across the country.", text(activity, R.id.mainDescription));
        // The backdrop loads asynchronously, so the test waits for a drawable rather than
        // asserting at once.
        waitUntil(() -> ((ImageView) activity.findViewById(R.id.imageView)).getDrawable() != null);
    }

    @Test
    public void xtreamDetailsComeFromVodInfo() {
        Parsing activity = start(xtream("alice123"));
        // Position 1 is Summer Rain, the second movie in ALL, and clicking it triggers the vod
        // info request that fills cast and description.
        open(activity, 1);
        assertEquals("Summer Rain", text(activity, R.id.mainSeriesName));
        assertEquals("Cast: Lena Ford", text(activity, R.id.mainCast));
        assertEquals("A town waits for the end of a long drought.", text(activity, R.id.mainDescription));
    }

    @Test
    public void xtreamMovieCardShowsThePosterThePanelGave() {
        Parsing activity = start(xtream("alice123"));
        ImageView poster = grid(activity, R.id.itemsGrid).getChildAt(0).findViewById(R.id.vodPoster);
        // The panel's stream_icon for The Long Road.
        waitUntil(() -> url("media/images/the-long-road.png").equals(RequestBuilder.fetchedUrl(poster)));
    }

    @Test
    public void plexDetailsDialogShowsPosterAndBackdrop() {
        Parsing activity = start(plex());
        ((CheckBox) activity.findViewById(R.id.verticalCheckBox)).setChecked(true);
        // Child 1 is Laugh Track, the second of the two Plex movies.
        grid(activity, R.id.verticalItemsGrid).getChildAt(1).performClick();
        View details = dialog().getWindow().getDecorView();
        assertEquals("Laugh Track", text(details, R.id.movieTitle));
        assertEquals("2018-11-20", text(details, R.id.releaseDateView));
        assertEquals("Comedy", text(details, R.id.genreTextView));
        waitUntil(() -> ((ImageView) details.findViewById(R.id.movieBackground)).getDrawable() != null
                && ((ImageView) details.findViewById(R.id.itemLayoutImageView)).getDrawable() != null);
    }

    @Test
    public void builtInPlayerGetsTheMovieLinkAndName() {
        // The value "iMPlayer" selects the app's own PlayerActivity instead of an outside player.
        prefs().edit().putString("default_player_vod", "iMPlayer").commit();
        Parsing activity = start(xtream("alice123"));
        open(activity, 0);
        activity.findViewById(R.id.playLayout).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The link is built as movie/username/password/stream id .mp4; The Long Road at position 0
        // has stream id 2001.
        assertEquals(url("xtream/movie/alice/alice123/2001.mp4"), intent.getStringExtra("link"));
        // The built-in player receives catchup set to true for a movie.
        assertTrue(intent.getBooleanExtra("catchup", false));
        assertEquals("The Long Road", intent.getStringExtra("name"));
    }

    @Test
    public void defaultPlayerAppGetsTheLink() {
        // Storing a package name makes playback go to that app with a VIEW intent rather than to
        // PlayerActivity.
        prefs().edit().putString("default_player_vod", Apps.PLAYER).commit();
        Parsing activity = start(xtream("alice123"));
        open(activity, 2);
        activity.findViewById(R.id.playLayout).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Apps.PLAYER, intent.getPackage());
        // Position 2 is Laugh Track, stream id 2003, so its link ends in 2003.mp4.
        assertEquals(url("xtream/movie/alice/alice123/2003.mp4"), intent.getDataString());
        assertEquals("video/*", intent.getType());
    }

    @Test
    public void chooserPlaysInTheChosenAppAndKeepsItAsDefault() {
        // No default_player_vod is stored here, so pressing play opens the chooser dialog.
        Parsing activity = start(xtream("alice123"));
        // The player app is installed after the screen has started and is still offered, since the
        // chooser lists one entry for it.
        Apps.installVideoPlayer();
        open(activity, 0);
        activity.findViewById(R.id.playLayout).performClick();
        View chooser = dialog().getWindow().getDecorView();
        ((CheckBox) chooser.findViewById(R.id.defaultPlayer)).setChecked(true);
        ViewGroup apps = chooser.findViewById(R.id.recyclerView);
        assertEquals(1, apps.getChildCount());
        apps.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Apps.PLAYER, intent.getPackage());
        assertEquals(url("xtream/movie/alice/alice123/2001.mp4"), intent.getDataString());
        assertEquals(Apps.PLAYER, prefs().getString("default_player_vod", ""));
    }

    @Test
    public void favouritesAreKeptInTheProfileFile() throws Exception {
        Parsing activity = start(xtream("alice123"));
        // With no movie picked, the favourite button acts on the one in the info panel, The Long
        // Road, and its label then flips to the remove text.
        activity.findViewById(R.id.favButton).performClick();
        assertEquals("Remove From Favorites", text(activity, R.id.favTextButton));
        assertEquals("[\"The Long Road\"]", FileUtils.readJson(file("t_vod_fav.json")).getJSONArray("fav").toString());
        // Child 0 of the category grid is Favorites, which then lists only the saved movie.
        grid(activity, R.id.categoryGrid).getChildAt(0).performClick();
        assertEquals("Favorites", text(activity, R.id.categoryName));
        assertEquals(asList("The Long Road"), names(grid(activity, R.id.itemsGrid)));
        ((TextView) activity.findViewById(R.id.searchTextView)).setText("ROAD");
        assertEquals(asList("The Long Road"), names(grid(activity, R.id.itemsGrid)));
        // A fresh activity reads t_vod_fav.json, so the first movie shows as a favourite again.
        Parsing again = start(xtream("alice123"));
        assertEquals("Remove From Favorites", text(again, R.id.favTextButton));
    }

    @Test
    public void categoriesAndSearchInScaleMode() {
        // In scale mode the category list sits behind catButton and is shown only after it is
        // pressed.
        prefs().edit().putBoolean("scale_mode", true).commit();
        Parsing activity = start(xtream("alice123"));
        activity.findViewById(R.id.catButton).performClick();
        assertTrue(shown(activity, R.id.categoryLayout));
        // Category children run Favorites, ALL, Drama, Comedy, so index 3 is Comedy and index 1 in
        // the next pick is ALL.
        grid(activity, R.id.categoryGrid).getChildAt(3).performClick();
        assertEquals("Comedy", text(activity, R.id.categoryName));
        assertEquals(asList("Laugh Track"), names(grid(activity, R.id.itemsGrid)));
        grid(activity, R.id.categoryGrid).getChildAt(1).performClick();
        ((TextView) activity.findViewById(R.id.searchTextView)).setText("ROAD");
        assertEquals(asList("The Long Road"), names(grid(activity, R.id.itemsGrid)));
    }

    @Test
    public void cardsKeepTheirSizeAfterACategoryPick() {
        Parsing activity = start(xtream("alice123"));
        ViewGroup row = grid(activity, R.id.itemsGrid);
        // The card width is read before a category pick and compared after the following layout
        // pass has ended.
        int width = row.getChildAt(0).getWidth();
        grid(activity, R.id.categoryGrid).getChildAt(2).performClick();
        // Picking a category asks for a new layout; the width is read only once no layout is
        // pending, so it reflects the new cards.
        waitUntil(() -> !row.isLayoutRequested());
        assertEquals(width, row.getChildAt(0).getWidth());
        ((CheckBox) activity.findViewById(R.id.verticalCheckBox)).setChecked(true);
        ViewGroup cells = grid(activity, R.id.verticalItemsGrid);
        waitUntil(() -> !cells.isLayoutRequested());
        int cell = cells.getChildAt(0).getWidth();
        grid(activity, R.id.categoryGrid).getChildAt(3).performClick();
        waitUntil(() -> !cells.isLayoutRequested());
        assertEquals(cell, cells.getChildAt(0).getWidth());
    }

    @Test
    public void searchFiltersAllAsTheScreenOpens() {
        // Tv.open starts the screen without the wait used in controller; the search text is set
        // straight after it returns and must still narrow ALL to one movie.
        Parsing activity = Tv.open(Parsing.class, xtream("alice123"));
        ((TextView) activity.findViewById(R.id.searchTextView)).setText("ROAD");
        assertEquals(asList("The Long Road"), names(grid(activity, R.id.itemsGrid)));
    }

    @Test
    public void categoryButtonPressedWhileTheMoviesLoad() {
        // The callback presses the category button on the activity before the movies have loaded;
        // the category grid must still end up with every category.
        Parsing activity = Tv.open(Parsing.class, xtream("alice123"), loading -> loading.findViewById(R.id.catButton).performClick());
        assertEquals(asList("Favorites", "ALL", "Drama", "Comedy", "Adult"), names(grid(activity, R.id.categoryGrid)));
    }

    @Test
    public void sortIsAppliedAndRemembered() {
        Parsing activity = start(xtream("alice123"));
        Spinner spinner = activity.findViewById(R.id.vodSpinner);
        ViewGroup items = grid(activity, R.id.itemsGrid);
        // Selection 1 orders by name, from After Dark to The Long Road.
        spinner.setSelection(1);
        waitUntil(() -> names(items).equals(asList("After Dark", "Laugh Track", "Summer Rain", "The Long Road")));
        spinner.setSelection(3);
        waitUntil(() -> names(items).equals(ALL));
        spinner.setSelection(4);
        // Selection 4 gives Summer Rain, After Dark, The Long Road, Laugh Track, an order that
        // comes from the panel's data.
        waitUntil(() -> names(items).equals(asList("Summer Rain", "After Dark", "The Long Road", "Laugh Track")));
        // The last selection, 4, is stored under sort_vod, and a new activity opens with Summer
        // Rain first.
        assertEquals(4, prefs().getInt("sort_vod", 0));
        Parsing again = start(xtream("alice123"));
        waitUntil(() -> names(grid(again, R.id.itemsGrid)).get(0).equals("Summer Rain"));
    }

    @Test
    public void rowOrGridIsRemembered() {
        Parsing activity = start(xtream("alice123"));
        ((CheckBox) activity.findViewById(R.id.verticalCheckBox)).setChecked(true);
        assertTrue(shown(activity, R.id.verticalItemsGrid));
        assertFalse(shown(activity, R.id.itemsGrid));
        assertEquals(ALL, names(grid(activity, R.id.verticalItemsGrid)));
        assertTrue(prefs().getBoolean("vertical_on", false));
        Parsing again = start(xtream("alice123"));
        assertTrue(shown(again, R.id.verticalItemsGrid));
        ((CheckBox) again.findViewById(R.id.verticalCheckBox)).setChecked(false);
        assertTrue(shown(again, R.id.itemsGrid));
        assertFalse(prefs().getBoolean("vertical_on", true));
    }

    @Test
    public void hiddenGroupsAreKeptInTheProfileFile() throws Exception {
        Parsing activity = start(xtream("alice123"));
        // Settings are reached through the menu dialog's settingsLayout, and the group manager
        // through a layout in the settings panel.
        activity.findViewById(R.id.menuButton).performClick();
        dialog().findViewById(R.id.settingsLayout).performClick();
        activity.findViewById(R.id.settingsGroupManagerLayout).performClick();
        assertTrue(shown(activity, R.id.groupsHideLayout));
        ViewGroup groups = grid(activity, R.id.settingsGroupManagerGrid);
        // The manager lists four groups, one more than the category grid shows, since
        // Documentaries has no movies there.
        assertEquals(4, groups.getChildCount());
        // Clicking the checkbox on child 2 hides Adult, as the saved hidden_groups array shows.
        groups.getChildAt(2).findViewById(R.id.groupCheckBox).performClick();
        activity.findViewById(R.id.groupsHideBack).performClick();
        assertFalse(shown(activity, R.id.groupsHideLayout));
        // After going back, the file holds the hidden name and the category grid has already
        // dropped it.
        assertEquals("[\"Adult\"]", FileUtils.readJson(file("tvod_hidden_groups.json")).getJSONArray("hidden_groups").toString());
        assertEquals(asList("Favorites", "ALL", "Drama", "Comedy"), names(grid(activity, R.id.categoryGrid)));
        Parsing again = start(xtream("alice123"));
        assertEquals(asList("Favorites", "ALL", "Drama", "Comedy"), names(grid(again, R.id.categoryGrid)));
    }

    @Test
    public void settingsPanelAndMainMenu() {
        Parsing activity = start(xtream("alice123"));
        activity.findViewById(R.id.menuButton).performClick();
        dialog().findViewById(R.id.settingsLayout).performClick();
        assertTrue(shown(activity, R.id.vodSettingsLayout));
        // The home-screen switches only tell that they are no longer offered.
        Switch favChannel = activity.findViewById(R.id.buildFavChannelSwitch);
        // Checking the home-screen switch is undone at once and a message dialog explains why.
        favChannel.setChecked(true);
        assertFalse(favChannel.isChecked());
        assertTrue(text(dialog().getWindow().getDecorView(), R.id.descTextView).contains("no longer supported"));
        // The default-player setting opens a dialog; clicking its first row stores "iMPlayer".
        activity.findViewById(R.id.defautPlayerVodLayout).performClick();
        dialog().findViewById(R.id.row).performClick();
        assertEquals("iMPlayer", prefs().getString("default_player_vod", ""));

        activity.findViewById(R.id.menuButton).performClick();
        // tvLayout starts Listing and passes on the same link, account and nickname.
        dialog().findViewById(R.id.tvLayout).performClick();
        Intent series = shadowOf(activity).getNextStartedActivity();
        assertEquals(Listing.class.getName(), series.getComponent().getClassName());
        assertEquals(url("xtream/player_api.php"), series.getStringExtra("vod_link"));
        assertEquals("alice", series.getStringExtra("username"));
        assertEquals("t", series.getStringExtra("nickname"));

        activity.findViewById(R.id.menuButton).performClick();
        dialog().findViewById(R.id.liveLayout).performClick();
        // liveLayout closes the screen with RESULT_OK rather than starting another activity.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void keyBindingsMenuKeyAndLongCentre() {
        // first_code and first_func bind the red key to OPEN_SERIES, and the screen reads this
        // binding when it starts.
        prefs().edit().putInt("first_code", KeyEvent.KEYCODE_PROG_RED).putString("first_func", "OPEN_SERIES").commit();
        Parsing activity = start(xtream("alice123"));
        activity.onKeyUp(KeyEvent.KEYCODE_PROG_RED, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_RED));
        Intent series = shadowOf(activity).getNextStartedActivity();
        assertEquals(Listing.class.getName(), series.getComponent().getClassName());
        assertEquals("alice123", series.getStringExtra("password"));

        // The menu key opens the same menu dialog as menuButton; it is dismissed so the next
        // dialog check sees only what the long press opens.
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertNotNull(dialog().findViewById(R.id.liveLayout));
        dialog().dismiss();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        // A centre key down carrying FLAG_LONG_PRESS must open a dialog on its own.
        activity.dispatchKeyEvent(KeyEvent.changeFlags(down, KeyEvent.FLAG_LONG_PRESS));
        assertTrue(dialog().isShowing());
    }

    @Test
    public void backClosesPanelsThenTwiceOpensTheExitDialog() throws Exception {
        Parsing activity = start(xtream("alice123"));
        // Real time passes in this test: 350 ms pauses separate the first back presses, while the
        // last two come with no pause between them.
        Thread.sleep(350);
        open(activity, 0);
        activity.onBackPressed();
        // The first back closes the info panel that open() showed.
        assertFalse(shown(activity, R.id.infoLayout));
        Thread.sleep(350);
        activity.onBackPressed();
        // The second back shows the category layout, and the third brings the exit dialog.
        assertTrue(shown(activity, R.id.categoryLayout));
        activity.onBackPressed();
        assertEquals(context().getString(R.string.exit_message), text(dialog().getWindow().getDecorView(), R.id.descTextView));
    }

    @Test
    public void favouritesChannelIsRefreshedOnStop() throws Exception {
        // Registers the TV provider under the TvContract authority, so the resolver's
        // preview-program calls reach it.
        Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        ContentResolver resolver = context().getContentResolver();
        ContentValues old = new ContentValues();
        old.put(PreviewPrograms.COLUMN_CHANNEL_ID, 5);
        old.put(PreviewPrograms.COLUMN_TITLE, "Old");
        // An old programme in channel 5 whose id is then written into the channels file.
        long oldId = ContentUris.parseId(resolver.insert(PreviewPrograms.CONTENT_URI, old));
        // Key "0" holds the VOD favourites channel (id 5) pointing at the old programme; key "1"
        // holds the series favourites channel (id 6) with programme 77.
        FileUtils.writeJson(file("t_leanback_channels.json"), new JSONObject()
                .put("0", new org.json.JSONArray("[{\"name\":\"t VOD Favorites\",\"id\":5,\"nickname\":\"t\",\"programs\":[{\"0\":[" + oldId + ",[],[],[]]}]}]"))
                .put("1", new org.json.JSONArray("[{\"name\":\"t TV Series Favorites\",\"id\":6,\"nickname\":\"t\",\"programs\":[{\"0\":[77,[],[],[]]}]}]")));
        // The favourites list holds only Summer Rain, so after the refresh channel 5 should carry
        // that movie alone.
        FileUtils.writeJson(file("t_vod_fav.json"), new JSONObject("{\"fav\":[\"Summer Rain\"]}"));
        // This flag is kept in a different preferences file, iMPlayerVOD, from the one the prefs()
        // helper uses.
        context().getSharedPreferences("iMPlayerVOD", Context.MODE_PRIVATE).edit().putBoolean("fav_channel_update", true).commit();

        // The refresh runs as the activity stops, and the test waits for its finishing toast.
        controller(xtream("alice123")).pause().stop();
        waitUntil(() -> "Finished updating favorites channel".equals(ShadowToast.getTextOfLatestToast()));
        try (Cursor rows = resolver.query(PreviewPrograms.CONTENT_URI, null, null, null, null)) {
            // The old programme is gone and a single row for Summer Rain is left in channel 5.
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("Summer Rain", rows.getString(rows.getColumnIndexOrThrow(PreviewPrograms.COLUMN_TITLE)));
            assertEquals(5, rows.getLong(rows.getColumnIndexOrThrow(PreviewPrograms.COLUMN_CHANNEL_ID)));
            Intent play = Intent.parseUri(rows.getString(rows.getColumnIndexOrThrow(PreviewPrograms.COLUMN_INTENT_URI)),
                    Intent.URI_INTENT_SCHEME);
            // The row's intent carries Summer Rain's link, stream id 2002.
            assertEquals(url("xtream/movie/alice/alice123/2002.mp4"), play.getStringExtra("link"));
            long newId = rows.getLong(rows.getColumnIndexOrThrow("_id"));
            JSONObject saved = FileUtils.readJson(file("t_leanback_channels.json"));
            // The channels file now points the VOD channel at the new programme id.
            assertEquals(newId, saved.getJSONArray("0").getJSONObject(0).getJSONArray("programs").getJSONObject(0)
                    .getJSONArray("0").getLong(0));
            // The series favourites channel in the same file keeps its own programme.
            assertEquals(77, saved.getJSONArray("1").getJSONObject(0).getJSONArray("programs").getJSONObject(0)
                    .getJSONArray("0").getLong(0));
        }
    }

    @Test
    public void plexMovieWithNoPlayerAppsOpensTheBuiltInPlayer() {
        Parsing activity = start(plex());
        // Clicking a row-grid card in Plex plays at once; with no player apps installed and none
        // stored, PlayerActivity is started.
        grid(activity, R.id.itemsGrid).getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Laugh Track", intent.getStringExtra("name"));
        // Only the start of the link is fixed: library/parts/ and the part id 102.
        assertTrue(intent.getStringExtra("link").startsWith(url("library/parts/102/")));
    }
}
