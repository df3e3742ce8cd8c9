/*
 * Lists one season's episodes as numbered text rows and reports each row's click, focus gain and
 * long click to a SeriesListener, together with the episode and its current position. The list is
 * held by reference, so row numbers and the episodes handed on follow whatever the list holds when
 * a row is bound or touched.
 */
package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.SeriesListener;
import com.belrivio.implayer.data.Episode;
import com.lumberjacke.iMPlayer.R;

import java.util.List;

/** The episodes of one season, numbered from 1. Click plays, focus and long click are reported. */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {

    private final List<Episode> episodes;
    private final Context context;
    private final SeriesListener listener;

    public EpisodeAdapter(List<Episode> episodes, Context context, SeriesListener listener) {
        this.episodes = episodes;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout is the same item_series_row that SeasonAdapter inflates, read through the
        // same rowText view.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_series_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Numbering counts from one: position 0 with the title "Pilot" shows "1. Pilot".
        holder.text.setText((position + 1) + ". " + episodes.get(position).getTitle());
        holder.itemView.setOnClickListener(view -> {
            // The position is read again when the event fires, not captured at bind time, so a
            // recycled or moved holder reports the episode it shows now.
            int p = holder.getAdapterPosition();
            listener.onEpisodeClicked(episodes.get(p), p);
        });
        holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
            int p = holder.getAdapterPosition();
            if (hasFocus) listener.onEpisodeSelected(episodes.get(p), p);
        });
        holder.itemView.setOnLongClickListener(view -> {
            int p = holder.getAdapterPosition();
            listener.onEpisodeLongClicked(episodes.get(p), p);
            // Returning true consumes the long click, so the same press does not also fire the
            // click listener.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return episodes.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.rowText);
        }
    }
}
