/*
 * Shows a TV-series catalog. onCreate reads preferences, launch extras and per-nickname JSON
 * files, then starts PlexLoadTask or XtreamLoadTask, whose onPostExecute fills groupedSeries and
 * calls setupViews to bind the category and item grids. Choosing a series runs SeriesInfoTask,
 * which stores seriesInfo and opens the seasons panel; clicking an episode builds a stream URL and
 * hands it to PlayerActivity, a saved default app or a chooser dialog. After setupViews,
 * groupedSeries holds favourites at index 0 and ALL at index 1, an order the grids, the sort and
 * the group manager rely on. Ten remappable key slots and the menu dialog lead to other screens,
 * while back presses step between panels.
 */
package com.belrivio.implayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.VerticalGridView;

import c.v.a.a.f_2;

import com.bumptech.glide.c_2;
import com.github.kiulian.downloader.d.e.d_2;
import com.infahash.InfaApplication;
import com.lumberjacke.iMPlayer.R;
import com.belrivio.implayer.adapters.CategoryAdapter;
import com.belrivio.implayer.adapters.EpisodeAdapter;
import com.belrivio.implayer.adapters.GroupAdapter;
import com.belrivio.implayer.adapters.PlayerChooserAdapter;
import com.belrivio.implayer.adapters.SeasonAdapter;
import com.belrivio.implayer.adapters.SeriesItemsAdapter;
import com.belrivio.implayer.api.ApiClient;
import com.belrivio.implayer.data.ChannelProgram;
import com.belrivio.implayer.data.DownloadItem;
import com.belrivio.implayer.data.Episode;
import com.belrivio.implayer.data.LeanbackChannel;
import com.belrivio.implayer.data.SeriesInfo;
import com.belrivio.implayer.data.SeriesInfo2;
import com.belrivio.implayer.data.SlideAnimation;
import com.belrivio.implayer.data.StreamLink;
import com.belrivio.implayer.data.VodCategory;
import com.belrivio.implayer.util.CatchupUris;
import com.belrivio.implayer.util.ExitDialogHelper;
import com.belrivio.implayer.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the listener for the category, series, season, episode, group and player-chooser
 * adapters it creates (each is handed this) and as the sort spinner's selection listener; several
 * of the interface callbacks have empty bodies.
 */
public class Listing extends Activity implements SeriesListener, AdapterView.OnItemSelectedListener {

    /**
     * Endpoint handed to ApiClient. Each URL built from it here keeps only the text before its
     * first "player", so the value has to contain that word or substring throws.
     */
    String vodLink;
    String username;
    String password;
    /**
     * Categories from whichever loader ran; XtreamLoadTask matches their ids against allSeries to
     * form groups, while PlexLoadTask fetches one series list per category.
     */
    private List<VodCategory> categories = new ArrayList<>();
    /**
     * Flat list of every loaded series. Favourites are looked up in it by name, so a favourite
     * whose series is not in this list appears in no favourites view or channel.
     */
    private List<SeriesInfo> allSeries = new ArrayList<>();
    /**
     * One list per category in category order. setupViews inserts an ALL list at 0 and then an
     * empty favourites list at 0, so from then on index 0 is favourites, 1 is ALL and 2 onward are
     * real categories; every get(1) and the loop from 2 in showGroupManager depend on that layout.
     */
    private List<List<SeriesInfo>> groupedSeries = new ArrayList<>();
    private String logTag = "avery";
    /**
     * Most recent chooser dialog from showExternalPlayers or openDefaultPlayerDialog;
     * onPlayerChosen cancels it before launching the picked app.
     */
    private Dialog playerDialog;
    private VerticalGridView categoryGrid;
    private HorizontalGridView itemsGrid;
    private VerticalGridView verticalItemsGrid;
    private VerticalGridView seasonsGrid;
    private VerticalGridView episodesGrid;
    private SharedPreferences defaultPrefs;
    private SharedPreferences vodPrefs;
    /**
     * Favourite series names, not ids, rewritten in full to nickname + _series_fav.json under key
     * fav after each toggle; two series with the same name share one favourite state.
     */
    private List<String> favorites = new ArrayList<>();
    /**
     * Series last shown in the detail panel by showSeriesDetails; the favourite button wired in
     * onCreate acts on it.
     */
    private SeriesInfo currentSeries;
    /**
     * Series last clicked. SeriesInfoTask, the series dialog, the built-in player launch (for its
     * name extra) and the stream base all read it, so onSeriesClicked must have set it before any
     * of those run.
     */
    private SeriesInfo selectedItem;
    /**
     * Result of the last SeriesInfoTask; once a task has finished it is never null, because the
     * task falls back to an empty SeriesInfo2.
     */
    private SeriesInfo2 seriesInfo;
    private String nickname;
    /**
     * Ten key-code slots paired with the ten *Func strings below and loaded from preferences in
     * onCreate; -1 means unset and matches no key, as Android key codes are non-negative.
     */
    private int firstKeyCode = -1;
    private int secondKeyCode = -1;
    private int thirdKeyCode = -1;
    private int forthKeyCode = -1;
    private int fifthKeyCode = -1;
    private int sixKeyCode = -1;
    private int sevenKeyCode = -1;
    private int eightKeyCode = -1;
    private int nineKeyCode = -1;
    private int tenKeyCode = -1;
    /**
     * Action names for the key slots. handleKeyAction reacts to OPEN_LIVE_TV and OPEN_VOD; any
     * other value, including the default none, does nothing, though onKeyUp still consumes the
     * key.
     */
    private String firstFunc = "";
    private String secondFunc = "";
    private String thirdFunc = "";
    private String forthFunc = "";
    private String fifthFunc = "";
    private String sixFunc = "";
    private String sevenFunc = "";
    private String eightFunc = "";
    private String nineFunc = "";
    private String tenFunc = "";
    /**
     * Read from scale_mode in onCreate to pick between two layouts; both have to define every view
     * id this activity looks up.
     */
    private boolean scaleMode = false;
    /**
     * Set by the chooser dialog's checkbox; while true, the next pick in that dialog is also saved
     * as default_player_vod.
     */
    private boolean defaultPlayerChecked = false;
    private Spinner seriesSpinner;
    private CategoryAdapter categoryAdapter;
    private GroupAdapter groupsAdapter;
    /**
     * True while the six-column vertical grid is shown; restored from vertical_on and used by
     * sorting and search to decide which grid's adapter to update.
     */
    private boolean verticalOn = false;
    /**
     * Home-screen channel records loaded from nickname + _leanback_channels.json in onCreate and
     * rewritten by SaveChannelsTask.
     */
    private List<LeanbackChannel> leanbackChannels = new ArrayList<>();
    /**
     * hasFavChannel and hasSeriesChannel are derived from stored channel names in onCreate and
     * only preset the settings switches.
     */
    private boolean hasFavChannel = false;
    private boolean hasSeriesChannel = false;
    private boolean updateFavChannels = false;
    private List<String> groupNames = new ArrayList<>();
    /**
     * Category names the user chose to hide; saved to nickname + series_hidden_groups.json and
     * pushed to categoryAdapter.
     */
    private List<String> hiddenGroups = new ArrayList<>();
    private List<String> watchedList = new ArrayList<>();
    /**
     * Static, so the 300 ms double-press window in onBackPressed carries over between Listing
     * instances in the same process.
     */
    private static long lastBackPressTime;

    /**
     * Chooses the loader and how episode URLs are formed; the four strings below are filled from
     * the launch extras only when it is true and otherwise stay empty.
     */
    private boolean isPlex = false;
    private String plexIp = "";
    private String plexPort = "";
    private String plexToken = "";
    private String plexScheme = "";

