// Stand-in for ExoPlayer's TrackSelectionDialogBuilder (minified names as the app calls them).
package com.google.android.exoplayer2.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

/**
 * Builds an AlertDialog listing one renderer's tracks; a choice sets a selection override, or "None" disables the renderer,
 * on the track selector's parameters.
 */
public final class TrackSelectionDialogBuilder {

    private final Context context;
    private final CharSequence title;
    private final DefaultTrackSelector trackSelector;
    private final int rendererIndex;
    private boolean showDisableOption;

    public TrackSelectionDialogBuilder(Context context, CharSequence title, DefaultTrackSelector trackSelector,
            int rendererIndex) {
        this.context = context;
        this.title = title;
        this.trackSelector = trackSelector;
        this.rendererIndex = rendererIndex;
    }

    /** setAllowAdaptiveSelections; each group here has one track, so there is nothing adaptive to offer. */
    public TrackSelectionDialogBuilder d(boolean allowAdaptiveSelections) {
        return this;
    }

    /** setShowDisableOption: adds a "None" item first. */
    public TrackSelectionDialogBuilder e(boolean showDisableOption) {
        this.showDisableOption = showDisableOption;
        return this;
    }

    /** build. Items are labelled "mime type / id"; the override's group (else the first) or "None" is checked. */
    public Dialog a() {
        MappingTrackSelector.MappedTrackInfo info = trackSelector.g();
        TrackGroupArray groups = info == null ? new TrackGroupArray() : info.f(rendererIndex);
        DefaultTrackSelector.Parameters parameters = trackSelector.w();
        int first = showDisableOption ? 1 : 0;
        CharSequence[] items = new CharSequence[first + groups.c];
        if (showDisableOption) {
            items[0] = "None";
        }
        for (int i = 0; i < groups.c; i++) {
            Format format = groups.get(i);
            items[first + i] = format.id == null ? format.sampleMimeType : format.sampleMimeType + " / " + format.id;
        }
        DefaultTrackSelector.SelectionOverride override = parameters.getSelectionOverride(rendererIndex, groups);
        int checked;
        if (parameters.getRendererDisabled(rendererIndex)) {
            checked = showDisableOption ? 0 : -1;
        } else {
            checked = first + (override == null ? 0 : override.groupIndex);
        }
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(items, checked < items.length ? checked : -1, (dialog, which) -> {
                    DefaultTrackSelector.ParametersBuilder builder = trackSelector.m();
                    builder.j(rendererIndex, which < first);
                    if (which >= first) {
                        builder.k(rendererIndex, groups, new DefaultTrackSelector.SelectionOverride(which - first, 0));
                    }
                    trackSelector.M(builder);
                    dialog.dismiss();
                })
                .create();
    }
}
