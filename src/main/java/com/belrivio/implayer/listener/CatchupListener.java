package com.belrivio.implayer.listener;

import android.content.pm.PackageInfo;

import com.belrivio.implayer.data.CatchupProgram;
import com.belrivio.implayer.data.Channel;
import com.belrivio.implayer.data.DownloadItem;
import com.belrivio.implayer.data.NasShare;

import java.util.List;

/** What the catch-up screen's lists and dialogs report back to it. */
public interface CatchupListener {

    /** DirectoryAdapter: write a test file into this folder. */
    void onNasDirectoryPicked(NasShare share);

    /** DirectoryAdapter: keep this folder as the download target. */
    void onNasDirectorySaved(NasShare share);

    void onCatchupProgramClicked(CatchupProgram program);

    /** A channel row gained (true) or lost (false) focus. */
    void onChannelFocused(boolean isFocused, Channel channel);

    /** A day was chosen; programs are that day's. */
    void onProgramsUpdated(List<CatchupProgram> programs);

    void onLoadingChanged(boolean b);

    void onRecordRequested(CatchupProgram program);

    void onDownloadItemClicked(DownloadItem item);

    /** index into the channel groups, 0 for all channels. */
    void onGroupChanged(int index);

    void onPlayerChosen(PackageInfo info);

    void onDownloadRemoved(DownloadItem item);
}
