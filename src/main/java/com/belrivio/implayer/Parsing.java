/*
 * Runs a TV-style video-on-demand browser. onCreate reads account and server extras, starts
 * VodLoadTask or PlexLoadTask, and restores favourites, hidden groups and saved home-screen
 * channel records from JSON files in the app's files directory. When loading ends, populateGrids
 * lays out groupedItems as an empty favourites slot at 0, an ALL group at 1 and one list per
 * category after that. It then wires the category grid, the horizontal or six-column vertical item
 * grid and the sort spinner. Clicking an item fetches or reads a VodInfo, builds a stream link and
 * hands it to launchPlayer, which uses the saved default player or opens a chooser. Remote key
 * bindings, a settings menu and the back key move between panels, and chained Firestore lookups
 * keyed by a hardware address run alongside and can end the activity.
 */
package com.belrivio.implayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.VerticalGridView;

import c.v.a.a.f_2;
import c.v.a.a.g_2;

import com.bumptech.glide.Glide;
import com.github.kiulian.downloader.d.e.d_2;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.infahash.InfaApplication;
import com.lumberjacke.iMPlayer.R;
import com.belrivio.implayer.adapters.CategoryAdapter2;
import com.belrivio.implayer.adapters.ExternalPlayerAdapter;
import com.belrivio.implayer.adapters.GroupAdapter;
import com.belrivio.implayer.adapters.ItemAdapter;
import com.belrivio.implayer.adapters.PlayerAdapter;
import com.belrivio.implayer.data.ChannelProgram;
import com.belrivio.implayer.data.DownloadItem;
import com.belrivio.implayer.data.LeanbackChannel;
import com.belrivio.implayer.data.NasShare;
import com.belrivio.implayer.data.SlideAnimation;
import com.belrivio.implayer.data.StreamLink;
import com.belrivio.implayer.data.VodCategory;
import com.belrivio.implayer.data.VodInfo;
import com.belrivio.implayer.data.VodItem;
import com.belrivio.implayer.api.ApiClient;
import com.belrivio.implayer.util.CatchupUris;
import com.belrivio.implayer.util.ExitDialogHelper;
import com.belrivio.implayer.util.FileUtils;

