/*
 * Shows one row per catch-up day. Each row is labelled with the day, from FileUtils.formatDay
 * applied to the first programme's start, followed by the programme count. Focusing a row passes
 * that day's whole list to onProgramsUpdated; losing focus does nothing.
 */
package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.data.CatchupProgram;
import com.belrivio.implayer.listener.CatchupListener;
import com.belrivio.implayer.util.FileUtils;
import com.lumberjacke.iMPlayer.R;

import java.util.List;

/** The days of a channel's catch-up, each with its programme count; focusing a day shows its programmes. */
public class DateListAdapter extends RecyclerView.Adapter<DateListAdapter.ViewHolder> {

    /**
     * Every inner list must hold at least one programme, because the label reads the first one's
     * start.
     */
    private final List<List<CatchupProgram>> days;
    private final Context context;
    private final CatchupListener listener;

    public DateListAdapter(List<List<CatchupProgram>> days, Context context, CatchupListener listener) {
        this.days = days;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout's root view must itself be a TextView, or this cast fails.
        return new ViewHolder((TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_catchup_label, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        List<CatchupProgram> day = days.get(position);
        // A day with twelve programmes reads as the formatted day followed by " (12)".
        holder.label.setText(FileUtils.formatDay(day.get(0).getStart()) + " (" + day.size() + ")");
        holder.label.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                // Only focus gain triggers the update, so the last focused day stays shown when
                // focus moves elsewhere.
                listener.onProgramsUpdated(day);
            }
        });
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView label;

        ViewHolder(TextView itemView) {
            super(itemView);
            label = itemView;
        }
    }
}
