package com.belrivio.implayer;

import android.widget.CompoundButton;

/** The recordings screen's auto-reminder box: keeps the choice in the profile's prefs. */
public class AutoReminderCheckListener implements CompoundButton.OnCheckedChangeListener {

    private final RecordingActivity activity;

    public AutoReminderCheckListener(RecordingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.autoReminder = isChecked;
        activity.reminderPrefs.edit().putBoolean("auto_reminder", isChecked).apply();
    }
}
