/*
 * Manages scheduled recordings and reminders on a remote-driven screen, picks where recordings are
 * stored (a local folder or a folder on an SMB network share), and sets the recording start and
 * end offsets. onCreate reads the preferences, then loads recording.json and the per-nickname
 * reminders file into item lists and parallel alarm lists, and then wires the menu panels. The
 * grid adapters and the share dialog get this activity as their listener, and its callbacks
 * rewrite the JSON files or start SMB work. The three AsyncTasks read the nas* or play* fields,
 * which the UI thread sets just before execute. The activity ends only through the exit panel,
 * which returns a "changed" flag.
 */
package com.belrivio.implayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.leanback.widget.VerticalGridView;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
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
import com.lumberjacke.iMPlayer.R;
import com.belrivio.implayer.guides.RecordingGuideActivity;
import com.belrivio.implayer.adapters.DirectoryAdapter;
import com.belrivio.implayer.adapters.ReminderAdapter;
import com.belrivio.implayer.adapters.RecordingAdapter;
import com.belrivio.implayer.data.SlideAnimation;
import com.belrivio.implayer.data.RecordingItem;
import com.belrivio.implayer.data.ReminderItem;
import com.belrivio.implayer.data.NasShare;
import com.belrivio.implayer.sync.RemoteSyncHelper;
import com.belrivio.implayer.util.FileUtils;
import com.belrivio.implayer.listener.ShareSelectionListener;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.rapid7.client.dcerpc.mssrvs.ServerService;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo0;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;

import i.a.a.a;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Back presses are swallowed by the empty onBackPressed and handled in onKeyUp instead, so the
 * exit panel is the only way this screen calls finish and reports its result.
 */
public class RecordingActivity extends Activity implements ShareSelectionListener, AdapterView.OnItemSelectedListener {

    private LinearLayout recordingManagerLayout;
    private VerticalGridView recordingGridView;
    private LinearLayout remindersManagerLayout;
    private LinearLayout nasDirLayout;
    private Spinner startSpinner;
    private Spinner endSpinner;
    private LinearLayout settingsLayout;
    private LinearLayout recordLayoutMenu;
    private String nasDomain = "";
    private String nasShareName = "";
    private String nasUsername = "";
    private String nasPassword = "";
    private SharedPreferences prefs;
    private String nasFolder = "";
    private String nasHostName = "";
    /**
     * Together with newNasModule this picks the storage label: when both are true it shows domain
     * and share; when only this is true it shows the older "network_dir" preference; otherwise it
     * shows the local dirPath.
     */
    private boolean nasEnabled;
    private boolean newNasModule;
    /**
     * Written by NasTestTask on its worker thread and read by its onPostExecute, which runs after
     * doInBackground returns, so the toast shows the message from the latest failed test.
     */
    private String lastError = "";
    /**
     * Defaults to the public Downloads folder when the "dir" preference is unset, as
     * loadPreferences shows.
     */
    private String dirPath;
    private List<ReminderItem> reminders = new ArrayList<>();
    private List<RecordingItem> recordings = new ArrayList<>();
    // Alarm lists hold channel name, program name pairs alongside the matching trigger times
    private List<String> alarmNames = new ArrayList<>();
    /**
     * Holds one entry per alarm, while alarmNames holds two; alarm k uses names 2k (channel) and
     * 2k+1 (program). For example, two pending recordings give four names and two times.
     */
    private List<Long> alarmTimes = new ArrayList<>();
    private List<String> reminderNames = new ArrayList<>();
    /**
     * Follows the same pairing as alarmTimes: reminderNames holds two entries (channel, program)
     * for each time stored here.
     */
    private List<Long> reminderTimes = new ArrayList<>();
    SharedPreferences reminderPrefs;
    private String nickname;
    /**
     * The play* fields hold one recording's NAS location. onRecordingClicked and
     * onRecordingDeleted copy them from a RecordingItem, and NasDeleteTask reads them on its
     * worker thread, so they must be set before that task is executed.
     */
    private String playNasHostName = "";
    private String playNasDomain;
    private String playShareName = "";
    private String playNasUsername = "";
    private String playNasPassword = "";
    private String playFolder = "";
    private String playFileName = "";
    private boolean clockStyle;
    /**
     * Holds the share picker dialog so that onShareConfirmed can close it after a folder is chosen
     * from the adapter.
     */
    private Dialog dialog;
    private String userEmail = "";
    private FirebaseFirestore firestore;
    private CollectionReference firestoreCollection;
    /**
     * Stays false unless the remote settings callback in checkRemoteSettings sets it;
     * onRecordingDeleted reads it to decide whether to also remove the recording through
     * RemoteSyncHelper.
     */
    private boolean recordingsEnabled = false;
    /**
     * Set by "clear all" and by deletions, then sent back as the "changed" extra when the exit
     * panel finishes the activity; clearing reminders does not set it.
     */
    private boolean changed = false;
    private LinearLayout recordManagerLayout;
    /**
     * The two focus flags are kept by the spinner focus listeners in showSettingsMenu and gate the
     * preference writes in onItemSelected.
     */
    private boolean startOffsetFocused = false;
    private boolean endOffsetFocused = false;
    /**
     * Read from the per-nickname preferences and used only to set the reminder panel's checkbox at
     * its initial state.
     */
    boolean autoReminder;

