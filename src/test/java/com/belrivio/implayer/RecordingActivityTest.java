/*
 * Runs RecordingActivity under Robolectric. Recordings and reminders are seeded as JSON files in
 * the app's files dir, the activity is started for a profile nickname, and the tests click rows
 * and buttons, then check views, toasts, started intents, result extras, preferences and the files
 * on disk. recording and nas build entry objects, save writes them in the indexed shape the
 * activity reads, and entry reads one back. Per-profile settings such as clock_style and
 * auto_reminder live in preferences named after the nickname, while folder and offset settings go
 * to the file named by R.string.preference_file_key. The NAS tests start Samba and put files under
 * its share dir first.
 */
package com.belrivio.implayer;

import static com.belrivio.implayer.testutil.Stub.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrivio.implayer.guides.RecordingGuideActivity;
import com.belrivio.implayer.testutil.Apps;
import com.belrivio.implayer.testutil.Samba;
import com.belrivio.implayer.util.FileUtils;
import com.lumberjacke.iMPlayer.R;
import com.nononsenseapps.filepicker.FilePickerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class RecordingActivityTest {
    /**
     * GregorianCalendar months start at 0, so month 0 is January. PAST is before the test runs and
     * FUTURE is after, which decides whether a row shows Recorded or Scheduled. Both start at
     * 20:30 local time.
     */
    private static final long PAST = new GregorianCalendar(2020, 0, 14, 20, 30).getTimeInMillis();
    private static final long FUTURE = new GregorianCalendar(2030, 0, 15, 20, 30).getTimeInMillis();
    /**
     * One hour in milliseconds. recording sets endDate to start + HOUR, so a 20:30 start lists as
     * "20:30 - 21:30".
     */
    private static final long HOUR = 3600000;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Both paths sit in the app's files dir, where save writes and the activity is expected to
     * read.
     */
    private final File recordingJson = new File(app.getFilesDir(), "recording.json");
    /**
     * The prefix matches the nickname "bob" that most tests start with.
     */
    private final File remindersJson = new File(app.getFilesDir(), "bob_reminders.json");

    // The caller's intent: the profile's nickname and the account e-mail.
    private static RecordingActivity start(String nickname) {
        // The component is named by package string and class, and the e-mail extra is derived from
        // the nickname.
        Intent intent = new Intent().setClassName("com.lumberjacke.iMPlayer", RecordingActivity.class.getName())
                .putExtra("nickname", nickname).putExtra("email", nickname + "@example.com");
        return Robolectric.buildActivity(RecordingActivity.class, intent).setup().get();
    }

    private SharedPreferences prefs() {
        // The shared preference file that holds the recording folder, the NAS settings and the
        // offsets.
        return app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    private static JSONObject recording(String channel, String program, long start, String file) throws Exception {
        // actionID is "a-" plus the program name, so each program gets its own id. id 7 and desc
        // are fixed filler values.
        return new JSONObject().put("actionID", "a-" + program).put("channelName", channel).put("programName", program)
                .put("startDate", start).put("endDate", start + HOUR).put("file", file).put("id", 7).put("desc", "News at eight");
    }

    private static JSONObject nas(JSONObject recording, String password, String fileName) throws Exception {
        // Adds the SMB fields to an entry. nas_folder matches the subfolder onShare writes to, and
        // password is a parameter so a wrong one can make the delete fail.
        return recording.put("isNas", true).put("nas_domain", "WORKGROUP").put("nas_hostname", Samba.HOST)
                .put("nas_sharename", Samba.SHARE).put("nas_username", Samba.USER).put("nas_password", password)
                .put("nas_folder", "implayer_recording").put("fileName", fileName);
    }

    // The files' shape: {"0": [entry], "1": [entry], ...}
    private static void save(File file, JSONObject... entries) throws Exception {
        // Each entry is wrapped in its own one-element array under its position: two entries give
        // keys "0" and "1". length() of the read object then counts entries, which several tests
        // assert after deletes.
        JSONObject json = new JSONObject();
        for (int i = 0; i < entries.length; i++) {
            json.put("" + i, new JSONArray().put(entries[i]));
        }
        FileUtils.writeJson(file.getPath(), json);
    }

    private static JSONObject entry(File file, int index) throws Exception {
        // Reads only the first element of the array stored under that index key.
        return FileUtils.readJson(file.getPath()).getJSONArray("" + index).getJSONObject(0);
    }

    private static View row(Activity activity, int gridId, int index) {
        // getChildAt returns null past the last laid-out row, so a missing row fails with a
        // NullPointerException in the next lookup.
        return ((ViewGroup) activity.findViewById(gridId)).getChildAt(index);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void click(View parent, int id) {
        // performClick returns true only when a click listener ran, so a view with no handler
        // fails here, not at a later assertion.
        assertTrue(parent.findViewById(id).performClick());
    }

    private static void click(Activity activity, int id) {
        // Searches from the decor view so any id in the activity's window is found.
        click(activity.getWindow().getDecorView(), id);
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static void key(Activity activity, int keyCode) {
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // Idles 600 ms after each key so the activity's delayed UI work has run before the test
        // checks visibility.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static boolean toast(String text) {
        // Calling equals on the expected text means a null latest toast gives false instead of
        // throwing.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    private static File onShare(String name) throws Exception {
        Samba.ensureStarted();
        // Writes 4096 zero bytes under the share's implayer_recording folder. mkdirs creates that
        // folder the first time.
        File file = new File(Samba.shareDir(), "implayer_recording/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[4096]);
        return file;
    }

    private static void scan(Activity activity, String user, String password) {
        // Opens the NAS form, fills host, domain, user and password, then saves, which starts the
        // folder scan.
        click(activity, R.id.nasLayout);
        ((EditText) activity.findViewById(R.id.newHostNameEdit)).setText(Samba.HOST);
        ((EditText) activity.findViewById(R.id.newNasDomainEdit)).setText("WORKGROUP");
        ((EditText) activity.findViewById(R.id.newNasUsernameEdit)).setText(user);
        ((EditText) activity.findViewById(R.id.newNasPasswordEdit)).setText(password);
        click(activity, R.id.nasSaveButton);
    }

    // The row "media/implayer_recording" of the NAS folder dialog.
    private static View folderRow(Dialog dialog) {
        // The rows sit inside the first child of dirView, not directly in it.
        ViewGroup grid = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.dirView)).getChildAt(0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Rows are matched by their shown folder name. A missing row fails with a clear
            // message.
            if (text(grid.getChildAt(i), R.id.directoryName).equals("media/implayer_recording")) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no media/implayer_recording row");
    }

    @Test
    public void listsRecordingsWithTimesInTheProfilesClockStyle() throws Exception {
        // Two entries: the FUTURE one is row 0 and the PAST one is row 1.
        save(recordingJson, recording("BBC One", "News", FUTURE, "/rec/news.ts"), recording("ITV", "Film", PAST, "/rec/film.ts"));
        // clock_style false in bob's own preferences switches that profile to the 12-hour clock.
        app.getSharedPreferences("bob", Context.MODE_PRIVATE).edit().putBoolean("clock_style", false).commit();
        RecordingActivity activity = start("bob");
        View first = row(activity, R.id.scheduledRecordingManagerVerticalGridView, 0);
        assertEquals("BBC One", text(first, R.id.recordingChannel));
        assertEquals("News", text(first, R.id.recordingProgram));
        // 20:30 to 21:30 on the 12-hour clock reads "08:30 PM - 09:30 PM", with the weekday, day
        // and month in front.
        assertEquals("Tue 15 Jan 08:30 PM - 09:30 PM", text(first, R.id.recordingTime));
        assertEquals("Scheduled", text(first, R.id.recordingStatus));
        assertEquals("Recorded", text(row(activity, R.id.scheduledRecordingManagerVerticalGridView, 1), R.id.recordingStatus));
        // Another profile keeps the default 24-hour clock.
        assertEquals("Tue 15 Jan 20:30 - 21:30", text(row(start("ann"), R.id.scheduledRecordingManagerVerticalGridView, 0), R.id.recordingTime));
    }

    @Test
    public void playsALocalRecordingInThePlayer() throws Exception {
        save(recordingJson, recording("ITV", "Film", PAST, "/rec/film.ts"));
        RecordingActivity activity = start("bob");
        // For a local entry, the info click must start PlayerActivity with the file path, file
        // true, the channel as name and the program as secondName.
        click(row(activity, R.id.scheduledRecordingManagerVerticalGridView, 0), R.id.recordingInfo);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("/rec/film.ts", player.getStringExtra("filePath"));
        assertTrue(player.getBooleanExtra("file", false));
        assertEquals("ITV", player.getStringExtra("name"));
        assertEquals("Film", player.getStringExtra("secondName"));
    }

    @Test
    public void theChosenVideoAppGetsTheLocalRecording() throws Exception {
        Apps.installVideoPlayer();
        save(recordingJson, recording("ITV", "Film", PAST, "/rec/film.ts"));
        RecordingActivity activity = start("bob");
        click(row(activity, R.id.scheduledRecordingManagerVerticalGridView, 0), R.id.recordingInfo);
        // Runs the real PlayerActivity from the intent the list started, then picks the one
        // installed app from its external player chooser.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        PlayerActivityTest.longPressSelect(player);
        player.findViewById(R.id.externalPlayerLayout).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        assertEquals("file:///rec/film.ts", shadowOf(player).getNextStartedActivity().getDataString());
    }

    @Test
    public void playsANasRecordingThroughThePlayersNasPath() throws Exception {
        // The recording exists only on the share, and the entry's local file field is empty.
        onShare("film.ts");
        save(recordingJson, nas(recording("ITV", "Film", PAST, ""), Samba.PASSWORD, "film.ts"));
        RecordingActivity activity = start("bob");
        click(row(activity, R.id.scheduledRecordingManagerVerticalGridView, 0), R.id.recordingInfo);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertTrue(player.getBooleanExtra("nas", false));
        assertEquals(Samba.HOST, player.getStringExtra("tempHostName"));
        assertEquals("film.ts", player.getStringExtra("tempFileName"));
        // The started player must actually open the file over SMB: loading finishes without the
        // error panel, and the program name shows as secondName.
        PlayerActivity playing = Robolectric.buildActivity(PlayerActivity.class, player).setup().get();
        waitUntil(() -> !shown(playing, R.id.progressBar));
        assertFalse(shown(playing, R.id.errorLayout));
        assertEquals("Film", text(playing, R.id.secondName));
    }

    @Test
    public void deletingALocalRecordingRemovesEntryAndFileAndExitReportsTheChange() throws Exception {
        File file = new File(app.getFilesDir(), "film.ts");
        Files.write(file.toPath(), new byte[16]);
        save(recordingJson, recording("ITV", "Film", PAST, file.getPath()), recording("BBC One", "News", FUTURE, "/rec/news.ts"));
        RecordingActivity activity = start("bob");
        // Deleting row 0 removes the disk file and the entry. The remaining entry is saved again
        // under key "0", so the file then holds one key.
        click(row(activity, R.id.scheduledRecordingManagerVerticalGridView, 0), R.id.recordingDeleteButton);
        assertFalse(file.exists());
        assertTrue(toast("File deleted successfully"));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.scheduledRecordingManagerVerticalGridView)).getChildCount());
        assertEquals("News", entry(recordingJson, 0).getString("programName"));
        assertEquals(1, FileUtils.readJson(recordingJson.getPath()).length());
        click(activity, R.id.exitLayout);
        assertTrue(activity.isFinishing());
        // Leaving through exit after a change must return RESULT_OK with changed true.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("changed", false));
    }

    @Test
    public void deletingANasRecordingRemovesTheFileOverSmb() throws Exception {
        File file = onShare("news.ts");
        save(recordingJson, nas(recording("BBC One", "News", PAST, ""), Samba.PASSWORD, "news.ts"));
        RecordingActivity activity = start("bob");
        click(row(activity, R.id.scheduledRecordingManagerVerticalGridView, 0), R.id.recordingDeleteButton);
        // The SMB delete finishes on another thread, so the test waits for its toast before
        // checking the share and the file.
        waitUntil(() -> toast("File deleted successfully"));
        assertFalse(file.exists());
        assertEquals(0, FileUtils.readJson(recordingJson.getPath()).length());
    }

    @Test
    public void cancellingAScheduledRecordingIsSavedWithItsNasPlace() throws Exception {
        save(recordingJson, nas(recording("BBC One", "News", FUTURE, ""), Samba.PASSWORD, "news.ts"));
        RecordingActivity activity = start("bob");
        View first = row(activity, R.id.scheduledRecordingManagerVerticalGridView, 0);
        // A future entry offers Cancel instead of Stop. After the click, its status reads
        // Canceled.
        assertEquals("Cancel", text(first, R.id.recordingStopButton));
        click(first, R.id.recordingStopButton);
        assertEquals("Canceled", text(row(activity, R.id.scheduledRecordingManagerVerticalGridView, 0), R.id.recordingStatus));
        // The saved entry must keep isNas, fileName and the share fields along with the new
        // isCanceled flag.
        JSONObject saved = entry(recordingJson, 0);
        assertTrue(saved.getBoolean("isCanceled"));
        assertTrue(saved.getBoolean("isNas"));
        assertEquals("news.ts", saved.getString("fileName"));
        assertEquals(Samba.SHARE, saved.getString("nas_sharename"));
    }

    @Test
    public void clearAllEmptiesListAndFileAndExitReportsTheChange() throws Exception {
        save(recordingJson, recording("ITV", "Film", PAST, "/rec/film.ts"));
        RecordingActivity activity = start("bob");
        // Clear all removes recording.json itself, not just its entries, and empties the list.
        click(activity, R.id.clearAllButton);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.scheduledRecordingManagerVerticalGridView)).getChildCount());
        assertFalse(recordingJson.exists());
        click(activity, R.id.recordingManagerButton);
        // With nothing left, the recordings button only toasts.
        assertTrue(toast("No recordings yet"));
        click(activity, R.id.exitLayout);
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("changed", false));
    }

    @Test
    public void remindersAreListedCancelledRemovedAndCleared() throws Exception {
        JSONObject news = new JSONObject().put("actionID", "r1").put("channelName", "BBC One").put("programName", "News")
                .put("startDate", FUTURE).put("id", 1).put("logo", "");
        // new JSONObject(news.toString()) makes an independent copy, so changing actionID and
        // programName leaves news unchanged.
        JSONObject film = new JSONObject(news.toString()).put("actionID", "r2").put("programName", "Film");
        save(remindersJson, news, film);
        RecordingActivity activity = start("bob");
        click(activity, R.id.remindersManagerButton);
        assertTrue(shown(activity, R.id.remindersManagerLayout));
        View first = row(activity, R.id.remindersManagerGridView, 0);
        assertEquals("News", text(first, R.id.reminderProgram));
        // A reminder row shows only the start time, with no end time.
        assertEquals("Tue 15 Jan 20:30", text(first, R.id.reminderTime));
        click(first, R.id.reminderCancelButton);
        // Cancelling marks the entry isCanceled but keeps it in the file.
        assertTrue(entry(remindersJson, 0).getBoolean("isCanceled"));
        // Removing row 1 deletes that entry, leaving one key in the file.
        click(row(activity, R.id.remindersManagerGridView, 1), R.id.reminderRemoveButton);
        assertEquals(1, FileUtils.readJson(remindersJson.getPath()).length());
        // Clearing deletes the reminders file and empties the grid.
        click(activity, R.id.clearRemindersButton);
        assertFalse(remindersJson.exists());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.remindersManagerGridView)).getChildCount());
    }

    @Test
    public void autoReminderIsSavedPerProfile() throws Exception {
        // Both profiles get the same reminder, so the only difference between them is the stored
        // auto_reminder flag.
        JSONObject news = new JSONObject().put("actionID", "r1").put("channelName", "BBC One").put("programName", "News").put("startDate", FUTURE);
        save(remindersJson, news);
        save(new File(app.getFilesDir(), "ann_reminders.json"), news);
        RecordingActivity activity = start("bob");
        click(activity, R.id.remindersManagerButton);
        CheckBox box = activity.findViewById(R.id.reminderLayoutCheckBox);
        assertFalse(box.isChecked());
        // Ticking the box saves auto_reminder in bob's preferences only. A new bob activity starts
        // ticked, while ann's stays unticked.
        box.performClick();
        assertTrue(app.getSharedPreferences("bob", Context.MODE_PRIVATE).getBoolean("auto_reminder", false));
        RecordingActivity again = start("bob");
        click(again, R.id.remindersManagerButton);
        assertTrue(((CheckBox) again.findViewById(R.id.reminderLayoutCheckBox)).isChecked());
        RecordingActivity other = start("ann");
        click(other, R.id.remindersManagerButton);
        assertFalse(((CheckBox) other.findViewById(R.id.reminderLayoutCheckBox)).isChecked());
    }

    @Test
    public void externalStorageDialogSavesTheChosenFolder() {
        // Two external storage dirs give two folder choices. enable_nas is on before start, so
        // picking a local folder must turn it off.
        ShadowEnvironment.addExternalDir("internal");
        ShadowEnvironment.addExternalDir("usb");
        prefs().edit().putBoolean("enable_nas", true).commit();
        RecordingActivity activity = start("bob");
        click(activity, R.id.dirLayout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Recording folder", text(dialog.getWindow().getDecorView(), R.id.title));
        ViewGroup choices = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.dirView)).getChildAt(0);
        assertEquals(2, choices.getChildCount());
        // Confirming before any choice only toasts and keeps the dialog open.
        click(dialog.getWindow().getDecorView(), R.id.yes);
        assertTrue(toast("Choose a folder first"));
        // The second choice is the usb dir, and its label is the path that gets saved and shown.
        RadioButton usb = (RadioButton) choices.getChildAt(1);
        usb.performClick();
        click(dialog.getWindow().getDecorView(), R.id.yes);
        String dir = usb.getText().toString();
        assertTrue(dir.contains("/usb/"));
        assertFalse(dialog.isShowing());
        assertEquals(dir, prefs().getString("dir", ""));
        assertFalse(prefs().getBoolean("enable_nas", true));
        assertEquals(dir, text(activity, R.id.dirTextView));
    }

    @Test
    public void folderChosenInTheFilePickerIsSaved() {
        // Unlike the test above, new_nas_module is also set, and the folder entry then starts the
        // file picker for a result instead of showing the dialog.
        prefs().edit().putBoolean("enable_nas", true).putBoolean("new_nas_module", true).commit();
        RecordingActivity activity = start("bob");
        click(activity, R.id.dirLayout);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FilePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The request code and the picker mode extra are pinned to these exact values.
        assertEquals(1502, picker.requestCode);
        assertEquals(1, picker.intent.getIntExtra("nononsense.intent.MODE", 0));
        File chosen = new File(app.getExternalFilesDir(null), "Recordings");
        // Delivers a file Uri as the picker's result. Its path becomes the saved dir, and both NAS
        // flags are turned off.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        assertEquals(chosen.getPath(), prefs().getString("dir", ""));
        assertFalse(prefs().getBoolean("enable_nas", true));
        assertFalse(prefs().getBoolean("new_nas_module", true));
        assertEquals(chosen.getPath(), text(activity, R.id.dirTextView));
        // A freshly started activity shows the saved path with a trailing "/". The live one shows
        // it without.
        assertEquals(chosen.getPath() + "/", text(start("bob"), R.id.dirTextView));
    }

    @Test
    public void nasScanListsFoldersThenTestsAndConfirmsOne() throws Exception {
        Samba.ensureStarted();
        RecordingActivity activity = start("bob");
        // Correct credentials must open the NAS folder panel. The scan runs in the background, so
        // the test waits for its dialog.
        scan(activity, Samba.USER, Samba.PASSWORD);
        assertTrue(shown(activity, R.id.nasDirLayout));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Choose directory", text(dialog.getWindow().getDecorView(), R.id.title));
        File test = new File(Samba.shareDir(), "implayer_recording/test.txt");
        // The old test file is deleted first, so its content proves the test button really wrote
        // it again.
        test.delete();
        click(folderRow(dialog), R.id.directoryTestButton);
        waitUntil(() -> toast("Connection OK, the test file was written"));
        assertEquals("Just making sure everything works :)", new String(Files.readAllBytes(test.toPath())));
        // Using the folder closes the dialog, toasts, and stores enable_nas, the folder and the
        // user. A new activity shows the NAS label and refills the host field.
        click(folderRow(dialog), R.id.directoryUseButton);
        assertFalse(dialog.isShowing());
        assertTrue(toast("NAS folder saved, you can start recording!"));
        assertEquals("(NAS) WORKGROUP/media", text(activity, R.id.dirTextView));
        assertTrue(prefs().getBoolean("enable_nas", false));
        assertEquals("implayer_recording", prefs().getString("nas_folder", ""));
        assertEquals(Samba.USER, prefs().getString("nas_username", ""));
        RecordingActivity again = start("bob");
        assertEquals("(NAS) WORKGROUP/media", text(again, R.id.dirTextView));
        click(again, R.id.nasLayout);
        assertEquals(Samba.HOST, ((EditText) again.findViewById(R.id.newHostNameEdit)).getText().toString());
    }

    @Test
    public void nasErrorsAreToasts() throws Exception {
        Samba.ensureStarted();
        RecordingActivity activity = start("bob");
        click(activity, R.id.nasLayout);
        // Saving the empty form only toasts about the required fields.
        click(activity, R.id.nasSaveButton);
        assertTrue(toast("Make sure to fill all the required fields!"));
        // A wrong password gives a toast starting "ERROR: ".
        scan(activity, Samba.USER, "wrong");
        waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("ERROR: "));
        // A guest may list the folders, but the write test has no guest login (it used to crash the task).
        scan(activity, "", "");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        click(folderRow(ShadowDialog.getLatestDialog()), R.id.directoryTestButton);
        waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("NAS error: "));
    }

    @Test
    public void nasDeleteFailuresAreToastsAndTheEntryGoes() throws Exception {
        File file = onShare("kept.ts");
        // The entry's stored password is wrong, so the SMB delete cannot reach the file. The file
        // stays on the share, but the entry is still removed from recording.json.
        save(recordingJson, nas(recording("BBC One", "News", PAST, ""), "wrong", "kept.ts"));
        RecordingActivity activity = start("bob");
        click(row(activity, R.id.scheduledRecordingManagerVerticalGridView, 0), R.id.recordingDeleteButton);
        waitUntil(() -> toast("Couldn't find file"));
        assertTrue(file.exists());
        assertEquals(0, FileUtils.readJson(recordingJson.getPath()).length());
    }

    @Test
    public void offsetSpinnersSaveTheirMinutes() {
        // Leaving touch mode lets requestFocus move focus to the end spinner.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        RecordingActivity activity = start("bob");
        click(activity, R.id.settingsMenuLayout);
        assertTrue(shown(activity, R.id.settingsLayout));
        assertFalse(shown(activity, R.id.recordManagerLayout));
        Spinner startSpinner = activity.findViewById(R.id.startSpinner);
        Spinner endSpinner = activity.findViewById(R.id.endSpinner);
        // Idles first so the spinners' initial selection callbacks run before the test picks its
        // own values.
        shadowOf(Looper.getMainLooper()).idle();
        // The items at positions 5 and 2 must be saved as 30 and 15 minutes.
        startSpinner.setSelection(5);
        endSpinner.requestFocus();
        endSpinner.setSelection(2);
        // Selection callbacks are posted to the main looper, so they run only on this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, prefs().getInt("recording_start_offset", 0));
        assertEquals(15, prefs().getInt("recording_end_offset", 0));
        RecordingActivity again = start("bob");
        click(again, R.id.settingsMenuLayout);
        // getSelectedItem returns an Object, so the expected int is boxed and compared with
        // equals. The items must therefore be Integer values.
        assertEquals(30, ((Spinner) again.findViewById(R.id.startSpinner)).getSelectedItem());
        assertEquals(15, ((Spinner) again.findViewById(R.id.endSpinner)).getSelectedItem());
    }

    @Test
    public void openingSettingsKeepsBothStoredOffsets() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        // Preset offsets of 30 and 15. Opening settings and running the spinners' callbacks for
        // 100 ms must not overwrite them.
        prefs().edit().putInt("recording_start_offset", 30).putInt("recording_end_offset", 15).commit();
        RecordingActivity activity = start("bob");
        click(activity, R.id.settingsMenuLayout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(30, prefs().getInt("recording_start_offset", 0));
        assertEquals(15, prefs().getInt("recording_end_offset", 0));
    }

    @Test
    public void keysSlideTheMenuAndCloseSettings() {
        RecordingActivity activity = start("bob");
        click(activity, R.id.settingsMenuLayout);
        // Back first closes settings and shows the recordings panel again. Right then hides the
        // side menu, back brings it back, and a second back hides it.
        key(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(shown(activity, R.id.settingsLayout));
        assertTrue(shown(activity, R.id.recordManagerLayout));
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFalse(shown(activity, R.id.recordLayoutMenuLayout));
        key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(shown(activity, R.id.recordLayoutMenuLayout));
        key(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(shown(activity, R.id.recordLayoutMenuLayout));
        // A back press at this point must not finish the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void guideOpensTheRecordingGuide() {
        RecordingActivity activity = start("bob");
        // The guide entry starts RecordingGuideActivity, which opens on page "1/5".
        click(activity, R.id.recordGuideLayout);
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordingGuideActivity.class.getName(), guide.getComponent().getClassName());
        RecordingGuideActivity shownGuide = Robolectric.buildActivity(RecordingGuideActivity.class, guide).setup().get();
        assertEquals("1/5", text(shownGuide, R.id.guidePage));
    }

    @Test
    public void openingRecordingsHidesTheNasFormButKeepsItsMenuEntry() throws Exception {
        save(recordingJson, recording("ITV", "Film", PAST, "/rec/film.ts"));
        RecordingActivity activity = start("bob");
        // After the NAS form is opened, switching to recordings must hide the form, keep its menu
        // entry and show the recording list.
        click(activity, R.id.nasLayout);
        click(activity, R.id.recordingManagerButton);
        assertFalse(shown(activity, R.id.nasDirLayout));
        assertTrue(shown(activity, R.id.nasLayout));
        assertTrue(shown(activity, R.id.recordingManagerLinearLayout));
    }
}