    public Listing() {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Listing.this.showMessage("ERROR",
                        "This feature is available only on certified Android TV 8.0+ devices, such as: Mi Box, NVIDIA Shield etc.",
                        false);
            }
        };
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Toast.makeText(Listing.this, "Seems like ur device is not supporting this feature!", Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Calls updateFavoriteChannel and then saveChannelsJson off the main thread. The order
     * matters: the file must record the program ids produced by the refresh, since the next
     * refresh deletes programs by those ids.
     */
    private class SaveChannelsTask extends AsyncTask<File, Integer, Long> {
        @Override
        protected Long doInBackground(File... urls) {

            updateFavoriteChannel();
            saveChannelsJson();

            return null;
        }
    }

    /**
     * Builds the home-screen preview program for one series. The play URL is vodLink's text before
     * "player" plus movie/username/password/id.extension, so id 42 with extension mkv ends in
     * movie/u/p/42.mkv. CatchupUris.buildUri packs that URL, the get_series_info query and the
     * credentials into the intent Uri. The builder then receives the channel id, the TvContract
     * TV-series type and 2:3 ratio constants, the name twice, the cover Uri and the description.
     */
    private f_2 buildPreviewProgram(SeriesInfo seriesInfo, long channelId) {
        String movieUrl = vodLink.substring(0, vodLink.indexOf("player")) + "movie/" + username + "/" + password + "/" + seriesInfo.getId() + "." + seriesInfo.getExtension();

        Uri uri = Uri.parse(seriesInfo.getCoverUrl());
        String infoQuery =  "username=" + username + "&password=" + password + "&action=get_series_info&series_id=" + seriesInfo.getId();

        Uri intentUri = CatchupUris.buildUri(seriesInfo.getName(), nickname, channelId, movieUrl, vodLink, infoQuery, username, password);

        String description = seriesInfo.getDescription();

        f_2.a builder = new f_2.a()
                .k(channelId)
                .i(TvContract.PreviewPrograms.TYPE_TV_SERIES)
                .c(seriesInfo.getName())
                .b(uri)
                .d(intentUri)
                .g(TvContract.PreviewPrograms.ASPECT_RATIO_2_3)
                .e(seriesInfo.getName())
                .a(description);

        return builder.j();
    }

    /**
     * Swaps the main grid for the seasons panel of seriesInfo and gives the season grid focus; the
     * header reads Season 1 until onSeasonsLoaded replaces it. Does nothing while seriesInfo is
     * null.
     */
    private void showSeasons() {
        if (seriesInfo != null) {

            LinearLayout seasonsLayout = findViewById(R.id.seasonsLayout);
            seasonsLayout.setVisibility(View.VISIBLE);
            LinearLayout mainGrid = findViewById(R.id.mainGridLayout);
            mainGrid.setVisibility(View.GONE);

            seasonsGrid = findViewById(R.id.seasonsGirdView);
            episodesGrid = findViewById(R.id.episodesGridView);

            SeasonAdapter seasonAdapter = new SeasonAdapter(seriesInfo, this, this);

            seasonsGrid.setAdapter(seasonAdapter);

            seasonsGrid.requestFocus();

            TextView seriesName = findViewById(R.id.serieName);
            seriesName.setText(seriesInfo.getTitle() + " - Season 1");
        }
    }

    private void showExternalPlayers(String url) {

        List<String> appNames = new ArrayList<>();

        final Dialog dialog = new Dialog(this);

        View dialogLayout = getLayoutInflater().inflate(R.layout.external_player_vod_layout, null);

        List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);

        List<PackageInfo> myApps = new ArrayList<>();

        Intent videoTest = new Intent(Intent.ACTION_VIEW);
        videoTest.setDataAndType(Uri.parse(url), "video/*");
        PackageManager pm = this.getPackageManager();
        List<ResolveInfo> videoHandlers = pm.queryIntentActivities(videoTest, PackageManager.GET_UNINSTALLED_PACKAGES);

        if(videoHandlers != null && videoHandlers.size() > 0) {
            for (int z = 0; z < videoHandlers.size(); z++) {
                String name = InfaApplication.infaLoadLabel(videoHandlers.get(z), pm).toString();
                if (! name.equalsIgnoreCase("iMPlayer") || ! name.contains("iMPlayer"))
                {
                    appNames.add(name);
                }
            }
        }

        // System apps are skipped even when they handle video, and the break keeps each package in
        // the list once even if several handler labels contain its label.
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            String appLabel = InfaApplication.infaLoadLabel(p.applicationInfo, getPackageManager()).toString();
            if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                for (String name : appNames) {
                    if (name.contains(appLabel)) {
                        myApps.add(p);
                        break;
                    }
                }
            }
        }

        Window dialogWindow = dialog.getWindow();

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.LEFT;

        dialogWindow.setAttributes(lp);

        VerticalGridView appsList = dialogLayout.findViewById(R.id.recyclerView);

        PlayerChooserAdapter adapter = new PlayerChooserAdapter(myApps, url, getApplicationContext(), this);

        appsList.setAdapter(adapter);

        dialog.setContentView(dialogLayout);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));

        CheckBox defPlayer = dialogLayout.findViewById(R.id.defaultPlayer);
        // Only records the choice; it takes effect when a row is picked, here for the built-in row
        // or in onPlayerChosen for an app row.
        defPlayer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Listing.this.defaultPlayerChecked = true;
                } else {
                    Listing.this.defaultPlayerChecked = false;
                }
            }
        });

        playerDialog = dialog;


        appsList.requestFocus();

        appsList.setSelectedPosition(0);

        LinearLayout playLayout = dialogLayout.findViewById(R.id.row);

        playLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Saving the built-in marker makes later episode clicks in onEpisodeClicked go
                // straight to PlayerActivity, since that method compares the preference
                // case-insensitively with the same value.
                if (defaultPlayerChecked) {
                    defaultPrefs.edit().putString("default_player_vod", "iMPlayer").apply();
                }

                try {
                    dialog.cancel();
                } catch (Exception e) {e.printStackTrace();}

                // Same three extras as the default-player path in onEpisodeClicked: the link,
                // catchup set to true and the selected series name.
                Intent intent = new Intent(Listing.this, PlayerActivity.class);
                intent.putExtra("link", url);
                intent.putExtra("catchup", true);
                intent.putExtra("name", selectedItem.getName());
                startActivity(intent);
            }
        });
    }

    /**
     * Lets the user set default_player_vod without playing anything. Apps are listed exactly as in
     * showExternalPlayers, but the adapter gets no URL and its chosen override saves the package;
     * the remember checkbox is hidden because every pick here is saved.
     */
    private void openDefaultPlayerDialog() {
        List<String> appNames = new ArrayList<>();

        final Dialog dialog = new Dialog(this);

        View dialogLayout = getLayoutInflater().inflate(R.layout.external_player_vod_layout, null);

        List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);

        List<PackageInfo> myApps = new ArrayList<>();

        Intent videoTest = new Intent(Intent.ACTION_VIEW);
        videoTest.setDataAndType(Uri.parse("link"), "video/*");
        PackageManager pm = this.getPackageManager();
        List<ResolveInfo> videoHandlers = pm.queryIntentActivities(videoTest, PackageManager.GET_UNINSTALLED_PACKAGES);

        if(videoHandlers != null && videoHandlers.size() > 0) {
            for (int z = 0; z < videoHandlers.size(); z++) {
                String name = InfaApplication.infaLoadLabel(videoHandlers.get(z), pm).toString();
                if (! name.equalsIgnoreCase("iMPlayer") || ! name.contains("iMPlayer"))
                {
                    appNames.add(name);
                }
            }
        }

        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            String appLabel = InfaApplication.infaLoadLabel(p.applicationInfo, getPackageManager()).toString();
            if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                for (String name : appNames) {
                    if (name.contains(appLabel)) {
                        myApps.add(p);
                        break;
                    }
                }
            }
        }

        Window dialogWindow = dialog.getWindow();

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.LEFT;

        dialogWindow.setAttributes(lp);

        VerticalGridView appsList = dialogLayout.findViewById(R.id.recyclerView);

        // An app's row keeps the app as the default, as the built-in player's row below does.
        appsList.setAdapter(new PlayerChooserAdapter(myApps, null, getApplicationContext(), this) {
            @Override
            protected void chosen(PackageInfo app) {
                defaultPrefs.edit().putString("default_player_vod", app.packageName).apply();
                dialog.cancel();
            }
        });

        appsList.requestFocus();

        // Position 0 is requested before the dialog is shown and again after show(), when the grid
        // is attached; any exception from the later attempt is only logged.
        appsList.smoothScrollToPosition(0);
        appsList.scrollToPosition(0);

        dialog.setContentView(dialogLayout);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));

        playerDialog = dialog;

        try {
            appsList.smoothScrollToPosition(0);
            appsList.setSelectedPosition(0);
        } catch (Exception e){e.printStackTrace();}


        CheckBox defPlayer = dialogLayout.findViewById(R.id.defaultPlayer);
        defPlayer.setVisibility(View.GONE);

        LinearLayout playLayout = dialogLayout.findViewById(R.id.row);

        playLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defaultPrefs.edit().putString("default_player_vod", "iMPlayer").apply();
                dialog.cancel();
            }
        });
    }

    /**
     * Full-screen notice with a title, a message and one cancel button, the OK button being
     * hidden. With closeApp true the cancel button also finishes this activity; both loaders pass
     * true when no series were loaded.
     */
    private void showMessage(String title, String message, final boolean closeApp) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        View dialogLayout = getLayoutInflater().inflate(R.layout.general_dialog, null);

        ImageView blurBack = dialogLayout.findViewById(R.id.imageView);
        View view = getWindow().getDecorView();
        TextView textTitle = dialogLayout.findViewById(R.id.title);
        TextView textDesc = dialogLayout.findViewById(R.id.descTextView);

        textTitle.setText(title);
        textDesc.setText(message);

        Button cancelButton = dialogLayout.findViewById(R.id.cancel);
        Button okButton = dialogLayout.findViewById(R.id.yes);

        // Any failure in this background-image step is swallowed so the dialog still opens.
        try {
            i.a.a.a.a_2 animator = i.a.a.a.b(this);
            animator.b(10);
            animator.c(5);
            animator.a(view).b(blurBack);
        } catch (Exception e1) {
        }

        dialog.setContentView(dialogLayout);
        dialog.show();

        okButton.setVisibility(View.GONE);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeApp) {
                    dialog.cancel();
                    Listing.this.finish();
                } else
                    dialog.cancel();
            }
        });
    }

    /**
     * Opens the hide-groups panel listing the real category names. Each name is read from the
     * first series of a group starting at index 2, which skips the favourites and ALL slots; a
     * group whose first element cannot be read is logged and left out. The back button copies the
     * adapter's hidden set, saves it and pushes it to the category adapter, as onBackPressed also
     * does while this panel is open.
     */
    private void showGroupManager() {
        LinearLayout groupsHideLayout = findViewById(R.id.groupsHideLayout);
        groupsHideLayout.setVisibility(View.VISIBLE);

        VerticalGridView groupGrid = findViewById(R.id.settingsGroupManagerGrid);

        final LinearLayout groupsLayout = findViewById(R.id.groupsHideLayout);
        groupsLayout.setVisibility(View.VISIBLE);

        groupNames = new ArrayList<>();

        for (int i = 2; i < groupedSeries.size(); i++)
        {
            try {
                groupNames.add(groupedSeries.get(i).get(0).getCategoryName());
            } catch (Exception e){e.printStackTrace();}
        }

        // The adapter receives its own copy, so changes to that list do not touch groupNames.
        List<String> tempList = new ArrayList<>(groupNames);
        groupsAdapter = new GroupAdapter(tempList, hiddenGroups, this);

        groupGrid.setAdapter(groupsAdapter);
        groupGrid.requestFocus();

        Button groupsBack = findViewById(R.id.groupsHideBack);
        groupsBack.setOnClickListener(v -> {
            if (groupsAdapter != null)
                hiddenGroups = groupsAdapter.getHiddenGroups();

            saveHiddenGroups();

            groupsLayout.setVisibility(View.GONE);
            LinearLayout vodManagerLayout = findViewById(R.id.settingsGroupManagerLayout);
            vodManagerLayout.requestFocus();

            if (categoryAdapter != null)
            {
                try {
                    categoryAdapter.setHiddenGroups(hiddenGroups);
                } catch (Exception e){e.printStackTrace();}
            }
        });
    }

    /**
     * Opens the settings panel. Each entry's focus listener rewrites the shared description text,
     * and the three channel switches are preset from the stored flags. Turning any switch on shows
     * a notice and sets it back off; that setChecked(false) calls the listener again with false,
     * which does nothing. Without the FEATURE_LIVE_TV system feature the three switches are
     * disabled.
     */
    private void showVodSettings() {
        LinearLayout vodSettings = findViewById(R.id.vodSettingsLayout);
        vodSettings.setVisibility(View.VISIBLE);

        Switch switchFavChannel = findViewById(R.id.buildFavChannelSwitch);
        Switch updateChannels = findViewById(R.id.updateFavChannelsSwitch);
        Switch seriesChannelsSwitch = findViewById(R.id.buildChannelsSwitch);

        final LinearLayout vodPlayerLayout = findViewById(R.id.defautPlayerVodLayout);
        LinearLayout vodManagerLayout = findViewById(R.id.settingsGroupManagerLayout);

        vodPlayerLayout.setVisibility(View.GONE);

        switchFavChannel.setChecked(hasFavChannel);
        updateChannels.setChecked(updateFavChannels);
        seriesChannelsSwitch.setChecked(hasSeriesChannel);

        final TextView descriptionView = findViewById(R.id.androidTvSettingsText);

        boolean hasLiveTv = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LIVE_TV);

        switchFavChannel.requestFocus();

        if (!hasLiveTv)
        {
            switchFavChannel.setEnabled(false);
            updateChannels.setEnabled(false);
            seriesChannelsSwitch.setEnabled(false);
            vodPlayerLayout.requestFocus();
        }

        switchFavChannel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                descriptionView.setText("ON: Will build a "+ nickname + " favorites channel at your Android TV home screen.\nOFF: Will delete the channel made at your home screen\n\nNOTE: This feature is available ONLY for official Android TV users");
            }
        });

        switchFavChannel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    showMessage("Notie", "This function is no longer supported from this theme, please make sure to your Apple theme for VOD and TV Series", false);
                    switchFavChannel.setChecked(false);
                }
            }
        });

        seriesChannelsSwitch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                descriptionView.setText("ON: Will build all available TV Series categories at your Android TV home screen.\nOFF: Will delete all the VOD channels made at your home screen\n\nNOTE: For providers who provide a large TV Series library, it might take up to 1 minute in order to build all of the channels, please do not turn this feature off until the channels build is done!\n\nNOTE: This feature is available ONLY for official Android TV users");
            }
        });

        seriesChannelsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    showMessage("Notie", "This function is no longer supported from this theme, please make sure to your Apple theme for VOD and TV Series", false);
                    seriesChannelsSwitch.setChecked(false);
                }
            }
        });

        updateChannels.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                descriptionView.setText("Will refresh the VOD favorites channel at your home screen everytime VOD section is closed.");
            }
        });

        updateChannels.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    showMessage("Notie", "This function is no longer supported from this theme, please make sure to your Apple theme for VOD and TV Series", false);
                    updateChannels.setChecked(false);
                }
            }
        });

        vodPlayerLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                descriptionView.setText("Set the default media player for VOD and Series content");
            }
        });

        vodPlayerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDefaultPlayerDialog();
            }
        });

        vodManagerLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                descriptionView.setText("Choose which VOD groups you would like to hide");
            }
        });

        vodManagerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroupManager();
            }
        });
    }

    /**
     * Menu with four actions: return to live TV with RESULT_OK, open the movies screen chosen by
     * FileUtils.getVodIntent for the default_vod_theme_new preference, open settings, or close the
     * whole task with finishAffinity.
     */
    private void showMainMenu() {
        final Dialog dialog = new Dialog(this, R.style.PauseDialog);

        View dialogLayout = getLayoutInflater().inflate(R.layout.settings_menu_series, null);

        LinearLayout liveLayout = dialogLayout.findViewById(R.id.liveLayout);
        LinearLayout settingsLayout = dialogLayout.findViewById(R.id.settingsLayout);
        LinearLayout closeLayout = dialogLayout.findViewById(R.id.settingsExitLayout);
        LinearLayout moviesLayout = dialogLayout.findViewById(R.id.vodLayout);

        dialog.setContentView(dialogLayout);
        dialog.show();

        liveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Returned to the caller on the way back to live TV.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        moviesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isVod = true;
                String theme = defaultPrefs.getString("default_vod_theme_new", "Apple");

                // The movies screen gets the same credentials and nickname, plus the plex extras
                // in isPlex mode, so it loads from the same source this screen was opened with.
                Intent intent = FileUtils.getVodIntent(isVod, theme, Listing.this);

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
                dialog.cancel();
            }
        });

        settingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVodSettings();
                dialog.cancel();
            }
        });

        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Listing.this.finishAffinity();
            }
        });
    }

    /**
     * Runs from a loader's onPostExecute once groupedSeries holds the categories. ALL is built
     * from a new SeriesInfo per grouped item, inserted at 0, then an empty favourites list goes in
     * at 0: groups A(3) and B(2) become [favourites(0), ALL(5), A(3), B(2)]. Only ALL's first
     * entry is renamed because titles are read from a group's first element. With no groups, ALL
     * is empty, get(0) throws and is caught, no favourites slot is added, and the later get(1)
     * calls fail inside their own try blocks.
     */
    private void setupViews() {
        try {

            List<SeriesInfo> allGroup = new ArrayList<>();

            for (int x = 0; x < groupedSeries.size(); x++)
            {
                for (int y = 0; y < groupedSeries.get(x).size(); y++)
                {
                    try {
                        allGroup.add(new SeriesInfo(groupedSeries.get(x).get(y)));
                    } catch (Exception e){e.printStackTrace();}
                }
            }

            try {
                groupedSeries.add(0, allGroup);

                groupedSeries.get(0).get(0).setCategoryName("ALL");

                List<SeriesInfo> favs = new ArrayList<>();
                groupedSeries.add(0, favs);

            } catch (Exception e){e.printStackTrace();}

        } catch (Exception e){}


        categoryGrid = findViewById(R.id.categoryGrid);
        itemsGrid = findViewById(R.id.itemsGrid);

        categoryAdapter = new CategoryAdapter(groupedSeries, this, this, false);
        categoryGrid.setAdapter(categoryAdapter);

        categoryGrid.requestFocus();
        // Position 1 is the ALL list after the two insertions above.
        categoryGrid.setSelectedPosition(1);

        if (!hiddenGroups.isEmpty())
        {
            categoryAdapter.setHiddenGroups(hiddenGroups);
        }

        try {
            TextView categoryText = findViewById(R.id.categoryName);
            categoryText.setText("ALL");

            SeriesItemsAdapter seriesAdapter = new SeriesItemsAdapter(groupedSeries.get(1), this, this);
            itemsGrid.setAdapter(seriesAdapter);
            itemsGrid.setNumRows(1);

            SeriesInfo firstSeries = groupedSeries.get(1).get(0);
            if (firstSeries != null) {
                showSeriesDetails(firstSeries);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        verticalOn = defaultPrefs.getBoolean("vertical_on", false);

        // If the box was unchecked, setChecked(true) fires the listener set in onCreate, which
        // shows the vertical grid and calls setupVerticalGrid.
        if (verticalOn)
        {
            CheckBox verticalCheck = findViewById(R.id.verticalCheckBox);
            verticalCheck.setChecked(true);
        }

        // Positions 0 to 3 match the four entries from setupSpinner; the saved sort is restored as
        // the selection before the selection listener is attached.
        int spinnerPos = defaultPrefs.getInt("sort_series", 0);

        if (spinnerPos < 4) {
            try {
                seriesSpinner.setSelection(spinnerPos);
                seriesSpinner.setOnItemSelectedListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds the ALL list at index 1 to the six-column vertical grid and shows its first series in
     * the detail panel; errors are logged or ignored, so an empty catalog leaves the grid empty.
     */
    private void setupVerticalGrid() {
        try {

            verticalItemsGrid = findViewById(R.id.verticalItemsGrid);

            try {
                SeriesItemsAdapter seriesAdapter = new SeriesItemsAdapter(groupedSeries.get(1), this, this);
                verticalItemsGrid.setAdapter(seriesAdapter);
                verticalItemsGrid.setNumColumns(6);
                if (groupedSeries.get(1).get(0) != null)
                    showSeriesDetails(groupedSeries.get(1).get(0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e){}
    }

    /**
     * OPEN_LIVE_TV just finishes, returning to whatever screen started this one; OPEN_VOD starts
     * Parsing with the credentials and nickname, without the plex extras, and then finishes.
     */
    private void handleKeyAction(String function) {
        if (function.equals("OPEN_LIVE_TV")) {
            finish();
        }
        else if (function.equals("OPEN_VOD")) {

            Intent intent = new Intent(this, Parsing.class);

            intent.putExtra("vod_link", vodLink);
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            intent.putExtra("nickname", nickname);

            startActivity(intent);
            finish();
        }
    }

    /**
     * Writes leanbackChannels to nickname + _leanback_channels.json. Each channel sits under its
     * index as a string key inside a one-element array, and its programs inside a one-element
     * array holding an object keyed the same way. The reader in onCreate walks keys 0 to length-1
     * and takes element 0 of each array, so the contiguous keys and this wrapping must stay in
     * step with it. Any exception drops the whole save silently.
     */
    private void saveChannelsJson()
    {
        try {
            JSONObject channels = new JSONObject();

            for (int i = 0; i < leanbackChannels.size(); i++)
            {
                Log.d("Avery", "saveAndroidTvChannelsList: " +  leanbackChannels.get(i).getName());
                JSONArray objectArr = new JSONArray();
                JSONArray programsArr = new JSONArray();

                JSONObject object = new JSONObject();

                object.put("name", leanbackChannels.get(i).getName());
                object.put("id", leanbackChannels.get(i).getId());
                object.put("nickname", leanbackChannels.get(i).getNickname());

                List<ChannelProgram> programs = leanbackChannels.get(i).getPrograms();

                JSONObject programsObject = new JSONObject();

                for (int z = 0; z < programs.size(); z++)
                {
                    JSONArray programArr = new JSONArray();
                    // Program entries are positional: the id first, then three lists that onCreate
                    // passes back, in this order, as the genre, poster and thumbnail lists of the
                    // ChannelProgram constructor.
                    programArr.put(programs.get(z).getId());
                    programArr.put(new JSONArray(programs.get(z).getData()));
                    programArr.put(new JSONArray(programs.get(z).getStartTimes()));
                    programArr.put(new JSONArray(programs.get(z).getEndTimes()));

                    programsObject.put("" + z, programArr);
                }

                programsArr.put(programsObject);

                object.put("programs", programsArr);

                objectArr.put(object);

                channels.put("" + i, objectArr);

            }

            String filename = this.getFilesDir().getAbsolutePath() + "/" + nickname + "_leanback_channels.json";
            FileUtils.writeJson(filename, channels);
        } catch (Exception e){}
    }

    /**
     * Saves hiddenGroups under hidden_groups. The file name has no underscore before series, and
     * onCreate reads that exact name, so the two must change together. Failures are ignored.
     */
    private void saveHiddenGroups()
    {
        try {
            JSONObject seriesGroupsObject = new JSONObject();
            seriesGroupsObject.put("hidden_groups", new JSONArray(hiddenGroups));

            FileUtils.writeJson(getFilesDir() + "/" + nickname + "series_hidden_groups.json", seriesGroupsObject);
        } catch (Exception e){}

    }

    /**
     * Detail dialog used while the vertical grid is shown. Play closes it and starts
     * SeriesInfoTask for selectedItem. The favourite row toggles by the label's current text, so
     * the layout's default label is what marks a non-favourite, and each toggle rewrites the
     * favourites file. Any exception during setup leaves the dialog unshown.
     */
    private void showSeriesDialog(String streamTitle, String castText, String releaseText, String descriptionText, String genreText, Uri backdropUri, Uri posterUri, String video)
    {
        try {
            final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

            View dialogLayout = getLayoutInflater().inflate(R.layout.series_dialog, null);

            ImageView backgroundImage = dialogLayout.findViewById(R.id.movieBackground);
            ImageView poster = dialogLayout.findViewById(R.id.itemLayoutImageView);

            c_2.t(this).h(backdropUri).t(backgroundImage);
            c_2.t(this).h(posterUri).t(poster);

            TextView name = dialogLayout.findViewById(R.id.movieTitle);
            TextView desc = dialogLayout.findViewById(R.id.descTextView);
            TextView cast = dialogLayout.findViewById(R.id.castTextView);
            TextView genre = dialogLayout.findViewById(R.id.genreTextView);
            TextView releaseDate = dialogLayout.findViewById(R.id.releaseDateView);

            TextView favTextView = dialogLayout.findViewById(R.id.favText);
            ImageView imageIcon = dialogLayout.findViewById(R.id.favIcon);

            name.setText(streamTitle);
            desc.setText(descriptionText);
            cast.setText(castText);
            genre.setText(genreText);
            releaseDate.setText(releaseText);

            LinearLayout playLayout = dialogLayout.findViewById(R.id.playLayout);

            LinearLayout favLayout = dialogLayout.findViewById(R.id.favLayout);

            // Only the label changes for an existing favourite; the star icon keeps the layout's
            // image until the row is toggled.
            if (favorites.contains(streamTitle))
                favTextView.setText("Remove From Favorites");


            playLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    SeriesInfoTask seriesInfoTask = new SeriesInfoTask();
                    seriesInfoTask.execute(selectedItem.getId());
                }
            });

            favLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (favTextView.getText().toString().contains("Add"))
                    {
                        favorites.add(selectedItem.getName());

                        try {
                            JSONObject vodObject = new JSONObject();
                            vodObject.put("fav", new JSONArray(favorites));
                            FileUtils.writeJson(getFilesDir() + "/" + nickname + "_series_fav.json", vodObject);
                        } catch (Exception e){}

                        favTextView.setText("Remove From Favorites");
                        Drawable image = getResources().getDrawable(android.R.drawable.btn_star_big_on);
                        c_2.t(Listing.this).g(image).t(imageIcon);

                    } else {
                        favorites.remove(selectedItem.getName());

                        try {
                            JSONObject vodObject = new JSONObject();
                            vodObject.put("fav", new JSONArray(favorites));
                            FileUtils.writeJson(getFilesDir() + "/" + nickname + "_series_fav.json", vodObject);
                        } catch (Exception e){}

                        favTextView.setText("Add to Favorites");
                        Drawable image = getResources().getDrawable(android.R.drawable.btn_star_big_off);
                        c_2.t(Listing.this).g(image).t(imageIcon);
                    }
                }
            });

            dialog.setContentView(dialogLayout);
            dialog.show();

        }catch (Exception e){}
    }

    /**
     * Refreshes the home-screen favourites channel. Every stored program of each channel named
     * nickname + " TV Series Favorites" is deleted through the content resolver and its list
     * cleared; then one preview program is inserted per favourite found in allSeries and the new
     * ids are stored. Favourites X and Y with only X in allSeries give one program. A failed
     * single delete is logged and skipped; any other exception ends the refresh early.
     */
    private void updateFavoriteChannel()
    {
        try {
            for (LeanbackChannel channel : leanbackChannels) {
                if (channel.getName().equals(nickname + " TV Series Favorites")) {
                    for (ChannelProgram program : channel.getPrograms()) {
                        try {
                            getContentResolver().delete(c.v.a.a.g_2.b(program.getId()), null, null);
                        } catch (Exception e) {e.printStackTrace();}
                    }

                    channel.setPrograms(new ArrayList<>());
                }
            }

            List<ChannelProgram> programs = new ArrayList<>();

            List<SeriesInfo> favs = new ArrayList<>();

            for (SeriesInfo series : allSeries) {
                if (favorites.contains(series.getName())) {
                    favs.add(series);
                }
            }

            for (LeanbackChannel channel : leanbackChannels) {
                if (channel.getName().equals(nickname + " TV Series Favorites")) {
                    for (SeriesInfo series : favs) {

                        f_2 previewProgram = buildPreviewProgram(series, channel.getId());

                        Uri newUri = getContentResolver().insert(c.v.a.a.g_2.b_2.a, previewProgram.b());
                        // The id parsed from the returned row Uri is what the next refresh
                        // deletes; the three lists are stored empty.
                        long programId = ContentUris.parseId(newUri);

                        List<String> genres = new ArrayList<>();
                        List<Long> posterArt = new ArrayList<>();
                        List<Long> thumbnailArt = new ArrayList<>();

                        ChannelProgram program = new ChannelProgram(programId, genres, posterArt, thumbnailArt);
                        programs.add(program);
                    }
                    channel.setPrograms(programs);
                }
            }
        } catch (Exception e){e.printStackTrace();}
    }

    /**
     * Fills the sort spinner with four entries; positions 1 to 3 select a sort in onItemSelected
     * and position 0 only labels the control. It has to run before setupViews, which restores the
     * saved selection on seriesSpinner.
     */
    public void setupSpinner() {

        seriesSpinner = findViewById(R.id.seriesSpinner);

        List<String> spinnerOptions = new ArrayList<>();
        spinnerOptions.add("Sort");
        spinnerOptions.add("Sort A -> Z");
        spinnerOptions.add("Sort Z -> A");
        spinnerOptions.add("Sort by Last Modified");

        ArrayAdapter<String> sortAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerOptions);
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        seriesSpinner.setAdapter(sortAdapter);
    }

    @Override
    public void onSeriesListChanged(List<SeriesInfo> seriesList) {

    }

    /**
     * Builds the episode URL and plays it. The URL is vodLink's text before "player" plus
     * series/username/password/id.containerExtension, so episode 7 in mkv ends in
     * series/u/p/7.mkv; in isPlex mode the episode's own URL replaces it. An empty
     * default_player_vod opens the chooser, the built-in marker in any letter case opens
     * PlayerActivity, and any other value is used as the package for an ACTION_VIEW video intent.
     * If that launch throws, for example because the package is gone, the chooser opens instead.
     */
    @Override
    public void onEpisodeClicked(Episode episode, int position) {

        String url = vodLink.substring(0, vodLink.indexOf("player")) + "series/" + username + "/" + password + "/" + episode.getId() + "." + episode.getContainerExtension();

        if (isPlex)
            url = episode.getUrl();

        String defaultPlayer = defaultPrefs.getString("default_player_vod", "");

        if (!defaultPlayer.isEmpty())
        {
            try {
                if (defaultPlayer.equalsIgnoreCase("iMPlayer")) {

                    Intent intent = new Intent(this, PlayerActivity.class);
                    intent.putExtra("link", url);
                    intent.putExtra("catchup", true);
                    intent.putExtra("name", selectedItem.getName());
                    startActivity(intent);

                } else {
                    Intent play = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    play.setDataAndType(Uri.parse(url), "video/*");
                    play.setPackage(defaultPlayer);
                    startActivity(play);
                }
            } catch (Exception e) {
                showExternalPlayers(url);
            }
        } else {
            showExternalPlayers(url);
        }
    }

    @Override
    public void onEpisodeSelected(Episode episode, int position) {

    }

    @Override
    public void onEpisodeLongClicked(Episode episode, int position) {

    }

    @Override
    public void onStreamLinkChosen(StreamLink line, boolean isQualityPlayer) {

    }

    @Override
    public void onPositionSelected(int position) {

    }

    /**
     * Sets the header to the season name, or, for non-isPlex sources without one, to Season n with
     * n = position + 1, so position 0 shows Season 1. The episodes are then bound with the first
     * one selected. An empty list throws inside the try, so the header keeps its old text while
     * the empty adapter is still set.
     */
    @Override
    public void onSeasonsLoaded(List<Episode> episodes, int position) {

        TextView seasonText = findViewById(R.id.serieName);
        try {
            if (isPlex)
                seasonText.setText(seriesInfo.getTitle() + " - " + episodes.get(0).getSeasonName());
            else {
                if (!episodes.get(0).getSeasonName().isEmpty())
                    seasonText.setText(seriesInfo.getTitle() + " - " + episodes.get(0).getSeasonName());
                else
                    seasonText.setText(seriesInfo.getTitle() + " - Season " + (position + 1));
            }
        } catch (Exception e){}

        EpisodeAdapter episodeAdapter = new EpisodeAdapter(episodes, this, this);

        episodesGrid.setAdapter(episodeAdapter);
        episodesGrid.setSelectedPosition(0);
    }

    /**
     * Fills the detail panel and makes series the currentSeries that the favourite button acts on.
     * The button's label and star follow whether the name is in favorites, which keeps them in
     * step because the button decides between add and remove by reading that label.
     */
    @Override
    public void showSeriesDetails(SeriesInfo series) {
        currentSeries = series;

        String description = series.getDescription();
        String cast = series.getCast();

        TextView descriptionView = findViewById(R.id.mainDescription);
        TextView nameView = findViewById(R.id.mainSeriesName);
        TextView castView = findViewById(R.id.mainCast);
        TextView infoView = findViewById(R.id.mainInfo);
        ImageView imageView = findViewById(R.id.imageView);

        descriptionView.setEnabled(true);
        descriptionView.setText(description);
        castView.setText("Cast: " + cast);
        nameView.setText(series.getName());
        infoView.setText("Released Date: " + series.getReleaseDate() + "     Rating: " + series.getRating() + "/10     Genre: " + series.getGenre());

        getResources().getDrawable(R.drawable.blue_gradient);

        FileUtils.loadImage(imageView, series.getBackdropUrl(), getApplicationContext());

        ImageButton favButton = findViewById(R.id.favButton);
        TextView favTextView = findViewById(R.id.favTextButton);

        if (favorites.contains(currentSeries.getName())) {
            favTextView.setText("Remove From Favorites");
            Drawable image = getResources().getDrawable(android.R.drawable.btn_star_big_on);
            c_2.t(this).g(image).t(favButton);
        } else {
            favTextView.setText("Add to Favorites");
            Drawable image = getResources().getDrawable(android.R.drawable.btn_star_big_off);
            c_2.t(this).g(image).t(favButton);
        }
    }

    @Override
    public void onTitleReceived(String episodeTitle) {

    }

    @Override
    public void onVideoChosen(d_2 video) {

    }

    /**
     * Order matters: the loader starts before favourites, key slots, channels, hidden groups and
     * the spinner are read, but its onPostExecute runs on the main thread only after onCreate
     * returns, so setupViews finds those lists filled and seriesSpinner created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        defaultPrefs = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        scaleMode = defaultPrefs.getBoolean("scale_mode", false);

        if (scaleMode) {
            setContentView(R.layout.activity_series_scaled);
        } else {
            setContentView(R.layout.activity_series);
        }

        Intent intent = getIntent();

        vodLink = intent.getStringExtra("vod_link");
        username = intent.getStringExtra("username");
        password = intent.getStringExtra("password");
        nickname = intent.getStringExtra("nickname");

        // Connection details for isPlex mode come only from the launching intent.
        isPlex = intent.getBooleanExtra("plex", false);
        if (isPlex) {
            plexIp = intent.getStringExtra("ip");
            plexPort = intent.getStringExtra("port");
            plexToken = intent.getStringExtra("token");
            plexScheme = intent.getStringExtra("scheme");
        }

        vodPrefs = getSharedPreferences("iMPlayerVOD",
                Context.MODE_PRIVATE);

        vodPrefs.getString("app_name", "");
        vodPrefs.getString("package_name", "");

        defaultPrefs.getBoolean("androidtv_vod", false);

        if (isPlex) {
            PlexLoadTask plexLoadTask = new PlexLoadTask();
            plexLoadTask.execute();
        } else {
            XtreamLoadTask xtreamLoadTask = new XtreamLoadTask();
            xtreamLoadTask.execute();
        }

        ImageButton menuButton = findViewById(R.id.menuButton);
        ImageButton categoryButton = findViewById(R.id.catButton);
        ImageButton favButton = findViewById(R.id.favButton);

        // Each of the three top buttons shows its caption only while it has focus.
        menuButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    TextView menuText = findViewById(R.id.menuText);
                    menuText.setVisibility(View.VISIBLE);
                } else {
                    TextView menuText = findViewById(R.id.menuText);
                    menuText.setVisibility(View.GONE);
                }
            }
        });

        menuButton.setOnClickListener(v -> showMainMenu());

        categoryButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    TextView catText = findViewById(R.id.catText);
                    catText.setVisibility(View.VISIBLE);
                } else {
                    TextView catText = findViewById(R.id.catText);
                    catText.setVisibility(View.GONE);
                }
            }
        });

        // Starts the category panel's slide animation and moves focus to its grid; onKeyUp runs
        // the same animation with 1 as its last argument when DPAD_RIGHT is released while the
        // panel is visible.
        categoryButton.setOnClickListener(v -> {
            LinearLayout categorylayout = findViewById(R.id.categoryLayout);
            categorylayout.startAnimation(new SlideAnimation(categorylayout, 500, 0));
            findViewById(R.id.categoryGrid).requestFocus();
        });

        favButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    TextView favText = findViewById(R.id.favTextButton);
                    favText.setVisibility(View.VISIBLE);
                } else {
                    TextView favText = findViewById(R.id.favTextButton);
                    favText.setVisibility(View.GONE);
                }
            }
        });

        // Toggles currentSeries by the label text, where Add means not yet a favourite. The whole
        // list is rewritten each time and a failed write is ignored, so memory and file can differ
        // until the next successful write.
        favButton.setOnClickListener(v -> {
            TextView favTextView = findViewById(R.id.favTextButton);
            if (favTextView.getText().toString().contains("Add"))
            {
                favorites.add(currentSeries.getName());

                try {
                    JSONObject vodObject = new JSONObject();
                    vodObject.put("fav", new JSONArray(favorites));
                    FileUtils.writeJson(getFilesDir() + "/" + nickname + "_series_fav.json", vodObject);
                } catch (Exception e){}

                favTextView.setText("Remove From Favorites");
                Drawable image = getResources().getDrawable(android.R.drawable.btn_star_big_on);
                c_2.t(Listing.this).g(image).t(favButton);

            } else {
                favorites.remove(currentSeries.getName());

                try {
                    JSONObject vodObject = new JSONObject();
                    vodObject.put("fav", new JSONArray(favorites));
                    FileUtils.writeJson(getFilesDir() + "/" + nickname + "_series_fav.json", vodObject);
                } catch (Exception e){}

                favTextView.setText("Add to Favorites");
                Drawable image = getResources().getDrawable(android.R.drawable.btn_star_big_off);
                c_2.t(Listing.this).g(image).t(favButton);
            }
        });

        setupSpinner();

        // A file without a fav array makes favArr null; length() then throws and is caught,
        // leaving favorites empty.
        try {
            File f = new File(getFilesDir() + "/" + nickname + "_series_fav.json");
            if (f.exists()) {
                JSONArray favArr = FileUtils.readJson(getFilesDir() + "/" + nickname + "_series_fav.json").optJSONArray("fav");
                for (int i = 0; i < favArr.length(); i++)
                    favorites.add(favArr.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each slot has a name under *_func defaulting to none and a code under *_code defaulting
        // to -1; the keys are read exactly as spelled, including forth, six and seven.
        firstFunc = defaultPrefs.getString("first_func", "none");
        secondFunc = defaultPrefs.getString("second_func", "none");
        thirdFunc = defaultPrefs.getString("third_func", "none");
        forthFunc = defaultPrefs.getString("forth_func", "none");
        fifthFunc = defaultPrefs.getString("fifth_func", "none");
        sixFunc = defaultPrefs.getString("six_func", "none");
        sevenFunc = defaultPrefs.getString("seven_func", "none");
        eightFunc = defaultPrefs.getString("eight_func", "none");
        nineFunc = defaultPrefs.getString("nine_func", "none");
        tenFunc = defaultPrefs.getString("ten_func", "none");

        firstKeyCode = defaultPrefs.getInt("first_code", -1);
        secondKeyCode = defaultPrefs.getInt("second_code", -1);
        thirdKeyCode = defaultPrefs.getInt("third_code", -1);
        forthKeyCode = defaultPrefs.getInt("forth_code", -1);
        fifthKeyCode = defaultPrefs.getInt("fifth_code", -1);
        sixKeyCode = defaultPrefs.getInt("six_code", -1);
        sevenKeyCode = defaultPrefs.getInt("seven_code", -1);
        eightKeyCode = defaultPrefs.getInt("eight_code", -1);
        nineKeyCode = defaultPrefs.getInt("nine_code", -1);
        tenKeyCode = defaultPrefs.getInt("ten_code", -1);

        CheckBox verticalCheck = findViewById(R.id.verticalCheckBox);

        verticalItemsGrid = findViewById(R.id.verticalItemsGrid);
        itemsGrid = findViewById(R.id.itemsGrid);

        // Switches between the one-row horizontal grid and the six-column vertical grid, points
        // the top buttons' down focus at the visible one and saves vertical_on. Both branches bind
        // the ALL list at index 1, so toggling leaves the current category and any search results
        // behind.
        verticalCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                menuButton.setNextFocusDownId(R.id.verticalItemsGrid);
                favButton.setNextFocusDownId(R.id.verticalItemsGrid);
                categoryButton.setNextFocusDownId(R.id.verticalItemsGrid);

                verticalItemsGrid.setVisibility(View.VISIBLE);
                itemsGrid.setVisibility(View.GONE);

                setupVerticalGrid();

                verticalOn = true;

                defaultPrefs.edit().putBoolean("vertical_on", verticalOn).apply();

            } else {
                menuButton.setNextFocusDownId(R.id.itemsGrid);
                favButton.setNextFocusDownId(R.id.itemsGrid);
                categoryButton.setNextFocusDownId(R.id.itemsGrid);

                verticalItemsGrid.setVisibility(View.GONE);
                itemsGrid.setVisibility(View.VISIBLE);

                SeriesItemsAdapter seriesAdapter = new SeriesItemsAdapter(groupedSeries.get(1), this, this);
                itemsGrid.setAdapter(seriesAdapter);
                itemsGrid.setNumRows(1);

                if (groupedSeries.get(1).get(0) != null)
                    showSeriesDetails(groupedSeries.get(1).get(0));

                verticalOn = false;

                defaultPrefs.edit().putBoolean("vertical_on", verticalOn).apply();
            }
        });

        // Rebuilds leanbackChannels from the file saveChannelsJson writes, reading keys 0 to
        // length-1 and skipping any missing key. Inside the loop the local nickname is the stored
        // channel's own, so the name checks compare against that channel's nickname, not the
        // field. An exact nickname + " TV Series Favorites" sets hasFavChannel; another name
        // containing nickname + " TV Series" without Favorites sets hasSeriesChannel.
        try {
            File f = new File(getFilesDir() + "/" + nickname + "_leanback_channels.json");
            if (f.exists()) {
                Calendar.getInstance();
                Calendar.getInstance();

                JSONObject channelsObject = FileUtils.readJson(getFilesDir() + "/" + nickname + "_leanback_channels.json");

                for (int i = 0; i < channelsObject.length(); i++)
                {
                    JSONArray objectArr = channelsObject.optJSONArray("" + i);
                    if (objectArr != null)
                    {
                        JSONObject object = objectArr.optJSONObject(0);

                        String nickname = object.optString("nickname");

                        String channelName = object.optString("name");

                        long channelId = object.optLong("id");

                        JSONArray programsArr = object.optJSONArray("programs");

                        List<ChannelProgram> programs = new ArrayList<>();

                        if (programsArr != null)
                        {
                            JSONObject programsObject = programsArr.optJSONObject(0);

                            // If programsArr holds no object at index 0, programsObject is null,
                            // the resulting exception reaches the outer catch, and no channel
                            // after this one is loaded.
                            for (int z = 0; z < programsObject.length(); z++)
                            {
                                JSONArray programArr = programsObject.optJSONArray("" + z);

                                long programId = programArr.optLong(0);
                                List<String> genres = new ArrayList<>();
                                List<Long> posterArts = new ArrayList<>();
                                List<Long> thumbnails = new ArrayList<>();

                                JSONArray genreArr = programArr.optJSONArray(1);
                                if (genreArr != null)
                                {
                                    for (int u = 0; u < genreArr.length(); u++)
                                        genres.add(genreArr.optString(u));
                                }

                                JSONArray posterArr = programArr.optJSONArray(2);
                                if (posterArr != null)
                                {
                                    for (int u = 0; u < posterArr.length(); u++)
                                        posterArts.add(posterArr.optLong(u));
                                }

                                JSONArray thumbArr = programArr.optJSONArray(3);
                                if (thumbArr != null)
                                {
                                    for (int u = 0; u < thumbArr.length(); u++)
                                        thumbnails.add(thumbArr.optLong(u));
                                }

                                ChannelProgram program = new ChannelProgram(programId, genres, posterArts, thumbnails);
                                programs.add(program);
                            }
                        }

                        LeanbackChannel leanbackChannel = new LeanbackChannel(channelName, channelId, programs, nickname);

                        if (channelName.equals(nickname + " TV Series Favorites")) {
                            hasFavChannel = true;
                        }

                        if (channelName.contains(nickname + " TV Series") && !channelName.contains("Favorites"))
                            hasSeriesChannel = true;

                        leanbackChannels.add(leanbackChannel);
                    }
                }
            }
        } catch (Exception e){e.printStackTrace();}

        // This flag lives in vodPrefs, not defaultPrefs, and is read only here; onStop uses it to
        // decide whether to rebuild the favourites channel.
        updateFavChannels = vodPrefs.getBoolean("fav_channel_update", false);


        try {
            File f = new File(getFilesDir() + "/" + nickname + "series_hidden_groups.json");
            if (f.exists()) {
                JSONArray hiddenArr = FileUtils.readJson(getFilesDir() + "/" + nickname + "series_hidden_groups.json").optJSONArray("hidden_groups");

                for (int i = 0; i < hiddenArr.length(); i++) {
                    hiddenGroups.add(hiddenArr.getString(i));
                }
            }
        } catch (Exception e){e.printStackTrace();}

        // Entries of the watched_list array in nickname + _watched_list.json, read the same way as
        // the hidden groups.
        try {
            File f = new File(getFilesDir() + "/" + nickname + "_watched_list.json");
            if (f.exists()) {
                JSONArray watchedListArr = FileUtils.readJson(getFilesDir() + "/" + nickname + "_watched_list.json").optJSONArray("watched_list");

                for (int i = 0; i < watchedListArr.length(); i++) {
                    watchedList.add(watchedListArr.getString(i));
                }
            }
        } catch (Exception e){e.printStackTrace();}
    }

    /**
     * Saves the position under sort_series, then sorts every group in place, favourites and ALL
     * included, with a comparator from each group's first series: positions 1, 2 and 3 use keys 0,
     * 1 and 3, and position 0 only saves. It then calls k on the adapter of the grid verticalOn
     * points to. An empty group throws on get(0) and is skipped; a null adapter throws after
     * sorting and is swallowed.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        parent.getItemAtPosition(position).toString();

        SeriesItemsAdapter adapter = null;

        if (itemsGrid != null)
            adapter = (SeriesItemsAdapter) (verticalOn ? verticalItemsGrid : itemsGrid).getAdapter();

        try {

            defaultPrefs.edit().putInt("sort_series", position).apply();

            switch (position) {
                case 1:
                    // Sort A -> Z

                    for (int i = 0; i < groupedSeries.size(); i++)
                    {
                       try {
                           Collections.sort(groupedSeries.get(i), groupedSeries.get(i).get(0).getComparator(0));
                       } catch (Exception e){}
                    }

                    adapter.k();
                    break;

                case 2:
                    // Sort Z -> A

                    for (int i = 0; i < groupedSeries.size(); i++)
                    {
                        try {
                            Collections.sort(groupedSeries.get(i), groupedSeries.get(i).get(0).getComparator(1));
                        } catch (Exception e){}
                    }

                    adapter.k();
                    break;

                case 3:

                    for (int i = 0; i < groupedSeries.size(); i++)
                    {
                        try {
                            Collections.sort(groupedSeries.get(i), groupedSeries.get(i).get(0).getComparator(3));
                        } catch (Exception e){}
                    }

                    adapter.k();
                    break;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onDownloadItemClicked(DownloadItem item) {

    }

    @Override
    public void onIndexChanged(int position) {

    }

    @Override
    public void onDownloadItemAction(DownloadItem item, String value) {

    }

    /**
     * Stores the series as selectedItem first, because both branches read it later. With the
     * vertical grid visible a detail dialog opens; otherwise SeriesInfoTask loads the seasons at
     * once.
     */
    @Override
    public void onSeriesClicked(SeriesInfo seriesItem) {
        selectedItem = seriesItem;
        if (verticalItemsGrid.getVisibility() == View.VISIBLE)
            showSeriesDialog(seriesItem.getName(), seriesItem.getCast(), seriesItem.getReleaseDate(),
                    seriesItem.getDescription(), seriesItem.getGenre(),
                    Uri.parse(seriesItem.getBackdropUrl()), Uri.parse(seriesItem.getCoverUrl()), "");
        else {
            SeriesInfoTask seriesInfoTask = new SeriesInfoTask();
            seriesInfoTask.execute(seriesItem.getId());
        }
    }

    @Override
    public void onPlayerChosen(PackageInfo packageInfo, String channelUrl) {
        try {
            if (defaultPlayerChecked) {
                defaultPrefs.edit().putString("default_player_vod", packageInfo.packageName).apply();
            }

            try {
                playerDialog.cancel();
            } catch (Exception e) {e.printStackTrace();}

            Intent play = new Intent(Intent.ACTION_VIEW, Uri.parse(channelUrl));
            play.setDataAndType(Uri.parse(channelUrl), "video/*");
            play.setPackage(packageInfo.packageName);
            startActivity(play);


        } catch (Exception e) {
            Toast.makeText(this, "No player was found to play that video!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * A long-pressed centre key opens the main menu and the event is consumed; every other event
     * goes through normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyAction = event.getAction();
        if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) && (keyAction == KeyEvent.ACTION_DOWN || keyAction == KeyEvent.KEYCODE_BUTTON_SELECT)) {
            if (event.isLongPress()) {
                showMainMenu();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The slots are checked in order before the fixed keys, so the first slot holding a code wins,
     * and a slot set to DPAD_RIGHT or MENU replaces their handling. A matched slot consumes the
     * key even when its action does nothing. DPAD_RIGHT is always consumed, animating the category
     * panel only while it is visible.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            if (keyCode == firstKeyCode) {
                handleKeyAction(firstFunc);
                event.startTracking();
                return true;
            } else if (keyCode == secondKeyCode) {
                handleKeyAction(secondFunc);
                event.startTracking();
                return true;
            } else if (keyCode == thirdKeyCode) {
                handleKeyAction(thirdFunc);
                event.startTracking();
                return true;
            } else if (keyCode == forthKeyCode) {
                handleKeyAction(forthFunc);
                event.startTracking();
                return true;
            } else if (keyCode == fifthKeyCode) {
                handleKeyAction(fifthFunc);
                event.startTracking();
                return true;
            } else if (keyCode == sixKeyCode) {
                handleKeyAction(sixFunc);
                event.startTracking();
                return true;
            } else if (keyCode == sevenKeyCode) {
                handleKeyAction(sevenFunc);
                event.startTracking();
                return true;
            } else if (keyCode == eightKeyCode) {
                handleKeyAction(eightFunc);
                event.startTracking();
                return true;
            } else if (keyCode == nineKeyCode) {
                handleKeyAction(nineFunc);
                event.startTracking();
                return true;
            } else if (keyCode == tenKeyCode) {
                handleKeyAction(tenFunc);
                event.startTracking();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {

                LinearLayout categorylayout = findViewById(R.id.categoryLayout);

                if (categorylayout.getVisibility() == View.VISIBLE)
                    categorylayout.startAnimation(new SlideAnimation(categorylayout, 500, 1));

                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                showMainMenu();
                return true;
            }
        } catch (Exception e){e.printStackTrace();}
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The timestamp is left unchanged when the exit dialog opens, so another press within 300 ms
     * of the recorded one opens it again. A slower press first closes the group manager, saving
     * hidden groups as its back button does, or else the settings panel, and in the same press
     * also steps the main view back one level.
     */
    @Override
    public void onBackPressed() {

        RelativeLayout itemLayout = findViewById(R.id.itemLayout);
        LinearLayout categoryLayout = findViewById(R.id.categoryLayout);
        LinearLayout seasonsLayout = findViewById(R.id.seasonsLayout);
        LinearLayout mainGridLayout = findViewById(R.id.mainGridLayout);
        LinearLayout vodSettings = findViewById(R.id.vodSettingsLayout);
        LinearLayout groupsLayout = findViewById(R.id.groupsHideLayout);

        // A second back press within 300 ms opens the exit dialog
        long now = System.currentTimeMillis();
        if (now - lastBackPressTime <= 300) {
            ExitDialogHelper.showExitDialog(this, this);
        } else {
            lastBackPressTime = now;
            if (vodSettings.getVisibility() == View.VISIBLE) {
                // The group manager is only checked while the settings panel is visible; with it
                // open, only the manager closes and settings stay up.
                if (groupsLayout.getVisibility() == View.VISIBLE) {
                    if (groupsAdapter != null) {
                        hiddenGroups = groupsAdapter.getHiddenGroups();
                    }
                    saveHiddenGroups();

                    groupsLayout.setVisibility(View.GONE);
                    LinearLayout vodManagerLayout = findViewById(R.id.settingsGroupManagerLayout);
                    vodManagerLayout.requestFocus();

                    if (categoryAdapter != null) {
                        try {
                            categoryAdapter.setHiddenGroups(hiddenGroups);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    vodSettings.setVisibility(View.GONE);
                }
            }

            // This chain runs even after the settings step above, so a single press can both close
            // a settings panel and move the main view: item panel to grid, grid to category panel,
            // or seasons to grid.
            if (itemLayout.getVisibility() == View.VISIBLE) {
                itemLayout.setVisibility(View.GONE);
                mainGridLayout.setVisibility(View.VISIBLE);
                try {
                    itemsGrid.requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (mainGridLayout.getVisibility() == View.VISIBLE && categoryLayout.getVisibility() != View.VISIBLE) {
                categoryLayout.startAnimation(new SlideAnimation(categoryLayout, 500, 0));
                try {
                    categoryGrid.requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (seasonsLayout.getVisibility() == View.VISIBLE) {
                seasonsLayout.setVisibility(View.GONE);
                mainGridLayout.setVisibility(View.VISIBLE);
                try {
                    itemsGrid.requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * updateFavChannels is set once in onCreate; when true, leaving the screen rebuilds the
     * favourites channel and rewrites the channel file on a background thread.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (updateFavChannels)
        {
            SaveChannelsTask task = new SaveChannelsTask();
            task.execute();
        }
    }

    /**
     * Binds the chosen category to whichever grid is visible and wires the search box to it.
     * Search is a case-insensitive substring match on names, over favs at position 0 or seriesList
     * otherwise, and the results replace the items of the grid verticalOn selects. An empty
     * seriesList at a non-zero position throws on get(0) and is swallowed, so the grids keep their
     * previous category.
     */
    @Override
    public void onCategorySelected(List<SeriesInfo> seriesList, int position) {
        try {
            itemsGrid = findViewById(R.id.itemsGrid);
            SeriesItemsAdapter adapter;
            TextView categoryText = findViewById(R.id.categoryName);

            // Position 0 is the favourites slot. Its contents are rebuilt from allSeries on each
            // visit, so toggles made since the last visit show up; the search filters them.
            List<SeriesInfo> favs = new ArrayList<>();
            if (position == 0) {

                for (SeriesInfo series : allSeries) {
                    if (favorites.contains(series.getName())) {
                        favs.add(series);
                    }
                }
                adapter = new SeriesItemsAdapter(favs, this, this);
                categoryText.setText("Favorites");
            } else {
                categoryText.setText(seriesList.get(0).getCategoryName());
                adapter = new SeriesItemsAdapter(seriesList, this, this);
            }

            // A hidden horizontal grid means vertical mode, matching how the checkbox listener in
            // onCreate swaps the two grids.
            if (itemsGrid.getVisibility() != View.VISIBLE) {
                verticalItemsGrid.setAdapter(adapter);
                verticalItemsGrid.setNumColumns(6);
            } else {
                itemsGrid.setAdapter(adapter);
                itemsGrid.setNumRows(1);

            }

            TextView searchBar = findViewById(R.id.searchTextView);
            searchBar.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    List<SeriesInfo> searchResults = new ArrayList<>();
                    if (seriesList != null) {
                        for (SeriesInfo series : position == 0 ? favs : seriesList) {
                            if (series.getName().toLowerCase().contains(s.toString().toLowerCase()))
                                searchResults.add(series);
                        }
                    }

                    SeriesItemsAdapter horizontalAdapter = (SeriesItemsAdapter) itemsGrid.getAdapter();

                    if (verticalOn) {
                        SeriesItemsAdapter verticalAdapter = (SeriesItemsAdapter) verticalItemsGrid.getAdapter();
                        verticalAdapter.setItems(searchResults);
                    } else {
                        horizontalAdapter.setItems(searchResults);
                    }

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });


        } catch (Exception e){}
    }

    /**
     * For isPlex sources: lists the server's library sections of type show, then fetches each
     * section's series with the token and base address; empty sections are left out, so groups and
     * categories can differ in count. allSeries becomes the concatenation of the groups. Any
     * exception returns false and keeps the groups added before it.
     */
    public class PlexLoadTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                String base = plexScheme + "://" + plexIp + ":" + plexPort;
                String sections = plexScheme + "://" + plexIp + ":" + plexPort + "/library/sections";
                new ApiClient(vodLink, "", getApplicationContext());
                categories = ApiClient.fetchPlexSections(sections + "?X-Plex-Token=" + plexToken, "show", false);

                for (VodCategory cat : categories) {
                    List<SeriesInfo> series = ApiClient.fetchPlexSeries(sections + "/" + cat.getId() + "/all?X-Plex-Token=" + plexToken, base,
                            plexToken, cat.getName());

                    if (!series.isEmpty())
                        groupedSeries.add(series);

                }

                for (List<SeriesInfo> group : groupedSeries)
                    allSeries.addAll(group);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Runs after a failure too: an empty catalog brings up the closing error dialog, and
         * setupViews still binds whatever was loaded.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (allSeries.isEmpty())
                showMessage("Error", "Seems like your provider does not offer any Series service!", true);

            ProgressBar seriesProgress = findViewById(R.id.vodProgressBar);
            seriesProgress.setVisibility(View.GONE);
            setupViews();
        }

    }

    /**
     * Fetches the series categories and the full series list through two ApiClient queries on
     * vodLink; grouping is left to onPostExecute. If the series fetch throws, allSeries stays
     * empty and the closing error dialog follows.
     */
    public class XtreamLoadTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                String query = "username=" + username + "&password=" + password + "&action=get_series_categories";

                ApiClient categoriesClient = new ApiClient(vodLink,
                        query, getApplicationContext());

                categories = categoriesClient.fetchCategories();

                query = "username=" + username + "&password=" + password + "&action=get_series";

                ApiClient seriesClient = new ApiClient(vodLink, query, getApplicationContext());
                allSeries = seriesClient.fetchSeries();

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Groups allSeries on the main thread. With no categories the whole list becomes one
         * group. Otherwise each category gathers series whose category id equals its id and sets
         * their category and group names; empty categories are dropped. Categories 1 Drama and 2
         * Comedy with series a(1), b(2), c(1), d(9) give [a, c] and [b]; d stays in allSeries, so
         * it can show among favourites but sits in no category and not in ALL.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (allSeries.isEmpty())
                showMessage("Error", "Seems like your provider does not offer any Series service!", true);

            ProgressBar seriesProgress = findViewById(R.id.vodProgressBar);
            seriesProgress.setVisibility(View.GONE);

            if (categories.isEmpty()) {
                if (!allSeries.isEmpty()) {
                    groupedSeries.add(allSeries);
                }

            } else {
                if (!allSeries.isEmpty()) {
                    for (int i = 0; i < categories.size(); i++) {
                        String id = categories.get(i).getId();
                        String name = categories.get(i).getName();

                        Log.d(logTag, "onPostExecute: " + id);

                        List<SeriesInfo> categorySeries = new ArrayList<>();

                        for (int x = 0; x < allSeries.size(); x++) {
                            if (allSeries.get(x).getCategoryId().equals(id))
                            {
                                allSeries.get(x).setCategoryName(name);
                                allSeries.get(x).setGroupName(name);
                                categorySeries.add(allSeries.get(x));
                            }
                        }
                        if (!categorySeries.isEmpty()) {
                            groupedSeries.add(categorySeries);
                        }
                    }
                }
            }
            setupViews();
        }
    }

    /**
     * Loads one series' detail by id. In isPlex mode it fetches episodes from selectedItem's
     * series path and wraps them in a new SeriesInfo2 with the backdrop as both cover and backdrop
     * and the series name as title; otherwise it asks the API for get_series_info. Any exception
     * yields an empty SeriesInfo2, never null, so onPostExecute always has an object to work on.
     */
    public class SeriesInfoTask extends AsyncTask<Integer, Integer, SeriesInfo2> {

        @Override
        protected SeriesInfo2 doInBackground(Integer... seriesId) {
            try {
                String query = "username=" + username + "&password=" + password + "&action=get_series_info&series_id=" + seriesId[0];

                String plexBase = plexScheme + "://" + plexIp + ":" + plexPort;
                // Both the API query and this URL are built whatever the mode, so selectedItem has
                // to be set before the task runs even for non-isPlex sources.
                String seriesItemsUrl = plexScheme + "://" + plexIp + ":" + plexPort + selectedItem.getSeriesPath();

                ApiClient infoClient = new ApiClient(vodLink, query, getApplicationContext());

                if (isPlex) {
                    List<Episode> episodes = ApiClient.fetchPlexEpisodes(seriesItemsUrl + "?X-Plex-Token=" + plexToken,
                            plexBase, plexToken);
                    Log.d(logTag, "doInBackground: " + episodes.size());
                    SeriesInfo2 seriesInfo = new SeriesInfo2();
                    seriesInfo.setCover(selectedItem.getBackdropUrl());
                    seriesInfo.setBackdrop(selectedItem.getBackdropUrl());
                    seriesInfo.setTitle(selectedItem.getName());
                    seriesInfo.setEpisodes(episodes);

                    return seriesInfo;
                } else {
                    return infoClient.fetchSeriesInfo();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new SeriesInfo2();
        }

        /**
         * Stores the result and sets its stream base: vodLink's text before "player" plus
         * series/username/password/seriesId.extension, where the extension comes from
         * selectedItem. showSeasons then opens the seasons panel.
         */
        @Override
        protected void onPostExecute(SeriesInfo2 result) {
            seriesInfo = result;
            seriesInfo.setStreamBase(vodLink.substring(0, vodLink.indexOf("player")) + "series/" + username + "/" + password + "/" + result.getSeriesId() + "." + selectedItem.getExtension());

            showSeasons();
        }
    }

}