    /**
     * The order matters: nickname must be read first because loadPreferences names the reminder
     * preferences after it; loadPreferences also looks up the layout fields that setupMenuButtons
     * uses; and the lists must be loaded before the adapter is built over them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording);

        // The nickname also forms the reminders file name; if the extra is missing, string
        // concatenation turns it into "null_reminders.json".
        nickname = getIntent().getStringExtra("nickname");
        userEmail = getIntent().getStringExtra("email");

        loadPreferences();

        loadSavedRecordings();

        setupMenuButtons();

        recordingGridView = findViewById(R.id.scheduledRecordingManagerVerticalGridView);
        // The adapter is built over the recordings list loaded just before, so any later change
        // that swaps the list for a new one also needs a new adapter.
        RecordingAdapter recordingAdapter = new RecordingAdapter(recordings, this, clockStyle, this);
        recordingGridView.setAdapter(recordingAdapter);

        LinearLayout recordingManagerButton = findViewById(R.id.recordingManagerButton);
        recordingManagerButton.requestFocus();
    }

    /**
     * Sets the storage label and registers the click handlers of every side-menu entry; each
     * handler swaps which content panel is visible and slides the menu with SlideAnimation.
     */
    private void setupMenuButtons() {

        LinearLayout dirLayout = findViewById(R.id.dirLayout);
        LinearLayout exitLayout = findViewById(R.id.exitLayout);
        LinearLayout nasLayout = findViewById(R.id.nasLayout);
        LinearLayout remindersManagerButton = findViewById(R.id.remindersManagerButton);
        LinearLayout recordingManagerButton = findViewById(R.id.recordingManagerButton);
        LinearLayout recordGuideLayout = findViewById(R.id.recordGuideLayout);
        LinearLayout settingsMenuLayout = findViewById(R.id.settingsMenuLayout);

        recordingManagerButton.requestFocus();

        TextView dirTextView = findViewById(R.id.dirTextView);
        // Example: with NAS on through the newer flow, domain "home" and share "media" show "(NAS)
        // home/media"; with NAS off and dirPath "/storage/x" the label shows "/storage/x/".
        if (nasEnabled) {
            if (newNasModule) {
                dirTextView.setText("(NAS) " + nasDomain + "/" + nasShareName);
            } else {
                String network_dir = prefs.getString("network_dir", "");
                dirTextView.setText("(NAS) " + network_dir);
            }
        } else {
            dirTextView.setText(dirPath + "/");
        }

        Button clearAllButton = findViewById(R.id.clearAllButton);
        clearAllButton.setOnClickListener(view -> {

            // New lists are assigned instead of clearing the old ones, so the adapter still holds
            // the old list; that is why a fresh adapter is set below. Reminders and any recorded
            // media files are left alone.
            recordings = new ArrayList<>();
            alarmNames = new ArrayList<>();
            alarmTimes = new ArrayList<>();

            // Deleting the file, without calling saveRecordings, is what makes the cleared state
            // last: the next loadSavedRecordings finds no file and starts empty.
            File scheduledRecordingsFile = new File(getFilesDir() + "/recording.json");
            if (scheduledRecordingsFile.exists()) {
                scheduledRecordingsFile.delete();
            }

            RecordingAdapter recordingAdapter = new RecordingAdapter(recordings, this, clockStyle, this);
            recordingGridView.setAdapter(recordingAdapter);
            changed = true;
        });

        recordGuideLayout.setOnClickListener(view -> {
            Intent intentGuide = new Intent(this, RecordingGuideActivity.class);
            this.startActivity(intentGuide);
        });

        dirLayout.setOnClickListener(view -> {
            // More than one external media folder (for example built-in storage plus a removable
            // card) gives a radio-button chooser; otherwise the file picker opens at the external
            // storage root and replies to onActivityResult under request 1502.
            if (getExternalMediaDirs().length > 1) {
                showExternalDirDialog();
            } else {
                Intent intent = new Intent(RecordingActivity.this, FilePickerActivity.class);
                intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
                intent.putExtra("nononsense.intent.MODE", 1);
                intent.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getPath());
                startActivityForResult(intent, 1502);
            }
        });
        // The NAS panel takes over the content area and its fields are filled from the current
        // nas* values. The save listener is set again on every open, which replaces the previous
        // one.
        nasLayout.setOnClickListener(view -> {
            nasDirLayout.setVisibility(View.VISIBLE);
            recordingManagerLayout.setVisibility(View.GONE);
            remindersManagerLayout.setVisibility(View.GONE);
            SlideAnimation slideAnimation = new SlideAnimation(recordLayoutMenu, 300, 1);
            recordLayoutMenu.startAnimation(slideAnimation);

            EditText hostNameEditText = findViewById(R.id.newHostNameEdit);
            EditText nasDomainEditText = findViewById(R.id.newNasDomainEdit);
            EditText newNasUsernameEditText = findViewById(R.id.newNasUsernameEdit);
            EditText newNasPasswordEditText = findViewById(R.id.newNasPasswordEdit);
            hostNameEditText.requestFocus();
            hostNameEditText.setText(nasHostName);
            nasDomainEditText.setText(nasDomain);
            newNasUsernameEditText.setText(nasUsername);
            newNasPasswordEditText.setText(nasPassword);

            Button nasSaveButton = findViewById(R.id.nasSaveButton);
            nasSaveButton.setOnClickListener(view1 -> {
                // The form values go into the fields straight away because NasShareScanTask reads
                // them on its worker thread; they reach the preferences only later, in
                // onShareConfirmed.
                nasDomain = nasDomainEditText.getText().toString();
                nasHostName = hostNameEditText.getText().toString();
                nasUsername = newNasUsernameEditText.getText().toString();
                nasPassword = newNasPasswordEditText.getText().toString();
                // nasShareName is not part of this form; it holds the share chosen last time. A
                // scan starts unless domain, share name and host name are all empty.
                if (nasDomain.isEmpty() && nasShareName.isEmpty() && nasHostName.isEmpty()) {
                    Toast.makeText(this, "Make sure to fill all the required fields!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Connecting to the server, please wait...", Toast.LENGTH_SHORT).show();
                    NasShareScanTask task = new NasShareScanTask();
                    task.execute();
                }
            });
            if (nasEnabled && newNasModule) {
                hostNameEditText.setText(nasHostName);
                nasDomainEditText.setText(nasDomain);
                newNasUsernameEditText.setText(nasUsername);
                newNasPasswordEditText.setText(nasPassword);
            }
        });