import java.io.File;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Parsing extends Activity implements ActivityCallbacks, AdapterView.OnItemSelectedListener {

     /**
      * Shows groupedItems as categories through CategoryAdapter2; populateGrids selects position 1
      * at start, so the ALL group is the first one on screen.
      */
     private VerticalGridView categoryGrid;
    /**
     * The checkbox listener always makes one of itemsGrid and verticalItemsGrid VISIBLE and the
     * other GONE, and many methods choose their target grid or adapter by testing which of the two
     * is VISIBLE.
     */
    private HorizontalGridView itemsGrid = null;
    private VerticalGridView verticalItemsGrid = null;
    /**
     * onDefaultPlayerChosen cancels playerChooserDialog and onExternalPlayerChosen cancels
     * playerDialog; showExternalPlayers stores its dialog in both fields, while showPlayerPicker
     * sets only playerChooserDialog.
     */
    private Dialog playerChooserDialog, playerDialog;
    private CategoryAdapter2 categoryAdapter;
    private GroupAdapter groupAdapter;
    private Spinner sortSpinner;
    /**
     * Replaced by the load task: server categories for VodLoadTask, sections of type movie for
     * PlexLoadTask. showGroupManager takes its names from here.
     */
    private List<VodCategory> categories = new ArrayList<>();
    /**
     * Every loaded item in load order. Favourites views and the home-screen favourites channel are
     * built by scanning this list for names in favorites, not by reading groupedItems.
     */
    private List<VodItem> allItems = new ArrayList<>();
    /**
     * After populateGrids, index 0 is an empty list for Favorites, index 1 is ALL and the category
     * groups follow; with categories A (3 items) and B (2 items) it becomes [[], ALL(5), A, B].
     * Sorting reorders these lists in place.
     */
    private List<List<VodItem>> groupedItems = new ArrayList<>();
    private SharedPreferences prefs, vodPrefs;
    /**
     * selectedItem is set only on a non-Plex click and supplies the stream id, extension and
     * player title. currentItem follows the last item passed to showItemDetails and is what the
     * favourite buttons add or remove.
     */
    private VodItem selectedItem, currentItem;
    private FirebaseFirestore firestore;
    /**
     * Set on a Plex click; launchPlayer and showExternalPlayers read its name for the player title
     * whenever isPlex is true.
     */
    private VodInfo selectedPlexInfo;
    /**
     * Item names, not ids, stored as {"fav":[...]} in <nickname>_vod_fav.json. Every membership
     * test matches the exact name, so two items with the same name share one favourite state.
     */
    private List<String> favorites = new ArrayList<>();
     /**
      * Key codes bound to the ten user functions, reloaded from prefs in populateGrids. The
      * default -1 matches no key, because KeyEvent key codes are never negative.
      */
     private int firstCode = -1, secondCode = -1, thirdCode = -1, forthCode = -1, fifthCode = -1, sixCode = -1, sevenCode = -1, eightCode = -1, nineCode = -1, tenCode = -1;
     /**
      * Function names paired by position with the codes above. handleFunctionKey acts only on
      * OPEN_LIVE_TV and OPEN_SERIES, so the default "none" does nothing.
      */
     private String firstFunc = "", secondFunc = "", thirdFunc = "", forthFunc = "", fifthFunc = "", sixFunc = "",
            sevenFunc = "", eightFunc = "", nineFunc = "", tenFunc = "";
         /**
          * Account values from the intent, joined as-is into the API query strings and into the
          * movie stream paths.
          */
         String vodLink, username, password;
    private String nickname;
    /**
     * Because this is static, the 300 ms double-press window in onBackPressed is shared by every
     * instance of this activity in the process and survives recreation.
     */
    private static long lastBackPressTime;
    /**
     * Picks one of the two layouts in onCreate; the class looks up the same view ids in either
     * case, so both layouts must provide them.
     */
    private boolean scaleMode = false;
    /**
     * Mirrors the default-player checkbox in the chooser from showExternalPlayers and is read when
     * the built-in row or an external app is picked. It lives in a field, so its value carries
     * over to later chooser dialogs.
     */
    private boolean defaultPlayerChecked = false;
    private boolean verticalOn = false;
    /**
     * Restored from <nickname>_leanback_channels.json in onCreate and written back by
     * saveAndroidTvChannels; refreshFavoritesChannel replaces the programs of the channel named
     * "<nickname> VOD Favorites".
     */
    private List<LeanbackChannel> leanbackChannels = new ArrayList<>();
    /**
     * hasFavChannel and hasVodChannels come from the restored channel names and only preset the
     * switches in showVodSettings; updateFavChannels also decides whether onStop starts a refresh.
     */
    private boolean hasFavChannel = false;
    private boolean hasVodChannels = false;
    private boolean updateFavChannels = false;
    private List<String> categoryNames = new ArrayList<>();
    /**
     * Category names to hide, saved as {"hidden_groups":[...]} in <nickname>vod_hidden_groups.json
     * and handed to both CategoryAdapter2 and GroupAdapter.
     */
    private List<String> hiddenGroups = new ArrayList<>();
    private String plexIp = "", plexPort = "", plexToken = "", plexScheme = "";
    private boolean isPlex = false;

    public Parsing() {
        // These handlers are created but never referenced afterwards.
        new Handler() {
            @Override
            public void handleMessage(Message message) {
                showMessageDialog("ERROR",
                        "This feature is available only on certified Android TV 8.0+ devices, such as: Mi Box, NVIDIA Shield etc.",
                        false);
                Switch buildFav = findViewById(R.id.buildFavChannelSwitch);
                Switch updateFav = findViewById(R.id.updateFavChannelsSwitch);
                buildFav.setChecked(false);
                updateFav.setChecked(false);
            }
        };
        new Handler() {
            @Override
            public void handleMessage(Message message) {
                Switch buildAll = findViewById(R.id.buildChannelsSwitch);
                buildAll.setChecked(false);
                Toast.makeText(Parsing.this, "Seems like ur device is not supporting this feature!", Toast.LENGTH_SHORT).show();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The file named by R.string.preference_file_key holds UI state: scale mode, vertical
        // mode, sort index, key bindings and default player. vodPrefs below holds the
        // favourites-channel update flag.
        prefs = this.getSharedPreferences(
                getString(R.string.preference_file_key), MODE_PRIVATE);
        scaleMode = prefs.getBoolean("scale_mode", false);
        // setContentView has to run before any findViewById, so the layout is chosen before
        // anything else reads views.
        if (scaleMode)
            setContentView(R.layout.activity_vod_scaled);
        else
            setContentView(R.layout.activity_vod);
        vodLink = intent.getStringExtra("vod_link");
        username = intent.getStringExtra("username");
        password = intent.getStringExtra("password");
        nickname = intent.getStringExtra("nickname");
        // In Plex mode vodLink is still read, but PlexLoadTask builds its own URLs from the four
        // extras below.
        isPlex = intent.getBooleanExtra("plex", false);
        if (isPlex) {
            plexIp = intent.getStringExtra("ip");
            plexPort = intent.getStringExtra("port");
            plexToken = intent.getStringExtra("token");
            plexScheme = intent.getStringExtra("scheme");
        }
                vodPrefs = getSharedPreferences("iMPlayerVOD", MODE_PRIVATE);
        vodPrefs.getString("app_name", "");
        vodPrefs.getString("package_name", "");
        // onPostExecute of either task is posted to the main thread, which stays busy in onCreate
        // until it returns. So the favourites and hidden groups loaded further down are in place
        // before populateGrids runs.
        if (isPlex)
            new PlexLoadTask().execute();
        else
            new VodLoadTask().execute();
        // The access check runs alongside loading; its Firestore callbacks can end the activity at
        // any later moment, even after the grids are shown.
        checkAccess();
        final ImageButton menuButton = findViewById(R.id.menuButton);
        final ImageButton catButton = findViewById(R.id.catButton);
        final ImageButton favButton = findViewById(R.id.favButton);
        // Each of the three top buttons shows its caption only while it has focus and sets it to
        // GONE otherwise, so the caption takes no space when unfocused.
        menuButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    TextView txt = findViewById(R.id.menuText);
                    txt.setVisibility(View.VISIBLE);
                } else {
                    TextView txt = findViewById(R.id.menuText);
                    txt.setVisibility(View.GONE);
                }
            }
        });
        menuButton.setOnClickListener(v -> {
            showSettingsMenu();
        });

        catButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    TextView txt = findViewById(R.id.catText);
                    txt.setVisibility(View.VISIBLE);
                } else {
                    TextView txt = findViewById(R.id.catText);
                    txt.setVisibility(View.GONE);
                }
            }
        });
        // Slides the category panel with SlideAnimation and moves focus into its grid, so the next
        // D-pad press acts on categories.
        catButton.setOnClickListener(v -> {
            LinearLayout categoryLayout = findViewById(R.id.categoryLayout);
            Animation animation = new SlideAnimation(categoryLayout, 500, 0);
            categoryLayout.startAnimation(animation);
            findViewById(R.id.categoryGrid).requestFocus();
        });

        favButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    TextView txt = findViewById(R.id.favTextButton);
                    txt.setVisibility(View.VISIBLE);
                } else {
                    TextView txt = findViewById(R.id.favTextButton);
                    txt.setVisibility(View.GONE);
                }
            }
        });
        // The caption is the toggle state: text containing "Add" means the current item is not yet
        // a favourite. Each toggle rewrites the whole list to the favourites file, and write
        // errors are ignored, so the in-memory list can differ from the file.
        favButton.setOnClickListener(v -> {
            TextView txt = findViewById(R.id.favTextButton);
            if (txt.getText().toString().contains("Add")) {
                favorites.add(currentItem.getName());
                try {

                    JSONArray fav = new JSONArray(favorites);
                    JSONObject favRoot = new JSONObject();
                    favRoot.put("fav", fav);
                    FileUtils.writeJson(getFilesDir() + "/" + nickname + "_vod_fav.json", favRoot);
                } catch (Exception ignored) {

                }
                txt.setText("Remove From Favorites");
                Drawable drawable = getResources().getDrawable(android.R.drawable.btn_star_big_on);
                Glide.t(this).g(drawable).t(favButton);
            } else {
                favorites.remove(currentItem.getName());
                try {

                    JSONArray fav = new JSONArray(favorites);
                    JSONObject favRoot = new JSONObject();
                    favRoot.put("fav", fav);
                    FileUtils.writeJson(getFilesDir() + "/" + nickname + "_vod_fav.json", favRoot);
                } catch (Exception ignored) {

                }
                txt.setText("Add to Favorites");
                Drawable drawable = getResources().getDrawable(android.R.drawable.btn_star_big_off);
                Glide.t(this).g(drawable).t(favButton);
            }
        });
        // The spinner has to exist before populateGrids restores the saved sort index into it and
        // attaches the listener.
        setupSortSpinner();
        try {
            // A missing file leaves favorites empty; a malformed file is logged and keeps whatever
            // names were added before the error.
            if (new File(getFilesDir() + "/" + nickname + "_vod_fav.json").exists()) {
                JSONArray favs;
                                JSONObject fileObject = FileUtils.readJson(getFilesDir() + "/" + nickname + "_vod_fav.json");
                favs = fileObject.optJSONArray("fav");
                for (int i = 0; i < favs.length(); i++) {
                    favorites.add(favs.getString(i));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
                CheckBox checkBox = findViewById(R.id.verticalCheckBox);
        verticalItemsGrid = findViewById(R.id.verticalItemsGrid);
        itemsGrid = findViewById(R.id.itemsGrid);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checked: focus from the three top buttons moves down to the vertical grid, which
                // is filled with the ALL group, and vertical_on is saved so populateGrids can
                // restore the mode.
                if (isChecked) {
                    menuButton.setNextFocusDownId(R.id.verticalItemsGrid);
                    favButton.setNextFocusDownId(R.id.verticalItemsGrid);
                    catButton.setNextFocusDownId(R.id.verticalItemsGrid);
                    verticalItemsGrid.setVisibility(View.VISIBLE);
                    itemsGrid.setVisibility(View.GONE);
                    setupVerticalGrid();
                    verticalOn = true;
                    prefs.edit().putBoolean("vertical_on", verticalOn).apply();
                } else {
                    menuButton.setNextFocusDownId(R.id.itemsGrid);
                    favButton.setNextFocusDownId(R.id.itemsGrid);
                    catButton.setNextFocusDownId(R.id.itemsGrid);
                    verticalItemsGrid.setVisibility(View.GONE);
                    itemsGrid.setVisibility(View.VISIBLE);
                    // Unchecking rebuilds the horizontal adapter from the ALL group at index 1,
                    // which drops any category or search filter that was on screen.
                    ItemAdapter itemAdapter = new ItemAdapter(groupedItems.get(1), Parsing.this, Parsing.this, false);
                    itemsGrid.setAdapter(itemAdapter);
                    itemsGrid.setNumRows(1);
                    if (groupedItems.get(1).get(0) != null) {
                        showItemDetails(groupedItems.get(1).get(0));
                    }
                    verticalOn = false;
                    prefs.edit().putBoolean("vertical_on", verticalOn).apply();
                }
            }
        });
        // Expected shape, as written by saveAndroidTvChannels: keys "0".."n-1" each map to a
        // one-element array holding {name, id, nickname, programs}; programs is a one-element
        // array with an object keyed "0".."m-1", each value [programId, [data...], [starts...],
        // [ends...]].
        try {
            if (new File(getFilesDir() + "/" + nickname + "_leanback_channels.json").exists()) {
                List<ChannelProgram> programs;
                                JSONObject fileObject = FileUtils.readJson(getFilesDir() + "/" + nickname + "_leanback_channels.json");
                // Keys are probed by index up to the object's key count, so with keys "0" and "2"
                // the loop probes "0" and "1" and the channel under "2" is not read.
                for (int i = 0; i < fileObject.length(); i++) {
                    JSONArray channel = fileObject.optJSONArray("" + i);
                    if (channel != null) {
                        programs = new ArrayList<>();
                        JSONObject channelObject = channel.optJSONObject(0);
                        // This local shadows the field, so the name checks below compare against
                        // the nickname stored with the channel, not the current account's
                        // nickname.
                        String nickname = channelObject.optString("nickname");
                        String name = channelObject.optString("name");
                        long id = channelObject.optLong("id");
                        JSONArray programsArray = channelObject.optJSONArray("programs");
                        if (programsArray != null) {
                            JSONObject object = programsArray.optJSONObject(0);
                            for (int z = 0; z < object.length(); z++) {
                                JSONArray program = object.optJSONArray("" + z);
                                long progId = program.optLong(0);
                                List<String> data = new ArrayList<>();
                                List<Long> startTimes = new ArrayList<>();
                                List<Long> endTimes = new ArrayList<>();
                                JSONArray dataArray = program.optJSONArray(1);
                                if (dataArray != null) {
                                    for (int x = 0; x < dataArray.length(); x++) {
                                        data.add(dataArray.optString(x));
                                    }
                                }
                                JSONArray startArray = program.optJSONArray(2);
                                if (startArray != null) {
                                    for (int x = 0; x < startArray.length(); x++) {
                                        startTimes.add(startArray.optLong(x));
                                    }
                                }
                                JSONArray endArray = program.optJSONArray(3);
                                if (endArray != null) {
                                    for (int x = 0; x < endArray.length(); x++) {
                                        endTimes.add(endArray.optLong(x));
                                    }
                                }
                                programs.add(new ChannelProgram(progId, data, startTimes, endTimes));
                            }
                        }
                        LeanbackChannel leanbackChannel = new LeanbackChannel(name, id, programs, nickname);
                        // Example: with stored nickname "Home", a channel named "Home VOD
                        // Favorites" sets hasFavChannel and "Home VOD Action" sets hasVodChannels;
                        // the favourites channel also contains "Home VOD" but its "Favorites" word
                        // keeps it out of the second test.
                        if (name.equals(nickname + " VOD Favorites"))
                            hasFavChannel = true;
                        if (name.contains(nickname + " VOD")
                                && !name.contains("Favorites"))
                            hasVodChannels = true;
                        leanbackChannels.add(leanbackChannel);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Read from vodPrefs, not prefs; nothing in this class writes it, because the update
        // switch in showVodSettings always flips back off.
        updateFavChannels = vodPrefs.getBoolean("fav_channel_update", false);
        try {
            // This name has no underscore before "vod", and saveHiddenGroups writes the same name,
            // so the two must change together.
            if (new File(getFilesDir() + "/" + nickname + "vod_hidden_groups.json").exists()) {
                JSONArray groups;
                                JSONObject fileObject = FileUtils.readJson(getFilesDir() + "/" + nickname + "vod_hidden_groups.json");
                groups = fileObject.optJSONArray("hidden_groups");
                for (int i = 0; i < groups.length(); i++) {
                    hiddenGroups.add(groups.getString(i));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

        private void launchPlayer(String link) {
        String player = prefs.getString("default_player_vod", "");
        if (!player.isEmpty()) {
            try {
                if (player.equalsIgnoreCase("iMPlayer")) {
                    Intent intent = new Intent(Parsing.this, PlayerActivity.class);
                    intent.putExtra("link", link);
                    // catchup is always true here, and the title comes from the Plex info or from
                    // selectedItem, the same extras the chooser's built-in row sends.
                    intent.putExtra("catchup", true);
                    if (isPlex)
                        intent.putExtra("name", selectedPlexInfo.getName());
                    else
                        intent.putExtra("name", selectedItem.getName());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    intent.setDataAndType(Uri.parse(link), "video/*");
                    intent.setPackage(player);
                    startActivity(intent);
                }
            } catch (Exception e) {
                showExternalPlayers(link);
            }

        } else {
            showExternalPlayers(link);
        }
    }

        /**
         * Writes leanbackChannels in the exact shape onCreate parses; one channel with two
         * programs becomes
         * {"0":[{"name":..,"id":..,"nickname":..,"programs":[{"0":[id,[..],[..],[..]],"1":[...]}]}]}.
         * Keys follow list order, so channels are renumbered on every save, and any exception is
         * swallowed.
         */
        private void saveAndroidTvChannels() {
        try {
            JSONObject parent = new JSONObject();
            for (int i = 0; i < leanbackChannels.size(); i++) {
                Log.d("DevLog", "saveAndroidTvChannelsList: " + leanbackChannels.get(i).getName());
                JSONArray channel = new JSONArray();
                JSONArray programs = new JSONArray();
                JSONObject channelObject = new JSONObject();
                channelObject.put("name", leanbackChannels.get(i).getName());
                channelObject.put("id", leanbackChannels.get(i).getId());
                channelObject.put("nickname", leanbackChannels.get(i).getNickname());
                List<ChannelProgram> programList = leanbackChannels.get(i).getPrograms();
                JSONObject progsObject = new JSONObject();
                for (int z = 0; z < programList.size(); z++) {
                    JSONArray program = new JSONArray();
                    program.put(programList.get(z).getId());
                    program.put(new JSONArray(programList.get(z).getData()));
                    program.put(new JSONArray(programList.get(z).getStartTimes()));
                    program.put(new JSONArray(programList.get(z).getEndTimes()));
                    progsObject.put("" + z, program);
                }
                programs.put(progsObject);
                channelObject.put("programs", programs);
                channel.put(channelObject);
                parent.put("" + i, channel);
            }
            FileUtils.writeJson(getFilesDir().getAbsolutePath() + "/" + nickname + "_leanback_channels.json", parent);
        } catch (Exception ignored) {

        }
    }

        /**
         * Overwrites the file with the whole current list each time; the name must stay identical
         * to the one onCreate reads.
         */
        private void saveHiddenGroups() {
        try {
            JSONObject parent = new JSONObject();
            JSONArray hiddenArray = new JSONArray(hiddenGroups);
            parent.put("hidden_groups", hiddenArray);
            FileUtils.writeJson(getFilesDir() + "/" + nickname + "vod_hidden_groups.json", parent);
        } catch (Exception ignored) {
        }
    }
      /**
       * Runs the content-resolver deletes and inserts off the main thread, then saves the channel
       * records. The order matters: refreshing first means the saved program ids are the newly
       * inserted ones, which the next refresh deletes.
       */
      private class FavoritesUpdateTask extends AsyncTask<File, Integer, Long> {

        protected Long doInBackground(File... urls) {
            refreshFavoritesChannel();
            saveAndroidTvChannels();
            return null;
        }

        protected void onPostExecute(Long result) {
            Toast.makeText(Parsing.this, "Finished updating favorites channel", Toast.LENGTH_SHORT).show();
        }
    }

        /**
         * Two API calls in sequence on one background thread, categories first, then every stream.
         * Each field is replaced as a whole, so if the second call throws, categories may hold the
         * new list while allItems keeps its old value.
         */
        public class VodLoadTask extends AsyncTask<String, Integer, Boolean> {

        protected Boolean doInBackground(String... urls) {

            try {
                String params = "username=" + username + "&password=" + password + "&action=get_vod_categories";
                Log.d("DevLog", "doInBackground: " + vodLink);
                ApiClient apiClient = new ApiClient(vodLink, params, getApplicationContext());
                categories = apiClient.fetchCategories();
                params = "username=" + username + "&password=" + password + "&action=get_vod_streams";
                apiClient = new ApiClient(vodLink, params, getApplicationContext());
                allItems = apiClient.getStreams();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * The Boolean result is not read; only an empty allItems shows the error dialog, which
         * finishes the activity when closed. Grouping runs here on the main thread.
         */
        protected void onPostExecute(Boolean result) {
            if (allItems.isEmpty())
                showMessageDialog("Error", "Seems like your provider does not offer VOD service!", true);
            ProgressBar progressBar = findViewById(R.id.vodProgressBar);
            progressBar.setVisibility(View.GONE);
            if (categories.isEmpty()) {
                if (!allItems.isEmpty()) {
                    // Without categories every item forms one group, so populateGrids later yields
                    // [[], ALL, that group].
                    for (int i = 0; i < 1; i++) {
                        groupedItems.add(allItems);
                    }
                }
            } else {
                if (!allItems.isEmpty()) {
                    // Groups follow category order and keep stream order inside. An item whose
                    // category id matches no category lands in no group and so not in ALL either,
                    // which is built from the groups; it can still appear under Favorites, which
                    // scans allItems.
                    for (int z = 0; z < categories.size(); z++) {
                        String id = categories.get(z).getId();
                        String name = categories.get(z).getName();
                        List<VodItem> items = new ArrayList<>();
                        for (int i = 0; i < allItems.size(); i++) {
                            // Ids are compared with equals, so a stream's category id must match
                            // the category's id as an exact string; each matched item also gets
                            // the category name the category label later shows.
                            if (allItems.get(i).getCategoryId().equals(id)) {
                                allItems.get(i).setCategoryName(name);
                                items.add(allItems.get(i));
                            }
                        }
                        if (!items.isEmpty()) {
                            groupedItems.add(items);
                        }
                    }
                }
            }
            populateGrids();
        }
    }

        /**
         * Keeps currentItem in step for the favourite button and syncs its caption and star.
         * Non-Plex items show only the name here, since their details come from VodInfoTask. Plex
         * items carry a VodInfo: the horizontal layout fills the info panel, the vertical one only
         * swaps the backdrop image, using the cover when the backdrop URL is empty.
         */
        @Override
    public void showItemDetails(VodItem item) {
        currentItem = item;
        TextView txt = findViewById(R.id.favTextButton);
        TextView seriesName = findViewById(R.id.mainSeriesName);
        ImageButton favButton = findViewById(R.id.favButton);
        seriesName.setText(item.getName());
        if (favorites.contains(currentItem.getName())) {
            txt.setText("Remove From Favorites");
            Drawable drawable = getResources().getDrawable(android.R.drawable.btn_star_big_on);
            Glide.t(this).g(drawable).t(favButton);
        } else {
            txt.setText("Add to Favorites");
            Drawable drawable = getResources().getDrawable(android.R.drawable.btn_star_big_off);
            Glide.t(this).g(drawable).t(favButton);
        }
        if (isPlex && verticalItemsGrid.getVisibility() != View.VISIBLE) {

                        showInfo(item.getVodInfo());

        } else if (isPlex && verticalItemsGrid.getVisibility() == View.VISIBLE) {

                        VodInfo vodInfo = item.getVodInfo();
            Uri uri;
            if (!vodInfo.getBackdropUrl().isEmpty())
                uri = Uri.parse(vodInfo.getBackdropUrl());
            else
                uri = Uri.parse(vodInfo.getCoverUrl());
            ImageView imageView =
                    findViewById(R.id.imageView);
            Glide.u(getApplicationContext()).h(uri).t(imageView);
        }
    }

        /**
         * Entry positions are the contract with onItemSelected: 1 is A to Z, 2 is Z to A, 3 is
         * rating and 4 is most recent, mapped to comparator indices 0 to 3; position 0 is a label
         * that sorts nothing.
         */
        public void setupSortSpinner() {
        sortSpinner = findViewById(R.id.vodSpinner);
        List<String> list = new ArrayList<String>();
        list.add("Sort");
        list.add("Sort A -> Z");
        list.add("Sort Z -> A");
        list.add("Sort By Rating");
        list.add("Most Recent Added");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(dataAdapter);
    }

    /**
     * Rebuilds the favourites channel in two passes. First every program stored for the channel
     * named "<nickname> VOD Favorites" is deleted by its id, each delete in its own try so one
     * failed row does not stop the rest. Then every item of allItems whose name is a favourite is
     * turned into a program by buildPreviewProgram and inserted. If no channel has that name,
     * nothing is deleted or inserted.
     */
    private void refreshFavoritesChannel() {
        try {
            for (LeanbackChannel channel : leanbackChannels) {
                if (channel.getName().equals(nickname + " VOD Favorites")) {
                    for (ChannelProgram program : channel.getPrograms()) {
                        try {
                            getContentResolver().delete(g_2.b(program.getId()), null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    channel.setPrograms(new ArrayList<>());
                }
            }
            List<ChannelProgram> programs = new ArrayList<>();
            List<VodItem> items = new ArrayList<>();
            for (VodItem item : allItems) {
                if (favorites.contains(item.getName()))
                    items.add(item);
            }
            for (LeanbackChannel channel : leanbackChannels) {
                if (channel.getName().equals(nickname + " VOD Favorites")) {
                    for (VodItem item : items) {
                        f_2 previewProgram = buildPreviewProgram(item, channel.getId());
                        // ContentUris.parseId reads the last path segment as a number, so the
                        // insert has to return a row Uri; a null result throws into the outer
                        // catch, and the programs inserted before it are then not recorded on the
                        // channel.
                        long id = ContentUris.parseId(getContentResolver().insert(g_2.b_2.a, previewProgram.b()));
                        // Only the new row id is kept; the data and time lists stay empty because
                        // later refreshes need nothing but the id to delete the row.
                        ChannelProgram program = new ChannelProgram(id, new ArrayList<>(),
                                new ArrayList<>(), new ArrayList<>());
                        programs.add(program);
                    }
                    channel.setPrograms(programs);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The package is saved before the dialog is cancelled, so even when cancelling throws and the
     * error dialog appears, the preference has already changed.
     */
    @Override
    public void onDefaultPlayerChosen(PackageInfo info) {
        try {
            prefs.edit().putString("default_player_vod", info.packageName).apply();
            playerChooserDialog.cancel();
            Toast.makeText(this, "Player is set successfully", Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
            showMessageDialog("Error", "Seems like the external player is missing, choose a different player", false);
        }

    }
            /**
             * Fetches the details for one stream id. A failed fetch returns a fresh VodInfo rather
             * than null, so onPostExecute can still build a link from selectedItem.
             */
            public class VodInfoTask extends AsyncTask<Integer, Integer, VodInfo> {

        protected VodInfo doInBackground(Integer... vodIds) {
            try {
                String params = "username=" + username + "&password=" + password + "&action=get_vod_info&vod_id=" + vodIds[0];
                ApiClient client = new ApiClient(vodLink, params, getApplicationContext());
                return client.getVodInfo();
            } catch (Exception e) {
                e.printStackTrace();
                return new VodInfo();
            }
        }

        /**
         * Both branches build the link the same way: vodLink must contain "player", the text
         * before it is kept and "movie/<user>/<pass>/<id>.<ext>" is appended. For example
         * "base/player_api.php" with id 42 and extension mp4 gives "base/movie/u/p/42.mp4".
         */
        protected void onPostExecute(VodInfo vodInfo) {
            if (verticalItemsGrid.getVisibility() == View.VISIBLE) {
                                int id;
                // An info id of 0 falls back to the clicked item's id; the extension always comes
                // from the clicked item.
                if (vodInfo.getId() != 0) {
                    id = vodInfo.getId();
                } else
                    id = selectedItem.getId();

                String url;
                int index = vodLink.indexOf("player");
                url = vodLink.substring(0, index) + "movie/" + username + "/" + password + "/" + id + "." + selectedItem.getExtension();
                vodInfo.setStreamUrl(url);
                showMovieDetails(vodInfo);
            } else {
                // Horizontal mode shows the inline info panel and focuses its play button;
                // setOnClickListener replaces the previous listener, so the button always plays
                // the item fetched last.
                LinearLayout linearLayout = findViewById(R.id.infoLayout);
                linearLayout.setVisibility(View.VISIBLE);
                LinearLayout playLayout = findViewById(R.id.playLayout);
                showInfo(vodInfo);

                                int id;
                if (vodInfo.getId() != 0) {
                    id = vodInfo.getId();
                } else
                    id = selectedItem.getId();

                String url;
                int index = vodLink.indexOf("player");
                url = vodLink.substring(0, index) + "movie/" + username + "/" + password + "/" + id + "." + selectedItem.getExtension();
                vodInfo.setStreamUrl(url);

                Log.d("DevLog", "onPostExecute: stream url set for " + id);
                playLayout.requestFocus();
                playLayout.setOnClickListener(v -> {
                    launchPlayer(vodInfo.getStreamUrl());
                });
            }
        }
    }

        /**
         * Builds a fullscreen detail dialog for one VodInfo and also updates the main screen's
         * image behind it, using the backdrop when present and otherwise the cover. The play
         * button cancels the dialog first and then calls launchPlayer with the stream URL read
         * when the dialog was built.
         */
        private void showMovieDetails(VodInfo vodInfo) {
        try {
            String title = vodInfo.getName();
            String cast = vodInfo.getCast();
            String date = vodInfo.getReleaseDate();
            String genre = vodInfo.getGenre();
            String desc = vodInfo.getDescription();
            String url = vodInfo.getStreamUrl();
            Uri imageUri;
            if (!vodInfo.getBackdropUrl().isEmpty())
                imageUri = Uri.parse(vodInfo.getBackdropUrl());
            else
                imageUri = Uri.parse(vodInfo.getCoverUrl());
                        ImageView imageView =
                    findViewById(R.id.imageView);

                                FileUtils.loadImage(imageView, imageUri, getApplicationContext());
            Uri cover = Uri.parse(vodInfo.getCoverUrl());
            Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.vod_dialog, null);
            ImageView background = dialogView.findViewById(R.id.movieBackground);

            ImageView itemImageView = dialogView.findViewById(R.id.itemLayoutImageView);
            Glide.t(this).h(imageUri).t(background);
            Glide.t(this).h(cover).t(itemImageView);
            TextView titleTextView = dialogView.findViewById(R.id.movieTitle);
            TextView movieDesc = dialogView.findViewById(R.id.descTextView);
            TextView movieCast = dialogView.findViewById(R.id.castTextView);
            TextView movieGenre = dialogView.findViewById(R.id.genreTextView);
            TextView releaseDate = dialogView.findViewById(R.id.releaseDateView);
            TextView favText = dialogView.findViewById(R.id.favText);
            ImageView favIcon = dialogView.findViewById(R.id.favIcon);
            titleTextView.setText(title);
            movieDesc.setText(desc);
            movieCast.setText(cast);
            movieGenre.setText(genre);
            releaseDate.setText(date);
            LinearLayout playLayout = dialogView.findViewById(R.id.playLayout);
            LinearLayout favLayout = dialogView.findViewById(R.id.favLayout);
            // The initial label depends on whether the info's name is a favourite; the toggle
            // below adds or removes currentItem's name and rewrites the same file as the main
            // favourite button, without touching the main screen's caption.
            if (favorites.contains(title)) {
                favText.setText("Remove From Favorites");
            }

            playLayout.setOnClickListener(v -> {
                dialog.cancel();

                launchPlayer(url);
            });

            favLayout.setOnClickListener(v -> {
                if (favText.getText().toString().contains("Add")) {
                    favorites.add(currentItem.getName());
                    try {

                        JSONArray fav = new JSONArray(favorites);
                        JSONObject favRoot = new JSONObject();
                        favRoot.put("fav", fav);
                        FileUtils.writeJson(getFilesDir() + "/" + nickname + "_vod_fav.json", favRoot);
                    } catch (Exception ignored) {

                    }
                    favText.setText("Remove From Favorites");
                    Drawable drawable = getResources().getDrawable(android.R.drawable.btn_star_big_on);
                    Glide.t(this).g(drawable).t(favIcon);
                } else {
                    favorites.remove(currentItem.getName());
                    try {

                        JSONArray fav = new JSONArray(favorites);
                        JSONObject favRoot = new JSONObject();
                        favRoot.put("fav", fav);
                        FileUtils.writeJson(getFilesDir() + "/" + nickname + "_vod_fav.json", favRoot);
                    } catch (Exception ignored) {

                    }
                    favText.setText("Add to Favorites");
                    Drawable drawable = getResources().getDrawable(android.R.drawable.btn_star_big_off);
                    Glide.t(this).g(drawable).t(favIcon);
                }
            });

            dialog.setContentView(dialogView);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

        // Looks up this device by its MAC address in Firestore and closes the app when it is not registered.
        private void checkAccess() {
        // deviceId falls back through three sources: the hardware address of the interface named
        // by R.string.wlnw, then FileUtils.getMacAddress("eth0"), then the literal "Unknown".
        String deviceId = "Unknown";
        String dd = "Unknown";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase(getString(R.string.wlnw)))
                    continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac == null)
                    dd = "Unknown";

                StringBuilder buf = new StringBuilder();
                // Each byte is masked to 0-255 and printed as hex without zero padding, joined by
                // colons; bytes 0x0A, 0xFF and 0x01 give "a:ff:1", so bytes below 0x10 appear as
                // one digit.
                for (byte aMac : mac) buf.append(Integer.toHexString(aMac & 0xFF) + ":");
                if (buf.length() > 0)
                    buf.deleteCharAt(buf.length() - 1);
                dd = buf.toString();
            }
        } catch (Exception e) {
        }
        // When no interface matches, dd stays "Unknown" and the eth0 lookup runs; its exceptions
        // are ignored and deviceId then stays "Unknown".
        if (dd.equalsIgnoreCase("Unknown")) {
            try {
                deviceId = FileUtils.getMacAddress("eth0");
            } catch (Exception e) {
            }
        } else {
            deviceId = dd;
        }
                firestore = FirebaseFirestore.f();
        // The document read is keyed by deviceId. If both fields named by R.string.dull and
        // R.string.cpu are non-empty, verifyDevice runs; an empty field or an exception reading
        // them calls finishAffinity; the failure listener calls finish. When task.q() returns
        // false, neither branch runs.
        firestore.a(getString(R.string.epg_data)).n(getString(R.string.date_list))
                .f(getString(R.string.epgList)).n(deviceId).i()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        if (task.q()) {

                            try {
                                                                String data = task.n().q(getString(R.string.dull));
                                String time = task.n().q(getString(R.string.cpu));
                                if (!data.isEmpty() && !time.isEmpty()) {
                                                                        verifyDevice();
                                } else {

                                    finishAffinity();
                                }

                            } catch (Exception e) {

                                finishAffinity();
                            }

                        }

                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                finish();
            }
        });
    }

        /**
         * Loads the library on a background thread: sections of type "movie" are listed, then each
         * section's items are fetched and kept as one group when non-empty. Unlike VodLoadTask,
         * groupedItems is filled here, before populateGrids adds ALL and the favourites slot, and
         * allItems is the groups joined in section order.
         */
        public class PlexLoadTask extends AsyncTask<String, Integer, Boolean> {

                                                            @Override
                        protected Boolean doInBackground(String... params) {
                            try {
                                String baseUrl = plexScheme + "://" + plexIp + ":" + plexPort;
                                String categoryUrl = plexScheme + "://" + plexIp + ":" + plexPort + "/library/sections";
                                Log.d("DevLog", "doInBackground: " + baseUrl + "\nsection: " + categoryUrl);

                                // This client serves only the per-section item calls; the section
                                // list comes from the static fetchPlexSections.
                                ApiClient client = new ApiClient(vodLink, "", getApplicationContext());
                                // The token travels as the X-Plex-Token query parameter on both
                                // URL kinds, for example
                                // <base>/library/sections/<id>/all?X-Plex-Token=<token>.
                                categories = ApiClient.fetchPlexSections(categoryUrl + "?X-Plex-Token=" + plexToken, "movie",
                                        false);
                                for (VodCategory category : categories) {
                                    List<VodItem> sectionItems = client.getPlexItems(categoryUrl + "/" +
                                            category.getId() + "/all?X-Plex-Token=" + plexToken, baseUrl, plexToken, category.getName());
                                    if (!sectionItems.isEmpty())
                                        groupedItems.add(sectionItems);
                                }
                                for (List<VodItem> items : groupedItems) {
                                    allItems.addAll(items);
                                }

                                return true;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return false;
                            }
                        }

                        protected void onPostExecute(Boolean result) {
                            if (allItems.isEmpty())
                                showMessageDialog("Error", "Seems like your provider does not offer VOD service!", true);
                            ProgressBar progressBar = findViewById(R.id.vodProgressBar);
                            progressBar.setVisibility(View.GONE);
                            populateGrids();
                        }
            }

        /**
         * Repeats checkAccess's device id steps, then reads a second document keyed by that id. If
         * both its fields are non-empty, the second (dur) names a third document and the first
         * (name) is compared with values stored there; a mismatch calls finishAffinity. Empty
         * fields here lead to no action, unlike checkAccess.
         */
        private void verifyDevice() {
        String deviceId = "Unknown";
        String dd = "Unknown";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase(getString(R.string.wlnw)))
                    continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac == null)
                    dd = "Unknown";

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) buf.append(Integer.toHexString(aMac & 0xFF) + ":");
                if (buf.length() > 0)
                    buf.deleteCharAt(buf.length() - 1);
                dd = buf.toString();
            }
        } catch (Exception e) {
        }
        if (dd.equalsIgnoreCase("Unknown")) {
            try {
                deviceId = FileUtils.getMacAddress("eth0");
            } catch (Exception e) {
            }
        } else {
            deviceId = dd;
        }
        firestore.a(getString(R.string.space2)).n(getString(R.string.risk))
                .f(getString(R.string.epgList)).n(deviceId).i()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        if (task.q()) {

                            try {
                                                                String name = task.n().q(getString(R.string.dull));
                                String dur = task.n().q(getString(R.string.cpu));
                                if (!name.isEmpty() && !dur.isEmpty()) {
                                    firestore.a(getString(R.string.fsss)).n(getString(R.string.xxxx))
                                            .f(getString(R.string.second_bar)).n(dur).i()
                                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                @Override
                                                public void onComplete(Task<DocumentSnapshot> vtask) {
                                                    // When vtask.n().j(...) returns false,
                                                    // finishAffinity is requested, yet the comparisons
                                                    // below still run.
                                                    if (!vtask.n().j(getString(R.string.string))) {
                                                        finishAffinity();
                                                    }
                                                    DocumentSnapshot document = vtask.n();
                                                    String control = document.q("size");
                                                    // Without a "size" field, name passes when it
                                                    // equals, ignoring case, any of the fields named by
                                                    // R.string.vod, vod2, vod4, vod5 or vod6.
                                                    if (control == null) {
                                                        String control1 = vtask.n().q(getString(R.string.vod));
                                                        String control2 = vtask.n().q(getString(R.string.vod2));
                                                        String control4 = vtask.n().q(getString(R.string.vod4));
                                                        String control5 = vtask.n().q(getString(R.string.vod5));
                                                        String control6 = vtask.n().q(getString(R.string.vod6));
                                                        if (name.equalsIgnoreCase(control4) || name.equalsIgnoreCase(control2) ||
                                                                name.equalsIgnoreCase(control6) || name.equalsIgnoreCase(control5)
                                                                || name.equalsIgnoreCase(control1)) {

                                                        } else {
                                                            finishAffinity();
                                                        }

                                                    } else {
                                                        // With "size", name passes on the vod or vod2 field,
                                                        // otherwise it must exactly equal one of ram2 up to
                                                        // ram(size-1); size "5" checks ram2, ram3 and ram4,
                                                        // while size 2 or less checks none and ends the task
                                                        // stack.
                                                        String control1 = vtask.n().q(getString(R.string.vod));
                                                        String control2 = vtask.n().q(getString(R.string.vod2));

                                                        if (!name.equalsIgnoreCase(control2) && !name.equalsIgnoreCase(control1)) {
                                                            boolean exists = false;
                                                            int size = Integer.parseInt(control);
                                                            for (int i = 2; i < size; i++) {
                                                                if (document.q("ram" + i).equals(name)) {
                                                                    exists = true;
                                                                }
                                                            }
                                                            if (!exists) {
                                                                finishAffinity();
                                                            }
                                                        }

                                                    }
                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            finishAffinity();
                                        }
                                    });
                                }

                            } catch (Exception e) {

                                finishAffinity();
                            }

                        }

                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                finish();
            }
        });
    }

        /**
         * finishOnClose decides only whether closing the dialog also finishes the activity; the OK
         * button itself is always hidden.
         */
        private void showMessageDialog(String title, String msg, boolean finishOnClose) {
        // Always fullscreen. VodLoadTask and PlexLoadTask pass finishOnClose as true when no items
        // loaded; every other caller passes false.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.general_dialog, null);
        ImageView imageView = dialogView.findViewById(R.id.imageView);
        View view = this.getWindow().getDecorView();
        TextView textView = dialogView.findViewById(butterknife.R.id.title);
        TextView description = dialogView.findViewById(R.id.descTextView);
        textView.setText(title);
        description.setText(msg);
        Button btnCancel = dialogView.findViewById(R.id.cancel);
        Button btnOk = dialogView.findViewById(R.id.yes);
        try {
            // The i.a.a.a builder chain is given the window's decor view and the dialog's image
            // view; any exception from it is ignored so the message still shows.
            i.a.a.a.a_2 builder = i.a.a.a.b(this);
            builder.b(10);
            builder.c(5);
            builder.a(view).b(imageView);
        } catch (Exception ignored) {

        }
        dialog.setContentView(dialogView);
        dialog.show();
        // The OK button is hidden after show, so cancel is the only button; the back key also
        // cancels the dialog but skips the finish step.
        btnOk.setVisibility(View.GONE);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (finishOnClose) {
                    dialog.cancel();
                    finish();
                } else {
                    dialog.cancel();
                }
            }
        });
    }

        /**
         * Builds the home-screen program for one item. Its stream link comes from vodLink, item id
         * and extension exactly as in VodInfoTask, and CatchupUris.buildVodUri wraps the name,
         * nickname, channel id, link, vodLink and a get_vod_info query into the Uri handed to the
         * builder.
         */
        private f_2 buildPreviewProgram(VodItem item, long channelId) {

        String url, posterUriString;
        // vodLink must contain "player", or substring(0, -1) throws; refreshFavoritesChannel's
        // outer catch then ends the whole refresh.
        int index = vodLink.indexOf("player");
        url = vodLink.substring(0, index) + "movie/" + username + "/" + password + "/" + item.getId() + "." + item.getExtension();

        Uri catchupUri;
        posterUriString = item.getPosterUrl();

        Uri posterArtUri = Uri.parse(posterUriString);
        String infoQuery = "username=" + username + "&password=" + password + "&action=get_vod_info&vod_id=" + item.getId();
        catchupUri = CatchupUris.buildVodUri(item.getName(), nickname, channelId, url,
                vodLink, infoQuery);

        // The builder receives the channel id, TvContract's movie type and 2:3 aspect constants,
        // the item name twice, the poster Uri, the built Uri and a fixed prompt; the result of
        // builder.j() is returned.
        f_2.a builder = new f_2.a();
        builder.k(channelId);
        builder.i(TvContract.PreviewPrograms.TYPE_MOVIE);
        builder.c(item.getName());
        builder.b(posterArtUri);
        builder.d(catchupUri);
        builder.g(TvContract.PreviewPrograms.ASPECT_RATIO_2_3);
        builder.e(item.getName());
        builder.a("Click in order to play the movie.");

        return builder.j();
    }

        private void showExternalPlayers(final String link) {
        List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
        final List<PackageInfo> newPacks = new ArrayList<>();
        List<String> players = new ArrayList<>();
        Dialog dialog = new Dialog(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.external_player_vod_layout, null);
        playerDialog = dialog;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(link), "video/*");
        PackageManager manager = getPackageManager();
        // The label filter below drops only a handler whose label is exactly "iMPlayer"; a label
        // that differs only in case, or that adds words, is kept.
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_UNINSTALLED_PACKAGES);
        if (infos != null && infos.size() > 0) {
            for (int i = 0; i < infos.size(); i++) {
                String label = InfaApplication.infaLoadLabel(infos.get(i), manager).toString();
                if (!label.equalsIgnoreCase("iMPlayer") || !label.contains("iMPlayer"))
                    players.add(label);
            }
        }

        for (int i = 0; i < packs.size(); i++) {

            PackageInfo p = packs.get(i);
            String label = InfaApplication.infaLoadLabel(p.applicationInfo, getPackageManager()).toString();
            boolean isSystemPackage = (p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (!isSystemPackage) {
                for (String name : players) {
                    if (name.contains(label)) {
                        newPacks.add(p);
                        break;
                    }
                }
            }
        }
        // The dialog window is placed at the left edge; the gravity change takes effect once the
        // attributes are set back on the window.
        final Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.LEFT;

        window.setAttributes(wlp);
        VerticalGridView gridView = dialogView.findViewById(R.id.recyclerView);
        gridView.setAdapter(new ExternalPlayerAdapter(newPacks, link, getApplicationContext(),
                Parsing.this));
        gridView.requestFocus();
        gridView.smoothScrollToPosition(0);
        gridView.scrollToPosition(0);
        dialog.setContentView(dialogView);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final LinearLayout row = dialogView.findViewById(R.id.row);
        // Storing the dialog in both fields lets either callback close it: onExternalPlayerChosen
        // cancels playerDialog, onDefaultPlayerChosen cancels playerChooserDialog.
        playerChooserDialog = dialog;
        try {
            gridView.smoothScrollToPosition(0);
            gridView.setSelectedPosition(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        CheckBox checkBox = dialogView.findViewById(R.id.defaultPlayer);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    defaultPlayerChecked = true;
                } else {
                    defaultPlayerChecked = false;
                }
            }
        });
        // With no matching app, the dialog is dismissed at once and the built-in player starts.
        if (newPacks.isEmpty()) {
            try {
                dialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent2 = new Intent(Parsing.this, PlayerActivity.class);
            intent2.putExtra("link", link);
            intent2.putExtra("catchup", true);
            intent2.putExtra("name", isPlex ? selectedPlexInfo.getName() : selectedItem.getName());
            startActivity(intent2);
        }

        // The row is the built-in player entry; with the checkbox ticked it is saved as the
        // default, so launchPlayer goes straight to PlayerActivity next time.
        row.setOnClickListener(v -> {
            if (defaultPlayerChecked)
                prefs.edit().putString("default_player_vod", "iMPlayer").apply();
            try {
                dialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent2 = new Intent(Parsing.this, PlayerActivity.class);
            intent2.putExtra("link", link);
            intent2.putExtra("catchup", true);
            if (isPlex)
                intent2.putExtra("name", selectedPlexInfo.getName());
            else
                intent2.putExtra("name", selectedItem.getName());
            startActivity(intent2);
        });
    }

        /**
         * Left empty here; item interaction arrives through onItemClicked and showItemDetails.
         */
        @Override
    public void onItemChosen(VodItem item) {

    }

    @Override
    public void onItemsLoaded(List<VodItem> items) {

    }

    /**
     * Non-Plex: remembers the item and fetches its info, after which the task opens the detail
     * dialog or fills the inline panel. Plex: the info is already attached, so horizontal mode
     * plays at once and vertical mode opens the detail dialog.
     */
    @Override
    public void onItemClicked(VodItem vodItem) {
        if (!isPlex) {
            selectedItem = vodItem;
            new VodInfoTask().execute(vodItem.getId());
        } else {
            VodInfo info = vodItem.getVodInfo();
            selectedPlexInfo = info;
            if (verticalItemsGrid.getVisibility() != View.VISIBLE)
                launchPlayer(info.getStreamUrl());
            else {
                showMovieDetails(info);
            }
        }

    }

    /**
     * Runs after a load task on the main thread. It adds two groups to the front of groupedItems
     * each time, so a second call would stack another ALL and another empty slot.
     */
    private void populateGrids() {
        try {
            List<VodItem> data = new ArrayList<>();
            for (int i = 0; i < groupedItems.size(); i++) {
                for (int z = 0; z < groupedItems.get(i).size(); z++) {

                    try {
                        // ALL is made of new VodItem objects built from the group entries in group
                        // order; an entry whose construction throws is logged and left out.
                        data.add(new VodItem(groupedItems.get(i).get(z)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                if (!data.isEmpty()) {
                    // The two inserts yield index 0 empty and index 1 ALL. Only the first ALL
                    // entry gets the category name "ALL", since onCategorySelected labels a group
                    // by its first item; with no items nothing is inserted and the later get(1)
                    // calls land in their catches.
                    groupedItems.add(0, data);
                    groupedItems.get(0).get(0).setCategoryName("ALL");
                    groupedItems.add(0, new ArrayList<>());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        categoryGrid = findViewById(R.id.categoryGrid);
        itemsGrid = findViewById(R.id.itemsGrid);
        final ImageButton menuButton = findViewById(R.id.menuButton);
        final ImageButton favButton = findViewById(R.id.favButton);
        final ImageButton catButton = findViewById(R.id.catButton);
        menuButton.setNextFocusDownId(R.id.itemsGrid);
        favButton.setNextFocusDownId(R.id.itemsGrid);
        catButton.setNextFocusDownId(R.id.itemsGrid);
        // CategoryAdapter2 gets the hidden names at construction and again through the setter when
        // any exist.
        categoryAdapter = new CategoryAdapter2(groupedItems, hiddenGroups, this, this);
        if (!hiddenGroups.isEmpty())

            categoryAdapter.setHiddenGroups(hiddenGroups);
        categoryGrid.setAdapter(categoryAdapter);
        categoryGrid.requestFocus();
        // Position 1 is ALL; the label and the horizontal grid are filled with it here directly
        // instead of waiting for a category callback.
        categoryGrid.setSelectedPosition(1);
        try {
            TextView categoryName = findViewById(R.id.categoryName);
            categoryName.setText("ALL");
            ItemAdapter itemAdapter = new ItemAdapter(groupedItems.get(1), this, this, false);
            itemsGrid.setAdapter(itemAdapter);
            itemsGrid.setNumRows(1);
            if (groupedItems.get(1).get(0) != null) {
                showItemDetails(groupedItems.get(1).get(0));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
                // Loads the ten key bindings for onKeyUp; each function name and code pair shares
                // a prefix such as first_func and first_code.
                firstFunc = prefs.getString("first_func", "none");
        secondFunc = prefs.getString("second_func", "none");
        thirdFunc = prefs.getString("third_func", "none");
        forthFunc = prefs.getString("forth_func", "none");
        fifthFunc = prefs.getString("fifth_func", "none");
        sixFunc = prefs.getString("six_func", "none");
        sevenFunc = prefs.getString("seven_func", "none");
        eightFunc = prefs.getString("eight_func", "none");
        nineFunc = prefs.getString("nine_func", "none");
        tenFunc = prefs.getString("ten_func", "none");
         firstCode = prefs.getInt("first_code", -1);
        secondCode = prefs.getInt("second_code", -1);
        thirdCode = prefs.getInt("third_code", -1);
        forthCode = prefs.getInt("forth_code", -1);
        fifthCode = prefs.getInt("fifth_code", -1);
        sixCode = prefs.getInt("six_code", -1);
        sevenCode = prefs.getInt("seven_code", -1);
        eightCode = prefs.getInt("eight_code", -1);
        nineCode = prefs.getInt("nine_code", -1);
        tenCode = prefs.getInt("ten_code", -1);
        verticalOn = prefs.getBoolean("vertical_on", false);
        // setChecked(true) fires the checkbox listener when the box was unchecked, which switches
        // to the vertical grid, fills it with ALL and saves vertical_on again.
        if (verticalOn) {
            CheckBox checkBox = findViewById(R.id.verticalCheckBox);
            checkBox.setChecked(true);
        }
        // A saved index of 5 or more is skipped and leaves the spinner without a listener;
        // otherwise the index is applied first and the listener attached after it.
        int sortIndex = prefs.getInt("sort_vod", 0);
        if (sortIndex < 5) {
            try {
                sortSpinner.setSelection(sortIndex);
                sortSpinner.setOnItemSelectedListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the vertical grid with the ALL group in six columns and shows the first item; errors,
     * including a missing ALL group when nothing loaded, are logged.
     */
    private void setupVerticalGrid() {
        try {
            verticalItemsGrid = findViewById(R.id.verticalItemsGrid);
            try {
                ItemAdapter itemAdapter = new ItemAdapter(groupedItems.get(1), this, this, true);
                verticalItemsGrid.setAdapter(itemAdapter);
                verticalItemsGrid.setNumColumns(6);
                if (groupedItems.get(1).get(0) != null) {
                    showItemDetails(groupedItems.get(1).get(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Group 0 is the favourites slot: the passed list is ignored and favourites are collected
     * again from allItems by name, so toggles made since loading show up. Other groups are shown
     * as passed and labelled by their first item's category name; the adapter's last flag is true
     * for the vertical grid.
     */
    @Override
    public void onCategorySelected(final List<VodItem> items, int group) {
        final TextView textView = findViewById(R.id.categoryName);
        ItemAdapter itemAdapter;
        boolean horizontal = (itemsGrid.getVisibility() == View.VISIBLE);
        List<VodItem> favItems = new ArrayList<>();
        if (group == 0) {
            for (VodItem item : allItems) {
                if (favorites.contains(item.getName()))
                    favItems.add(item);
            }
            itemAdapter = new ItemAdapter(favItems, Parsing.this, Parsing.this, !horizontal);
            textView.setText("Favorites");
        } else {
            try {
                textView.setText(items.get(0).getCategoryName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            itemAdapter = new ItemAdapter(items, Parsing.this, Parsing.this, !horizontal);
        }

        // The new adapter goes to whichever grid is visible, with six columns for the vertical
        // grid and one row for the horizontal one.
        if (itemsGrid.getVisibility() != View.VISIBLE) {
            verticalItemsGrid.setAdapter(itemAdapter);
            verticalItemsGrid.setNumColumns(6);
        } else {
            itemsGrid.setAdapter(itemAdapter);
            itemsGrid.setNumRows(1);
        }
        final TextView search = findViewById(R.id.searchTextView);
        // Filters the items shown by this call (the favourites for group 0) by name substring and
        // pushes the result into whichever grid is visible. Another listener is added on every
        // selection.
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
                // Matching is a case-insensitive substring test on the name: query "ark" keeps
                // "Dark Water" and an empty query keeps every item. For group 0 the favourites
                // collected above are searched, but only when items is non-null.
                List<VodItem> data = new ArrayList<>();
                if (items != null) {
                    for (VodItem item : group == 0 ? favItems : items) {
                        if (item.getName().toLowerCase().contains(sequence.toString().toLowerCase()))
                            data.add(item);
                    }
                }

                ItemAdapter adapter = null;
                // The adapter comes from whichever grid is visible while typing, and updateItems
                // gives it the filtered list without creating a new adapter.
                if (itemsGrid.getVisibility() == View.VISIBLE)
                    adapter = (ItemAdapter) itemsGrid.getAdapter();
                else {
                    adapter = (ItemAdapter) verticalItemsGrid.getAdapter();
                }
                adapter.updateItems(data);

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    public void onNasShareClicked(NasShare nasShare) {

    }

    @Override
    public void onNasShareLongClicked(NasShare nasShare) {

    }

    @Override
    public void onStreamLinkSelected(StreamLink streamLink, boolean quality) {

    }

    @Override
    public void onDownloadRemoved(DownloadItem item) {

    }

    @Override
    public void onDownloadSelected(DownloadItem item) {

    }

    @Override
    public void onCategoryNameChanged(String cat) {

    }

    @Override
    public void onPositionSelected(int index) {

    }

    @Override
    public void onItemCleared(VodItem item, boolean clear) {

    }

    @Override
    public void onTranslationChanged(int transX) {

    }

    @Override
    public void onVideoInfoReceived(d_2 videoInfo) {

    }

    @Override
    public void onCategoryLayoutFocused(LinearLayout catLinear, ViewGroup categoryGrid, LinearLayout searchLinear, VodItem selectedItem) {

    }

    @Override
    public void onItemDeleteToggled(VodItem item, boolean delete) {

    }

    @Override
    public void onItemLongClicked(VodItem item) {

    }

    /**
     * onStop runs whenever the activity leaves the screen, not only when it closes, so a refresh
     * can start each time the user moves away while updateFavChannels is set.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (updateFavChannels) {
            Toast.makeText(this, "Updating Android TV Favorites Channel...", Toast.LENGTH_LONG).show();
            new FavoritesUpdateTask().execute();

        }
    }

    /**
     * Fills the inline info panel. In Plex mode its play button is hidden, since a horizontal Plex
     * click plays straight from onItemClicked. The image uses the backdrop and falls back to the
     * cover when the backdrop URL is empty.
     */
    private void showInfo(VodInfo vodInfo) {
        LinearLayout linearLayout = findViewById(R.id.infoLayout);
        linearLayout.setVisibility(View.VISIBLE);
        if (isPlex)
            findViewById(R.id.playLayout).setVisibility(View.GONE);
        ImageView imageView =
                findViewById(R.id.imageView);
        TextView castTextView = findViewById(R.id.mainCast);
        TextView descTextView = findViewById(R.id.mainDescription);
        castTextView.setText("Cast: " + vodInfo.getCast());
        descTextView.setText(vodInfo.getDescription());
        descTextView.setSelected(true);

        Uri uri;
        if (!vodInfo.getBackdropUrl().isEmpty()) {
            uri = Uri.parse(vodInfo.getBackdropUrl());
        } else {
            uri = Uri.parse(vodInfo.getCoverUrl());
        }

        FileUtils.loadImage(imageView, uri, getApplicationContext());
    }

    /**
     * Saves the package as default only when the chooser's checkbox is ticked. The dialog cancel
     * has its own try, so a missing dialog does not block the launch; a failed launch shows an
     * error and keeps any default already saved.
     */
    @Override
    public void onExternalPlayerChosen(PackageInfo packageInfo, String link) {
        try {
            if (defaultPlayerChecked)
                prefs.edit().putString("default_player_vod", packageInfo.packageName).apply();
            try {
                playerDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            intent.setDataAndType(Uri.parse(link), "video/*");
            intent.setPackage(packageInfo.packageName);
            startActivity(intent);
        } catch (Exception e) {
            showMessageDialog("Error", "Seems like the external player is missing, choose a different player", false);
        }

    }

    /**
     * Sorting reorders the group lists in place, so every group, ALL included, changes order; the
     * empty favourites group throws on get(0) and is skipped. The comparator comes from each
     * group's first item with index position minus 1, and the position is saved first, so position
     * 0 is remembered though it sorts nothing.
     */
    @Override
    public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {
        String item = parent.getItemAtPosition(position).toString();
        ItemAdapter adapter = null;
        if (itemsGrid != null) {
            if (itemsGrid.getVisibility() == View.VISIBLE) {
                adapter = (ItemAdapter) itemsGrid.getAdapter();
            } else {
                if (verticalItemsGrid.getVisibility() == View.VISIBLE)
                    adapter = (ItemAdapter) verticalItemsGrid.getAdapter();
            }
        }
        try {
                                    prefs.edit().putInt("sort_vod", position).apply();
            switch (position) {
                case 1:
                    for (int i = 0; i < groupedItems.size(); i++) {
                        try {
                            Collections.sort(groupedItems.get(i), groupedItems.get(i).get(0).getComparator(0));
                        } catch (Exception e) {

                        }
                    }
                    // adapter.k() is called on the visible grid's adapter after sorting; when
                    // neither grid is visible the adapter is null, the call throws into the outer
                    // catch, and the groups stay sorted.
                    adapter.k();
                    break;
                case 2:
                    for (int i = 0; i < groupedItems.size(); i++) {
                        try {
                            Collections.sort(groupedItems.get(i), groupedItems.get(i).get(0).getComparator(1));
                        } catch (Exception e) {

                        }
                    }
                    adapter.k();

                    break;
                case 3:
                    for (int i = 0; i < groupedItems.size(); i++) {
                        try {
                            Collections.sort(groupedItems.get(i), groupedItems.get(i).get(0).getComparator(2));
                        } catch (Exception e) {

                        }
                    }
                    adapter.k();
                    break;
                case 4:
                    for (int i = 0; i < groupedItems.size(); i++) {
                        try {
                            Collections.sort(groupedItems.get(i), groupedItems.get(i).get(0).getComparator(3));
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }
                    adapter.k();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A held D-pad center opens the settings menu and consumes the event. isLongPress is true only
     * on a repeated down event after the platform's long-press timeout, so short presses reach the
     * focused view.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int action = event.getAction();
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER &&
                (action == KeyEvent.ACTION_DOWN || action == KeyEvent.KEYCODE_BUTTON_SELECT)) {
            if (event.isLongPress()) {
                showSettingsMenu();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Two presses within 300 ms open the exit dialog: presses at 1000 and 1250 ms give 250, which
     * qualifies. Otherwise one layer closes in order: group manager (saving hidden groups),
     * settings panel, info panel; with neither info nor categories showing, the category panel
     * slides in, and with only categories showing nothing happens.
     */
    @Override
    public void onBackPressed() {
        LinearLayout infoLayout = findViewById(R.id.infoLayout);
        LinearLayout categoryLayout = findViewById(R.id.categoryLayout);
        LinearLayout vodSettingsLayout = findViewById(R.id.vodSettingsLayout);
        LinearLayout groupsHideLayout = findViewById(R.id.groupsHideLayout);
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - lastBackPressTime;
        if (elapsedTime <= 300) {
                        ExitDialogHelper.showExitDialog(this, this);
        } else {
            // The time is stored only on a single press, so the press that opened the exit dialog
            // does not start a new window.
            lastBackPressTime = System.currentTimeMillis();
            try {
                if (vodSettingsLayout.getVisibility() == View.VISIBLE) {
                    if (groupsHideLayout.getVisibility() == View.VISIBLE) {
                        if (groupAdapter != null) {
                            // The group manager's adapter holds the edited list; it replaces
                            // hiddenGroups before saving, so the file and CategoryAdapter2 receive
                            // the same list.
                            hiddenGroups = groupAdapter.getHiddenGroups();
                        }
                        saveHiddenGroups();
                        groupsHideLayout.setVisibility(View.GONE);
                        LinearLayout settingsLayout = findViewById(R.id.settingsGroupManagerLayout);
                        settingsLayout.requestFocus();
                        if (categoryAdapter != null) {
                            try {
                                categoryAdapter.setHiddenGroups(hiddenGroups);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        vodSettingsLayout.setVisibility(View.GONE);
                        itemsGrid.requestFocus();
                    }
                } else {
                    if (infoLayout.getVisibility() == View.VISIBLE || categoryLayout.getVisibility() == View.VISIBLE) {
                        if (infoLayout.getVisibility() == View.VISIBLE) {
                            infoLayout.setVisibility(View.GONE);
                            itemsGrid.requestFocus();
                        }

                    } else {
                        Animation animation = new SlideAnimation(categoryLayout, 500, 0);
                        categoryLayout.startAnimation(animation);
                        categoryGrid.requestFocus();
                    }
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * User bindings are checked before the built-in keys, and the first matching binding wins, so
     * binding DPAD_RIGHT or MENU overrides their built-in handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            if (keyCode == firstCode) {
                handleFunctionKey(firstFunc);
                event.startTracking();
                return true;
            }
            if (keyCode == secondCode) {
                handleFunctionKey(secondFunc);
                event.startTracking();
                return true;
            }
            if (keyCode == thirdCode) {
                handleFunctionKey(thirdFunc);
                event.startTracking();
                return true;
            }
            if (keyCode == forthCode) {
                handleFunctionKey(forthFunc);
                event.startTracking();
                return true;
            }
            if (keyCode == fifthCode) {
                handleFunctionKey(fifthFunc);
                event.startTracking();
                return true;
            }
            if (keyCode == sixCode) {
                handleFunctionKey(sixFunc);
                event.startTracking();
                return true;
            }
            if (keyCode == sevenCode) {
                handleFunctionKey(sevenFunc);
                event.startTracking();
                return true;
            }
            if (keyCode == eightCode) {
                handleFunctionKey(eightFunc);
                event.startTracking();
                return true;
            }
            if (keyCode == nineCode) {
                handleFunctionKey(nineFunc);
                event.startTracking();
                return true;
            }
            if (keyCode == tenCode) {
                handleFunctionKey(tenFunc);
                event.startTracking();
                return true;
            }
            // DPAD_RIGHT is always consumed; the category panel is animated only when it is
            // visible.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                LinearLayout categoryLayout = findViewById(R.id.categoryLayout);
                if (categoryLayout.getVisibility() == View.VISIBLE) {
                    Animation animation = new SlideAnimation(categoryLayout, 300, 1);
                    categoryLayout.startAnimation(animation);
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                showSettingsMenu();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * OPEN_LIVE_TV only finishes, returning to whatever started this activity. OPEN_SERIES opens
     * Listing with the account extras, without any Plex extras, and then finishes. Any other value
     * is ignored.
     */
    private void handleFunctionKey(String functionCode) {
        if (functionCode.equals("OPEN_LIVE_TV")) {
            finish();
        } else if (functionCode.equals("OPEN_SERIES")) {
            Intent intent = new Intent(this, Listing.class);
            intent.putExtra("vod_link", vodLink);
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            intent.putExtra("nickname", nickname);
            startActivity(intent);
            finish();

        }
    }

    /**
     * Lists category names from categories in load order; GroupAdapter gets a copy of the names
     * and the current hidden list. Its back button and onBackPressed both save the edited list,
     * push it into CategoryAdapter2 and return focus to the settings entry.
     */
    private void showGroupManager() {
        LinearLayout linearLayout = findViewById(R.id.groupsHideLayout);
        linearLayout.setVisibility(View.VISIBLE);
        VerticalGridView gridView = findViewById(R.id.settingsGroupManagerGrid);
        LinearLayout hideLayout = findViewById(R.id.groupsHideLayout);
        hideLayout.setVisibility(View.VISIBLE);
        categoryNames = new ArrayList<>();
        for (VodCategory category : categories) {
            categoryNames.add(category.getName());
        }
        List<String> data = new ArrayList<>(categoryNames);
        groupAdapter = new GroupAdapter(data, hiddenGroups, this);
        gridView.setAdapter(groupAdapter);
        gridView.requestFocus();
        Button button = findViewById(R.id.groupsHideBack);
        button.setOnClickListener(v -> {
            if (groupAdapter != null) {
                hiddenGroups = groupAdapter.getHiddenGroups();
            }
            saveHiddenGroups();
            hideLayout.setVisibility(View.GONE);
            LinearLayout settingsLayout = findViewById(R.id.settingsGroupManagerLayout);
            settingsLayout.requestFocus();
            if (categoryAdapter != null) {
                try {
                    categoryAdapter.setHiddenGroups(hiddenGroups);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Switch states are set before their listeners are attached, so restoring a checked state does
     * not show the notice.
     */
    private void showVodSettings() {
        LinearLayout linearLayout = findViewById(R.id.vodSettingsLayout);
        linearLayout.setVisibility(View.VISIBLE);
        Switch buildFav = findViewById(R.id.buildFavChannelSwitch);
        Switch updateFav = findViewById(R.id.updateFavChannelsSwitch);
        Switch buildAll = findViewById(R.id.buildChannelsSwitch);
        LinearLayout defPlayer = findViewById(R.id.defautPlayerVodLayout);
        LinearLayout settingsLayout = findViewById(R.id.settingsGroupManagerLayout);
        buildFav.setChecked(hasFavChannel);
        updateFav.setChecked(updateFavChannels);
        buildAll.setChecked(hasVodChannels);
        TextView text = findViewById(R.id.androidTvSettingsText);
        // Without the live TV system feature, all three switches are disabled and focus moves to
        // the default player row instead.
        boolean isSupport = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LIVE_TV);
        buildFav.requestFocus();
        if (!isSupport) {
            buildFav.setEnabled(false);
            updateFav.setEnabled(false);
            buildAll.setEnabled(false);
            defPlayer.requestFocus();
        }
        buildFav.setOnFocusChangeListener((v, hasFocus) ->
                text.setText("ON: Will build a " + nickname + " favorites channel at your Android"
                        + " TV home screen.\nOFF: " +
                        "Will delete the channel made at your home screen\n\nNOTE: This feature is available ONLY for official" +
                        " Android TV users"));
        // Turning any of the three switches on shows a notice and sets it back off; the nested
        // setChecked(false) re-enters the listener with false, which does nothing.
        buildFav.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                showMessageDialog("Notie", "This function is no longer supported from this theme, please make sure to your Apple theme for VOD and TV Series", false);
                buildFav.setChecked(false);
                return;
            }
        });
        buildAll.setOnFocusChangeListener((v, hasFocus) ->
                text.setText("ON: Will build all available VOD catefories at your Android TV home screen.\n" +
                        "OFF: Will delete all the VOD channels made at your home screen\n\n" +
                        "NOTE: For providers who provide a large VOD library, it might take up to 1 minute in order to build all of the channels, please do not turn this feature off until the channels build is done!\n\n" +
                        "NOTE: This feature is available ONLY for official Android TV users"));
        buildAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                showMessageDialog("Notie", "This function is no longer supported from this theme, please make sure to your Apple theme for VOD and TV Series", false);
                buildAll.setChecked(false);
                return;
            }
        });
        updateFav.setOnFocusChangeListener((v, hasFocus) ->
                text.setText("Will refresh the VOD favorites channel at your home screen everytime VOD section is closed."));
        updateFav.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                showMessageDialog("Notie", "This function is no longer supported from this theme, please make sure to your Apple theme for VOD and TV Series", false);
                updateFav.setChecked(false);
                return;
            }
        });
        defPlayer.setOnFocusChangeListener((v, hasFocus) ->
                text.setText("Set the default media player for VOD and Series content"));
        defPlayer.setOnClickListener(v -> {
            showPlayerPicker();
        });
        settingsLayout.setOnFocusChangeListener((v, hasFocus) ->
                text.setText("Choose which VOD groups you would like to hide"));
        settingsLayout.setOnClickListener(v -> {
            showGroupManager();
        });
    }

    private void showPlayerPicker() {
        Dialog dialog = new Dialog(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.external_player_vod_layout, null);
        List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
        final List<PackageInfo> newPacks = new ArrayList<>();
        List<String> players = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("link"), "video/*");
        PackageManager manager = getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_UNINSTALLED_PACKAGES);
        if (infos != null && infos.size() > 0) {
            for (int i = 0; i < infos.size(); i++) {
                String label = InfaApplication.infaLoadLabel(infos.get(i), manager).toString();
                if (!label.equalsIgnoreCase("iMPlayer") || !label.contains("iMPlayer"))
                    players.add(label);
            }
        }

        for (int i = 0; i < packs.size(); i++) {

            PackageInfo p = packs.get(i);
            String label = InfaApplication.infaLoadLabel(p.applicationInfo, getPackageManager()).toString();
            boolean isSystemPackage = (p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (!isSystemPackage) {
                for (String name : players) {
                    if (name.contains(label)) {
                        newPacks.add(p);
                        break;
                    }
                }
            }
        }
        final Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.LEFT;

        window.setAttributes(wlp);
        VerticalGridView gridView = dialogView.findViewById(R.id.recyclerView);
        gridView.setAdapter(new PlayerAdapter(newPacks, getApplicationContext(),
                Parsing.this));
        gridView.requestFocus();
        gridView.smoothScrollToPosition(0);
        gridView.scrollToPosition(0);
        dialog.setContentView(dialogView);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final LinearLayout row = dialogView.findViewById(R.id.row);
        playerChooserDialog = dialog;
        try {
            gridView.smoothScrollToPosition(0);
            gridView.setSelectedPosition(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        CheckBox checkBox = dialogView.findViewById(R.id.defaultPlayer);
        checkBox.setVisibility(View.GONE);
        row.setOnClickListener(v -> {
            // The built-in row always saves "iMPlayer" as the default here, with no checkbox
            // involved.
            prefs.edit().putString("default_player_vod", "iMPlayer").apply();
            dialog.cancel();
        });
    }

    /**
     * Live returns RESULT_OK and finishes. Series builds an intent with FileUtils.getVodIntent and
     * the default_series_theme preference (default "Apple"), copies the account extras and, in
     * Plex mode, the server extras, then finishes. Settings opens the panel and closes the menu;
     * exit ends the whole task stack.
     */
    private void showSettingsMenu() {
        Dialog dialog = new Dialog(this, R.style.PauseDialog);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.settings_menu_vod, null);

        LinearLayout liveLayout = dialogView.findViewById(R.id.liveLayout);
        LinearLayout tvLayout = dialogView.findViewById(R.id.tvLayout);
        LinearLayout settingsLayout = dialogView.findViewById(R.id.settingsLayout);
        LinearLayout exitLayout = dialogView.findViewById(R.id.settingsExitLayout);
        LinearLayout favLayout = dialogView.findViewById(R.id.buildFavChannelLayout);
        LinearLayout vodLayout = dialogView.findViewById(R.id.buildVodChannelsLayout);
        dialog.setContentView(dialogView);
        dialog.show();

        liveLayout.setOnClickListener(v -> {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        });
        tvLayout.setOnClickListener(v -> {
            Intent intent = FileUtils.getVodIntent(false, prefs.getString("default_series_theme", "Apple"), Parsing.this);

            intent.putExtra("vod_link", vodLink);
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            intent.putExtra("nickname", nickname);
            if (isPlex) {
                intent.putExtra("plex", true);
                intent.putExtra("ip", plexIp);
                intent.putExtra("port", plexPort);
                intent.putExtra("token", plexToken);
                intent.putExtra("scheme", plexScheme);
            }
            startActivity(intent);
            finish();
        });
        settingsLayout.setOnClickListener(v -> {
            showVodSettings();
            dialog.cancel();
        });

        exitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishAffinity();
            }
        });
    }

}
