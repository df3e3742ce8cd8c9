package com.belrivio.implayer.listener;

import com.belrivio.implayer.data.NasShare;
import com.belrivio.implayer.data.RecordingItem;

/**
 * Callbacks of the recordings screen's lists: NAS folders (DirectoryAdapter), recordings
 * (RecordingAdapter) and reminders (ReminderAdapter).
 */
public interface ShareSelectionListener {

    /** Writes a test file into the folder to check access. */
    void onShareTestRequested(NasShare share);

    /** Keeps the folder as the recording target. */
    void onShareConfirmed(NasShare selected);

    void onRecordingClicked(RecordingItem recordingItem);

    /** A recording's state changed in place (cancelled or stopped); the list is saved. */
    void onRecordingsChanged();

    /** A reminder was changed or removed in the shared list; the list is saved. */
    void onRemindersChanged();

    /** Removes the item from the shared list, its file and its remote record. */
    void onRecordingDeleted(RecordingItem recordingItem, int recordingNameIndex);
}