        // With back presses swallowed, this is where the screen finishes; the caller learns
        // through the "changed" extra whether recordings were cleared or deleted.
        exitLayout.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putExtra("changed", changed);
            setResult(RESULT_OK, intent);
            finish();
        });

        recordingManagerButton.setOnClickListener(view -> {
            // The recordings panel opens only when there is at least one recording loaded; an
            // empty list gives a toast and leaves the current panel in place.
            if (!recordings.isEmpty()) {
                nasDirLayout.setVisibility(View.GONE);
                recordingManagerLayout.setVisibility(View.VISIBLE);
                remindersManagerLayout.setVisibility(View.GONE);
                LinearLayout rman = findViewById(R.id.recordingManagerLinearLayout);
                rman.setVisibility(View.VISIBLE);

                SlideAnimation slideAnimation = new SlideAnimation(recordLayoutMenu, 500, 1);
                recordLayoutMenu.startAnimation(slideAnimation);
            } else {
                Toast.makeText(this, getString(R.string.no_recording), Toast.LENGTH_LONG).show();
            }
        });

        remindersManagerButton.setOnClickListener(view -> {
            if (!reminders.isEmpty()) {

                nasDirLayout.setVisibility(View.GONE);
                recordingManagerLayout.setVisibility(View.GONE);
                remindersManagerLayout.setVisibility(View.VISIBLE);
                SlideAnimation slideAnimation = new SlideAnimation(recordLayoutMenu, 300, 1);
                recordLayoutMenu.startAnimation(slideAnimation);

                LinearLayout remMan = findViewById(R.id.remindersManagerLayout);
                remMan.setVisibility(View.VISIBLE);
                Button remindersLayoutBackButton = findViewById(R.id.remindersLayoutBackButton);
                Button clearRemindersButton = findViewById(R.id.clearRemindersButton);

                // A new ReminderAdapter is built over the current reminders list each time the
                // panel opens, so it reflects any swaps the clear button made.
                VerticalGridView verticalGridView = findViewById(R.id.remindersManagerGridView);
                ReminderAdapter reminderAdapter = new ReminderAdapter(reminders, this, clockStyle, this);
                verticalGridView.setAdapter(reminderAdapter);
                verticalGridView.requestFocus();

                clearRemindersButton.setOnClickListener(view1 -> {

                    // As with "clear all", new lists replace the old ones, so a new empty adapter
                    // is set; the reminders file at the nickname path is deleted so the cleared
                    // state lasts.
                    reminders = new ArrayList<>();
                    reminderNames = new ArrayList<>();
                    reminderTimes = new ArrayList<>();

                    File remindersFile = new File(getFilesDir().getAbsolutePath() + "/" + nickname + "_" + "reminders.json");
                    if (remindersFile.exists()) {
                        remindersFile.delete();
                    }

                    ReminderAdapter emptyReminderAdapter = new ReminderAdapter(reminders, this, clockStyle, this);
                    verticalGridView.setAdapter(emptyReminderAdapter);
                });
                CheckBox reminderAutoReminderCheckBox = findViewById(R.id.reminderLayoutCheckBox);
                // The checkbox starts from autoReminder; the state change itself is handled by
                // AutoReminderCheckListener, which gets this activity.
                reminderAutoReminderCheckBox.setChecked(autoReminder);
                reminderAutoReminderCheckBox.setOnCheckedChangeListener(new AutoReminderCheckListener(this));
            } else {
                Toast.makeText(this, getString(R.string.no_reminders), Toast.LENGTH_LONG).show();
            }
        });

        settingsMenuLayout.setOnClickListener(view -> {
            showSettingsMenu();
        });
    }

    /**
     * Opens the settings panel in place of the record manager; the back key in onKeyUp reverses
     * this. The spinner setup resets both focus flags to false before the focus listeners are
     * installed, so onItemSelected writes nothing until a spinner gains focus.
     */
    private void showSettingsMenu() {
        TextView tvSettings = findViewById(R.id.androidTvSettingsText);
        settingsLayout.setVisibility(View.VISIBLE);

        recordManagerLayout.setVisibility(View.GONE);

        setupStartOffsetSpinner();
        setupEndOffsetSpinner();

        startSpinner.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                tvSettings.setText("Choose how many minutes before the program EPG start time the recording should start.");
                startOffsetFocused = true;
            } else {
                startOffsetFocused = false;
            }
        });

        endSpinner.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                tvSettings.setText("Choose how many minutes after the program EPG end time the recording should last.");
                endOffsetFocused = true;
            } else {
                endOffsetFocused = false;
            }
        });

        // Focusing the start spinner fires its focus listener, which sets startOffsetFocused and
        // shows the start-offset help text.
        startSpinner.requestFocus();
    }

    /**
     * recordingsEnabled is assigned only inside this callback, so until the callback runs it keeps
     * its default of false. Any exception inside the callback is ignored, and it then stays false.
     */
    private void checkRemoteSettings() {
        firestore.a(getString(R.string.space2)).n(getString(R.string.update2)).f(getString(R.string.ggg)).n(userEmail).i().c(task -> {
            if (task.q()) {
                try {
                    if (task.n().j("enable")) {
                        recordingsEnabled = task.n().j("recordings");
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Besides reading settings, this looks up the panel layouts that setupMenuButtons and the key
     * handler use, so it has to run before either of them.
     */
    private void loadPreferences() {

        recordManagerLayout = findViewById(R.id.recordManagerLayout);
        recordLayoutMenu = findViewById(R.id.recordLayoutMenuLayout);

        prefs = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        // Reminder settings live in a preference file named after the nickname, so each nickname
        // keeps its own clock style and auto-reminder setting.
        reminderPrefs = getSharedPreferences(this.nickname, MODE_PRIVATE);

        firestore = FirebaseFirestore.f();
        firestoreCollection = firestore.a("myiptvonline").n("list").f("list2");

        nasDomain = prefs.getString("nas_domain", "");
        nasShareName = prefs.getString("nas_share_name", "");
        nasFolder = prefs.getString("nas_folder", "");
        nasHostName = prefs.getString("nas_hostname", "");
        nasUsername = prefs.getString("nas_username", "");
        nasPassword = prefs.getString("nas_password", "");
        nasEnabled = prefs.getBoolean("enable_nas", false);
        // These nas_* values and both flags are written back together only in onShareConfirmed,
        // and choosing a local folder clears both flags.
        newNasModule = prefs.getBoolean("new_nas_module", false);

        String absolutePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        dirPath = prefs.getString("dir", absolutePath);
        // clockStyle defaults to true and is handed to both grid adapters.
        clockStyle = reminderPrefs.getBoolean(getString(R.string.clock_style), true);
        autoReminder = reminderPrefs.getBoolean("auto_reminder", false);

        recordingManagerLayout = findViewById(R.id.recordingManagerLinearLayout);
        remindersManagerLayout = findViewById(R.id.remindersManagerLayout);
        nasDirLayout = findViewById(R.id.nasDirLayout);
        settingsLayout = findViewById(R.id.settingsLayout);

        checkRemoteSettings();
    }

    /**
     * Both files store one object whose keys are "0", "1", and so on, each mapping to a
     * one-element array that holds the item's fields, which is the shape saveRecordings and
     * saveReminders write. Each file has its own try, so a bad recordings file does not stop the
     * reminders from loading.
     */
    private void loadSavedRecordings() {

        try {
            File scheduledRecordingsFile = new File(getFilesDir() + "/recording.json");
            if (scheduledRecordingsFile.exists()) {

                Calendar startCalendar = Calendar.getInstance();
                Calendar now = Calendar.getInstance();

                JSONObject recordingJson = FileUtils.readJson(getFilesDir() + "/recording.json");

                // Keys are read by counting up to the object's length. With keys "0" and "2",
                // length is 2, so "0" and "1" are read, "1" is missing and skipped, and "2" is
                // never reached.
                for (int i = 0; i < recordingJson.length(); i++) {

                    JSONArray recordingArray = recordingJson.optJSONArray("" + i);
                    if (recordingArray != null) {
                        // If the array holds no object here, the next line throws; the outer catch
                        // then stops loading the file, and the recordings already added stay in
                        // the list.
                        JSONObject recordingObject = recordingArray.optJSONObject(0);

                        String actionID = recordingObject.optString("actionID");
                        String channelName = recordingObject.optString("channelName");
                        String programName = recordingObject.optString("programName");
                        long startDateMillis = recordingObject.optLong("startDate");
                        long endDateMillis = recordingObject.optLong("endDate");
                        boolean isCanceled = recordingObject.optBoolean("isCanceled");
                        boolean isStopped = recordingObject.optBoolean("isStopped");
                        String filePath = recordingObject.optString("file");
                        int id = recordingObject.optInt("id");
                        String logo = recordingObject.optString("logo");
                        // The NAS location is read only when "isNas" is true, and it defaults to
                        // false for entries without the key, which then load as local files.
                        boolean isNasFile = recordingObject.optBoolean("isNas", false);
                        String desc = recordingObject.optString("desc", "");

                        Calendar startDate = Calendar.getInstance();
                        startDate.setTimeInMillis(startDateMillis);

                        Calendar endDate = Calendar.getInstance();
                        endDate.setTimeInMillis(endDateMillis);

                        RecordingItem recordingItem = new RecordingItem(channelName, programName, actionID, startDate, endDate);
                        recordingItem.setStopped(isStopped);
                        recordingItem.setCanceled(isCanceled);
                        recordingItem.setFile(filePath);
                        recordingItem.setId(id);
                        recordingItem.setLogo(logo);
                        recordingItem.setDesc(desc);
                        if (isNasFile) {
                            recordingItem.setNasInfo(
                                    recordingObject.optString("nas_domain", ""),
                                    recordingObject.optString("nas_hostname", ""),
                                    recordingObject.optString("nas_sharename", ""),
                                    recordingObject.optString("nas_username", ""),
                                    recordingObject.optString("nas_password", ""),
                                    recordingObject.optString("nas_folder", ""),
                                    recordingObject.optString("fileName", "")
                            );
                        }

                        recordings.add(recordingItem);

                        if (!isCanceled && !isStopped) {
                            // now still holds the time when loading began, so only
                            // recordings that start in the future get an alarm. Resetting
                            // startCalendar from the stored millis on every pass keeps the
                            // one-minute shift from adding up across entries.
                            startCalendar.setTimeInMillis(startDateMillis);
                            if (startCalendar.after(now)) {
                                startCalendar.add(Calendar.MINUTE, -1);

                                // Example: a recording stored to start at 20:00, loaded at 18:00,
                                // adds an alarm time of 19:59, then its channel and program names
                                // in that order.
                                alarmNames.add(channelName);
                                alarmTimes.add(startCalendar.getTimeInMillis());
                                alarmNames.add(programName);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The reminders file is named after the nickname, for example "alex_reminders.json"
            // for nickname "alex", under the app's files folder.
            File scheduledReminderFile = new File(getFilesDir() + "/" + nickname + "_" + "reminders" + ".json");

            if (scheduledReminderFile.exists()) {
                Calendar now = Calendar.getInstance();
                Calendar reminderTime = Calendar.getInstance();

                JSONObject reminderJson = FileUtils.readJson(getFilesDir() + "/" + nickname + "_" + "reminders" + ".json");

                for (int i = 0; i < reminderJson.length(); i++) {

                    JSONArray reminderArray = reminderJson.optJSONArray("" + i);
                    if (reminderArray != null) {
                        JSONObject reminderObject = reminderArray.optJSONObject(0);
                        String actionID = reminderObject.optString("actionID");
                        String channelName = reminderObject.optString("channelName");
                        String programName = reminderObject.optString("programName");
                        long startDateMillis = reminderObject.optLong("startDate");

                        boolean isCanceled = reminderObject.optBoolean("isCanceled");
                        int id = reminderObject.optInt("id");
                        String logo = reminderObject.optString("logo");

                        // Unlike RecordingItem, a reminder keeps its start as raw milliseconds
                        // rather than a Calendar, and it has no end time or stopped state.
                        ReminderItem reminderItem = new ReminderItem(channelName, programName, startDateMillis, actionID);
                        reminderItem.setCanceled(isCanceled);
                        reminderItem.setLogo(logo);
                        reminderItem.setId(id);

                        reminders.add(reminderItem);
                        if (!isCanceled) {
                            reminderTime.setTimeInMillis(startDateMillis);
                            // Reminders are kept only when still in the future, with no one-minute
                            // shift.
                            if (reminderTime.after(now)) {
                                reminderNames.add(channelName);
                                reminderTimes.add(startDateMillis);
                                reminderNames.add(programName);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the folders found by NasShareScanTask in a fullscreen dialog. The "yes" button is
     * hidden, so a choice is made through the DirectoryAdapter, which gets this activity and ends
     * up in onShareTestRequested or onShareConfirmed. Any exception leaves the screen without a
     * dialog.
     */
    private void showShareDialog(List<NasShare> shares) {
        try {
            Dialog shareDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            View custom = getLayoutInflater().inflate(R.layout.general_dialog, null);

            ImageView imageView = custom.findViewById(R.id.imageView);
            View currentView = getWindow().getDecorView();

            TextView title = custom.findViewById(butterknife.R.id.title);
            TextView desc = custom.findViewById(R.id.descTextView);

            title.setText("Choose directory");
            desc.setText("Make sure to test the permissions before choosing a folder!");

            LinearLayout dirView = custom.findViewById(R.id.dirView);
            VerticalGridView verticalGridView = new VerticalGridView(this);
            dirView.addView(verticalGridView);
            // The current nasShareName is passed along with the list, together with this activity
            // in both of the last two arguments.
            DirectoryAdapter directoryAdapter = new DirectoryAdapter(shares, nasShareName, this, this);
            verticalGridView.setAdapter(directoryAdapter);

            Button cancel = custom.findViewById(R.id.cancel);
            Button yes = custom.findViewById(R.id.yes);

            // Failures in the background blur step are ignored so that the dialog is still shown.
            try {
                a.a_2 blurComposer = a.b(this);
                blurComposer.b(10);
                blurComposer.c(5);
                blurComposer.a(currentView).b(imageView);

            } catch (Exception ignored) {
            }

            shareDialog.setContentView(custom);
            shareDialog.show();
            // Kept in the field so that onShareConfirmed can cancel the dialog once a folder is
            // accepted.
            this.dialog = shareDialog;

            yes.setVisibility(View.GONE);

            cancel.setOnClickListener(view -> shareDialog.cancel());

        } catch (Exception ignored) {
        }
    }

    /**
     * Lists each non-null external media folder as a radio button; Accept stores the checked path
     * as the local recording folder and turns NAS off. Any exception while building the dialog
     * means no dialog appears.
     */
    private void showExternalDirDialog() {
        try {
            Dialog dirDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            View custom = getLayoutInflater().inflate(R.layout.general_dialog, null);

            ImageView imageView = custom.findViewById(R.id.imageView);
            View currentView = getWindow().getDecorView();

            TextView title = custom.findViewById(butterknife.R.id.title);
            TextView desc = custom.findViewById(R.id.descTextView);
            title.setText(getString(R.string.rec_dir));
            desc.setText(getString(R.string.ext_strg) + "\n" + getString(R.string.ext_strg1));

            RadioGroup selectDirRadioGroup = new RadioGroup(this);
            File[] dirs = getExternalMediaDirs();
            for (int i = 0; i < dirs.length; i++) {
                // Entries can be null, for example for a storage volume that is not currently
                // available, so they are skipped.
                if (dirs[i] != null) {
                    try {
                        RadioButton dirRadioButton = new RadioButton(this);
                        dirRadioButton.setText(dirs[i].getAbsolutePath());
                        Drawable drawable = getResources().getDrawable(R.drawable.switch_selector);
                        dirRadioButton.setBackground(drawable);
                        selectDirRadioGroup.addView(dirRadioButton);
                    } catch (Exception e) {
                    }
                }
            }

            selectDirRadioGroup.requestFocus();


            LinearLayout dirView = custom.findViewById(R.id.dirView);
            dirView.addView(selectDirRadioGroup);
            Button cancel = custom.findViewById(R.id.cancel);
            Button yes = custom.findViewById(R.id.yes);
            try {
                a.a_2 blurComposer = a.b(this);
                blurComposer.b(10);
                blurComposer.c(5);
                blurComposer.a(currentView).b(imageView);

            } catch (Exception ignored) {
            }

            dirDialog.setContentView(custom);
            dirDialog.show();


            yes.setText("Accept");
            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // RadioGroup gives the added buttons view ids; when nothing is checked,
                        // the id is -1, the lookup returns null, and the user is asked to choose
                        // first.
                        RadioButton selected = custom.findViewById(selectDirRadioGroup.getCheckedRadioButtonId());
                        if (selected != null) {
                            String dir = selected.getText().toString();

                            TextView dirTextView = findViewById(R.id.dirTextView);
                            dirTextView.setText(dir);
                            // Each setting is written in its own edit; the local folder takes
                            // effect by turning off both NAS flags in the preferences and in the
                            // fields.
                            prefs.edit().putString("dir", dir).apply();
                            prefs.edit().putBoolean("enable_nas", false).apply();
                            prefs.edit().putBoolean("new_nas_module", false).apply();
                            newNasModule = false;
                            nasEnabled = false;
                            dirPath = dir;
                            dirDialog.cancel();
                        } else {
                            Toast.makeText(RecordingActivity.this, getString(R.string.choose_dir_first), Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dirDialog.cancel();
                }
            });
        } catch (Exception ignored) {
        }
    }

    // The folder picker's answer (request 1502) is kept as the Accept button above keeps a folder.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each path the picker returns is saved exactly as the Accept button saves one, so with
        // several paths the last one wins.
        if (requestCode == 1502 && resultCode == RESULT_OK) {
            for (android.net.Uri uri : com.nononsenseapps.filepicker.n.c(data)) {
                String dir = com.nononsenseapps.filepicker.n.b(uri).getAbsolutePath();
                TextView dirTextView = findViewById(R.id.dirTextView);
                dirTextView.setText(dir);
                prefs.edit().putString("dir", dir).apply();
                prefs.edit().putBoolean("enable_nas", false).apply();
                prefs.edit().putBoolean("new_nas_module", false).apply();
                newNasModule = false;
                nasEnabled = false;
                dirPath = dir;
            }
        }
    }

    /**
     * Rebuilds the whole recordings file from the list, with consecutive keys "0" to size-1, each
     * holding a one-element array. Because the file is written only at the end, an exception
     * partway through leaves the old file as it was, though the alarm lists may then be only
     * partly rebuilt.
     */
    private void saveRecordings(boolean refresh) {
        try {
            JSONObject recordingJson = new JSONObject();

            // With refresh, the alarm lists are rebuilt from scratch by the same rule
            // loadSavedRecordings uses: not stopped, not canceled, start in the future, alarm one
            // minute early.
            if (refresh) {
                alarmNames = new ArrayList<>();
                alarmTimes = new ArrayList<>();
            }

            Calendar startCalendar = Calendar.getInstance();
            Calendar now = Calendar.getInstance();

            for (int i = 0; i < this.recordings.size(); i++) {
                JSONArray recordingArray = new JSONArray();
                JSONObject recordingObject = new JSONObject();
                final RecordingItem currentItem = this.recordings.get(i);
                recordingObject.put("actionID", this.recordings.get(i).getActionId());
                recordingObject.put("channelName", this.recordings.get(i).getChannelName());
                recordingObject.put("startDate", this.recordings.get(i).getStartDate().getTimeInMillis());
                recordingObject.put("programName", this.recordings.get(i).getProgramName());
                recordingObject.put("endDate", this.recordings.get(i).getEndDate().getTimeInMillis());
                recordingObject.put("isCanceled", this.recordings.get(i).isCanceled());
                recordingObject.put("isStopped", this.recordings.get(i).isStopped());
                recordingObject.put("file", this.recordings.get(i).getFile());
                recordingObject.put("id", this.recordings.get(i).getId());
                recordingObject.put("logo", this.recordings.get(i).getLogo());
                recordingObject.put("isNas", this.recordings.get(i).isNas());
                recordingObject.put("desc", currentItem.getDesc());
                // fileName is written for every item, but the NAS location fields only for NAS
                // items, which matches loadSavedRecordings reading them only when "isNas" is true.
                recordingObject.put("fileName", currentItem.getFileName());

                if (currentItem.isNas()) {
                    recordingObject.put("nas_hostname", currentItem.getNasHostname());
                    recordingObject.put("nas_sharename", currentItem.getNasShareName());
                    recordingObject.put("nas_domain", currentItem.getNasDomain());
                    recordingObject.put("nas_username", currentItem.getNasUsername());
                    recordingObject.put("nas_password", currentItem.getNasPassword());
                    recordingObject.put("nas_folder", currentItem.getNasFolder());
                }

                if (refresh) {
                    if (!recordings.get(i).isStopped() && !recordings.get(i).isCanceled()) {
                        startCalendar.setTimeInMillis(recordings.get(i).getStartDate().getTimeInMillis());
                        if (startCalendar.after(now)) {
                            startCalendar.add(Calendar.MINUTE, -1);
                            alarmNames.add(recordings.get(i).getChannelName());
                            alarmTimes.add(startCalendar.getTimeInMillis());
                            alarmNames.add(recordings.get(i).getProgramName());
                        }
                    }
                }
                recordingArray.put(recordingObject);
                recordingJson.put("" + i, recordingArray);
            }

            FileUtils.writeJson(getFilesDir().getAbsolutePath() + "/recording.json", recordingJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same layout and refresh rule as saveRecordings, except that reminder alarms use the exact
     * start time with no one-minute shift; any exception is ignored and leaves the file unchanged.
     */
    private void saveReminders(boolean refresh) {
        try {

            JSONObject reminderJson = new JSONObject();

            Calendar startCalendar = Calendar.getInstance();
            Calendar now = Calendar.getInstance();


            if (refresh) {
                reminderNames = new ArrayList<>();
                reminderTimes = new ArrayList<>();
            }

            for (int i = 0; i < this.reminders.size(); i++) {
                JSONArray reminderArray = new JSONArray();
                JSONObject reminderObject = new JSONObject();
                reminderObject.put("actionID", this.reminders.get(i).getActionId());
                reminderObject.put("channelName", this.reminders.get(i).getChannelName());
                reminderObject.put("startDate", this.reminders.get(i).getStartDate());
                reminderObject.put("programName", this.reminders.get(i).getProgramName());
                reminderObject.put("id", this.reminders.get(i).getId());
                reminderObject.put("isCanceled", this.reminders.get(i).isCanceled());
                reminderObject.put("logo", this.reminders.get(i).getLogo());

                if (refresh) {
                    if (!reminders.get(i).isCanceled()) {
                        startCalendar.setTimeInMillis(reminders.get(i).getStartDate());
                        if (startCalendar.after(now)) {
                            reminderNames.add(reminders.get(i).getChannelName());
                            reminderTimes.add(reminders.get(i).getStartDate());
                            reminderNames.add(reminders.get(i).getProgramName());
                        }
                    }
                }
                reminderArray.put(reminderObject);
                reminderJson.put("" + i, reminderArray);
            }

            FileUtils.writeJson(getFilesDir().getAbsolutePath() + "/" + nickname + "_" + "reminders.json", reminderJson);
        } catch (Exception ignored) {
        }
    }

    /**
     * Fills the end-offset spinner with minute values and selects the stored
     * "recording_end_offset"; setting the focus flag to false first keeps onItemSelected from
     * saving while the list is being set up.
     */
    public void setupEndOffsetSpinner() {
        this.endOffsetFocused = false;
        this.endSpinner = findViewById(R.id.endSpinner);
        List<Integer> finalMinuteList = new ArrayList<>();
        finalMinuteList.add(0);
        finalMinuteList.add(5);
        finalMinuteList.add(15);
        finalMinuteList.add(25);
        finalMinuteList.add(25);
        finalMinuteList.add(30);
        finalMinuteList.add(35);
        finalMinuteList.add(40);
        finalMinuteList.add(45);
        finalMinuteList.add(50);
        finalMinuteList.add(55);
        finalMinuteList.add(60);
        finalMinuteList.add(65);
        finalMinuteList.add(70);
        finalMinuteList.add(75);
        finalMinuteList.add(80);
        finalMinuteList.add(85);
        finalMinuteList.add(90);

        ArrayAdapter<Integer> offsetAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, finalMinuteList);
        offsetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.endSpinner.setAdapter(offsetAdapter);
        this.endSpinner.setOnItemSelectedListener(this);

        int storedEndOffset = prefs.getInt("recording_end_offset", 0);

        int selectedIndex = 0;

        // The search finds the position of the first matching value. For example, a stored 30
        // matches at index 5, since the list begins 0, 5, 15, 25, 25, 30; a stored 25 stops at
        // index 3.
        for (Integer intValue : finalMinuteList) {
            // The Integer element is unboxed, so this compares numbers, not object identity.
            if (intValue == storedEndOffset) {
                break;
            }
            selectedIndex++;
        }

        // If the stored value is missing from the list, selectedIndex ends at the list size,
        // which is 18.
        this.endSpinner.setSelection(selectedIndex);
    }

    /**
     * Mirrors setupEndOffsetSpinner for "recording_start_offset"; with no stored value the default
     * 0 selects index 0.
     */
    public void setupStartOffsetSpinner() {
        this.startOffsetFocused = false;
        this.startSpinner = findViewById(R.id.startSpinner);
        List<Integer> finalMinuteList = new ArrayList<>();
        finalMinuteList.add(0);
        finalMinuteList.add(5);
        finalMinuteList.add(15);
        finalMinuteList.add(25);
        finalMinuteList.add(25);
        finalMinuteList.add(30);
        finalMinuteList.add(35);
        finalMinuteList.add(40);
        finalMinuteList.add(45);
        finalMinuteList.add(50);
        finalMinuteList.add(55);
        finalMinuteList.add(60);
        finalMinuteList.add(65);
        finalMinuteList.add(70);
        finalMinuteList.add(75);
        finalMinuteList.add(80);
        finalMinuteList.add(85);
        finalMinuteList.add(90);

        ArrayAdapter<Integer> offsetAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, finalMinuteList);
        offsetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.startSpinner.setAdapter(offsetAdapter);
        this.startSpinner.setOnItemSelectedListener(this);

        int storedStartOffset = prefs.getInt("recording_start_offset", 0);

        int selectedIndex = 0;

        for (Integer intValue : finalMinuteList) {
            if (intValue == storedStartOffset) {
                break;
            }
            selectedIndex++;
        }

        this.startSpinner.setSelection(selectedIndex);
    }

    /**
     * The chosen row's folder and share go into the fields that NasTestTask reads, so they must be
     * set before execute; they stay in the fields even if the dialog is then cancelled, but reach
     * the preferences only on confirmation.
     */
    @Override
    public void onShareTestRequested(NasShare share) {
        Toast.makeText(this, "Connecting and writing a test file...", Toast.LENGTH_SHORT).show();
        this.nasFolder = share.getFolder();
        this.nasShareName = share.getShareName();

        NasTestTask task = new NasTestTask();
        task.execute();
    }

    /**
     * Makes the chosen share the recording target: it closes the dialog, saves every NAS value
     * together with both flags in one edit, and updates the storage label, for example to "(NAS)
     * home/media".
     */
    @Override
    public void onShareConfirmed(NasShare selected) {
        this.nasFolder = selected.getFolder();
        this.nasShareName = selected.getShareName();

        Button nasSaveButton = findViewById(R.id.nasSaveButton);
        TextView dirTextView = findViewById(R.id.dirTextView);

        if (this.dialog != null) {
            this.dialog.cancel();
        }

        SharedPreferences.Editor editor = prefs.edit()
                .putBoolean("enable_nas", true)
                .putBoolean("new_nas_module", true)
                .putString("nas_domain", nasDomain)
                .putString("nas_share_name", nasShareName)
                .putString("nas_folder", nasFolder)
                .putString("nas_hostname", nasHostName)
                .putString("nas_username", nasUsername)
                .putString("nas_password", nasPassword);

        editor.apply();
        nasEnabled = true;
        newNasModule = true;

        dirTextView.setText("(NAS) " + nasDomain + "/" + nasShareName);

        Toast.makeText(this, getString(R.string.ser_dara) + ", you can start recording!", Toast.LENGTH_SHORT).show();
    }

    /**
     * NAS recordings are played through FileUtils.playNasRecording using the item's own stored
     * location, not the current NAS settings; local ones open PlayerActivity with the file path
     * and "file" set to true.
     */
    @Override
    public void onRecordingClicked(RecordingItem recordingItem) {
        if (recordingItem.isNas()) {
            String fileName = recordingItem.getFileName();
            Log.d("Alex", "playRecording: " + fileName);

            this.playNasHostName = recordingItem.getNasHostname();
            this.playNasDomain = recordingItem.getNasDomain();
            this.playNasUsername = recordingItem.getNasUsername();
            this.playNasPassword = recordingItem.getNasPassword();
            this.playShareName = recordingItem.getNasShareName();
            this.playFolder = recordingItem.getNasFolder();
            this.playFileName = recordingItem.getFileName();

            FileUtils.playNasRecording(
                    this,
                    recordingItem.getChannelName(),
                    recordingItem.getProgramName(),
                    playNasDomain,
                    playFolder,
                    playShareName,
                    playNasUsername,
                    playNasPassword,
                    playNasHostName,
                    recordingItem.getFileName()
            );
        } else {
            final Intent stream = new Intent(this, PlayerActivity.class);
            stream.putExtra("filePath", recordingItem.getFile());
            stream.putExtra("file", true);
            stream.putExtra("name", recordingItem.getChannelName());
            stream.putExtra("secondName", recordingItem.getProgramName());
            startActivity(stream);
        }
    }

    /**
     * Called when the list has been changed elsewhere; refresh true also rebuilds the alarm lists
     * from the current recordings.
     */
    @Override
    public void onRecordingsChanged() {
        this.saveRecordings(true);
    }

    @Override
    public void onRemindersChanged() {
        this.saveReminders(true);
    }

    @Override
    public void onRecordingDeleted(RecordingItem recordingItem, int recordingNameIndex) {
        recordings.remove(recordingItem);
        this.onRecordingsChanged();
        changed = true;
        try {
            // A NAS file is removed on the share by NasDeleteTask, which reads the play* fields,
            // so they are copied from the item before execute; the remote removal runs only when
            // recordingsEnabled was set by checkRemoteSettings.
            if (recordingItem.isNas()) {
                this.playNasHostName = recordingItem.getNasHostname();
                this.playNasDomain = recordingItem.getNasDomain();
                this.playNasUsername = recordingItem.getNasUsername();
                this.playNasPassword = recordingItem.getNasPassword();
                this.playShareName = recordingItem.getNasShareName();
                this.playFolder = recordingItem.getNasFolder();
                this.playFileName = recordingItem.getFileName();

                NasDeleteTask task = new NasDeleteTask();
                task.execute();

                if (recordingsEnabled) {
                    RemoteSyncHelper.removeRecording(recordingItem.getId() + "", firestoreCollection, this.userEmail, this);
                }

            } else {

                // A local file's delete result picks the toast. A null path makes new File throw
                // NullPointerException, which the outer catch ignores.
                File file = new File(recordingItem.getFile());
                if (file.delete()) {
                    Toast.makeText(this, "File deleted successfully", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Couldn't find file", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            // Prefs are written only for the spinner that holds focus, as tracked by the focus
            // listeners in showSettingsMenu, and only from that spinner's own selection. Selection
            // changes made any other way leave prefs unchanged.
            if (startOffsetFocused && adapterView == startSpinner) {
                Object itemAtPosition = adapterView.getItemAtPosition(position);
                // The items come from the Integer list given to the adapter, so the cast unboxes
                // the minutes value, for example 15.
                prefs.edit().putInt("recording_start_offset", (int) itemAtPosition).apply();
            } else if (endOffsetFocused && adapterView == endSpinner) {
                Object itemAtPosition = adapterView.getItemAtPosition(position);
                prefs.edit().putInt("recording_end_offset", (int) itemAtPosition).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * The side menu is moved only through SlideAnimation, whose third argument here is 1 to match
     * the panel-opening handlers, and 0 when the back key brings the menu back while it is not
     * visible.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (recordLayoutMenu.getVisibility() == View.VISIBLE) {
                SlideAnimation slideAnimation = new SlideAnimation(recordLayoutMenu, 300, 1);
                recordLayoutMenu.startAnimation(slideAnimation);
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes the settings panel, bringing back the record manager that
            // showSettingsMenu hid; only when settings are not shown does it act on the side menu.
            if (settingsLayout.getVisibility() == View.VISIBLE) {
                settingsLayout.setVisibility(View.GONE);
                recordManagerLayout.setVisibility(View.VISIBLE);
            } else {
                if (recordLayoutMenu.getVisibility() != View.VISIBLE) {
                    SlideAnimation slideAnimation = new SlideAnimation(recordLayoutMenu, 300, 0);
                    recordLayoutMenu.startAnimation(slideAnimation);
                    recordLayoutMenu.requestFocus();
                } else {
                    SlideAnimation slideAnimation = new SlideAnimation(recordLayoutMenu, 300, 1);
                    recordLayoutMenu.startAnimation(slideAnimation);
                }
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    // Writes a small test file into the chosen NAS folder to verify write access
    private class NasTestTask extends AsyncTask<File, Integer, Boolean> {
        /**
         * Connects with the current nas* fields and writes folder\test.txt. For example, folder
         * "implayer_recording" gives "implayer_recording\test.txt". FILE_OVERWRITE_IF means
         * repeated tests replace the same file.
         */
        protected Boolean doInBackground(File... files) {
            SMBClient client = new SMBClient();
            try (Connection connection = client.connect(nasHostName)) {
                Session session = connection.authenticate(new AuthenticationContext(nasUsername, nasPassword.toCharArray(), nasDomain));

                try (DiskShare share = (DiskShare) session.connectShare(nasShareName)) {

                    Set<FileAttributes> fileAttributes = new HashSet<>();
                    fileAttributes.add(FileAttributes.FILE_ATTRIBUTE_NORMAL);

                    Set<SMB2CreateOptions> createOptions = new HashSet<>();
                    createOptions.add(SMB2CreateOptions.FILE_RANDOM_ACCESS);

                    OutputStream outputStream = share.openFile(nasFolder + "\\" + "test.txt",
                            new HashSet<>(Arrays.asList(new AccessMask[]{AccessMask.GENERIC_ALL})), fileAttributes, SMB2ShareAccess.ALL,
                            SMB2CreateDisposition.FILE_OVERWRITE_IF, createOptions).getOutputStream();

                    byte[] contentAsBytes = "Just making sure everything works :)".getBytes();

                    outputStream.write(contentAsBytes);
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e) {
                    lastError = e.getMessage();
                    return false;
                }
                return true;
            } catch (Exception e) {
                lastError = e.getMessage();
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Runs on the UI thread after doInBackground, so reading lastError here sees the value
         * written by the worker.
         */
        protected void onPostExecute(final Boolean success) {
            if (success) {
                Toast.makeText(RecordingActivity.this, getString(R.string.conn_ok), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(RecordingActivity.this, getString(R.string.nas_error) + lastError, Toast.LENGTH_LONG).show();
            }
        }
    }

    private class NasDeleteTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Removes playFolder\playFileName from playShareName on playNasHostName using the copied
         * play* credentials; it returns false when the removal or any connection step throws.
         */
        protected Boolean doInBackground(String... strings) {
            SMBClient client = new SMBClient();
            try (Connection connection = client.connect(playNasHostName)) {

                AuthenticationContext authCtx = new AuthenticationContext(playNasUsername, playNasPassword.toCharArray(), playNasDomain);

                Session session = connection.authenticate(authCtx);

                try (DiskShare share = (DiskShare) session.connectShare(playShareName)) {
                    try {
                        share.rm(playFolder + "\\" + playFileName);
                        share.close();
                        session.close();
                        connection.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * These toasts match the ones shown for local deletions in onRecordingDeleted.
         */
        protected void onPostExecute(final Boolean success) {
            if (success) {
                Toast.makeText(RecordingActivity.this, "File deleted successfully", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(RecordingActivity.this, "Couldn't find file", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Lists the shares on the NAS host and collects the folders found in each of them
    private class NasShareScanTask extends AsyncTask<File, Integer, List<NasShare>> {
        /**
         * Set by whichever step fails last; it is shown only if no folders are found at all, so a
         * failure on one share is not reported when another share yields folders.
         */
        String errorMessage = "";

        protected List<NasShare> doInBackground(File... files) {

            SMBClient client = new SMBClient();
            List<NasShare> nasShares = new ArrayList<>();
            try {
                Connection connection;
                try {
                    // A failed connection ends the scan at once with an empty list, so
                    // onPostExecute reports the "Unknown HostName" message.
                    connection = client.connect(nasHostName);
                } catch (IOException e) {
                    errorMessage = "Unknown HostName: " + e.getMessage();
                    e.printStackTrace();
                    return nasShares;
                }
                AuthenticationContext authContext = new AuthenticationContext(
                        nasUsername,
                        nasPassword.toCharArray(),
                        nasDomain
                );

                // An empty username switches to a guest login, so the password and domain fields
                // are not used in that case.
                if (nasUsername.isEmpty()) {
                    authContext = AuthenticationContext.guest();
                }
                Session session = connection.authenticate(authContext);
                // Share names are listed through the server service RPC over the signed-in
                // session, before any share is opened.
                List<NetShareInfo0> shareInfo = new ServerService(
                        SMBTransportFactories.SRVSVC.getTransport(session)
                ).getShares0();

                List<String> shareNames = new ArrayList<>();
                for (NetShareInfo0 info : shareInfo) {
                    Log.d("Alex", "doInBackground: " + info.toString());
                    String infoText = info.toString();
                    // The share name is taken from the "netName" field after removing the
                    // "NetShareInfo0" prefix from the text and parsing the rest as JSON; entries
                    // that fail to parse are skipped, and if none parse the scan stops with "No
                    // shares were found".
                    try {
                        shareNames.add(new JSONObject(infoText.replace("NetShareInfo0", "")).optString("netName", ""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (shareNames.isEmpty()) {
                    errorMessage = "No shares were found";
                    return nasShares;
                }
                for (String shareName : shareNames) {
                    try (DiskShare share = (DiskShare) session.connectShare(shareName)) {
                        // The "implayer_recording" folder is created on each share when missing,
                        // so it can show up as a choice; a refused mkdir is printed and the
                        // listing goes on.
                        if (!share.folderExists("implayer_recording")) {
                            try {
                                share.mkdir("implayer_recording");
                            } catch (SMBApiException e) {
                                e.printStackTrace();
                            }
                        }

                        // Only top-level folders are offered, with "." and ".." and plain files
                        // skipped. For example, share "media" holding folders "movies" and
                        // "implayer_recording" plus a file yields two entries, each tied to
                        // "media".
                        for (FileIdBothDirectoryInformation obj : share.list("")) {
                            final String name = obj.getFileName();
                            if (".".equals(name) || "..".equals(name)) {
                                continue;
                            }
                            if (!EnumWithValue.EnumUtils.isSet(obj.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) {
                                continue;
                            }
                            nasShares.add(new NasShare(name, shareName));
                        }
                    } catch (Exception e) {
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
            return nasShares;
        }

        /**
         * An empty list, whatever the cause, gives an error toast with errorMessage; otherwise the
         * folder chooser opens.
         */
        protected void onPostExecute(final List<NasShare> shares) {
            if (shares.isEmpty()) {
                Toast.makeText(RecordingActivity.this, "ERROR: " + errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                showShareDialog(shares);
            }
        }
    }
}
