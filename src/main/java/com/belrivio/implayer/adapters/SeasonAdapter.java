/*
 * Splits a series' episode list into seasons, one text row each, and reports the chosen season's
 * episodes and index to a SeriesListener on click or focus. The grouping runs once in the
 * constructor. The constructor also reports season 0 straight away, so the listener is called
 * before the adapter is attached to any view.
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
import com.belrivio.implayer.data.SeriesInfo2;
import com.lumberjacke.iMPlayer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The seasons of a series, made from its episode list (a new season wherever the season number
 * changes). The first season's episodes are handed to the listener at once; focus or a click on a
 * season hands over that season's.
 */
public class SeasonAdapter extends RecyclerView.Adapter<SeasonAdapter.ViewHolder> {

    /**
     * Every inner list holds at least one episode, and all of its episodes share one season
     * number.
     */
    private final List<List<Episode>> seasons = new ArrayList<>();
    private final Context context;
    private final SeriesListener listener;

    public SeasonAdapter(SeriesInfo2 info, Context context, SeriesListener listener) {
        this.context = context;
        this.listener = listener;
        List<Episode> season = null;
        for (Episode episode : info.getEpisodes()) {
            // Only neighbouring episodes are compared, so the input must be ordered by season.
            // Numbers 1, 1, 2, 1 give three seasons, the last holding the stray season-1 episode.
            // fetchSeriesInfo gives that order by sorting its season keys.
            if (season == null || season.get(0).getSeason() != episode.getSeason()) {
                season = new ArrayList<>();
                seasons.add(season);
            }
            season.add(episode);
        }
        // An empty episode list leaves no seasons and makes no initial call.
        if (!seasons.isEmpty()) {
            listener.onSeasonsLoaded(seasons.get(0), 0);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_series_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String name = seasons.get(position).get(0).getSeasonName();
        // The name comes from the season's first episode. An empty name falls back to the
        // one-based row position: position 2 gives "Season 3", whatever the season's real number.
        holder.text.setText(name.isEmpty() ? "Season " + (position + 1) : name);
        holder.itemView.setOnClickListener(view -> show(holder.getAdapterPosition()));
        holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) show(holder.getAdapterPosition());
        });
    }

    private void show(int position) {
        listener.onSeasonsLoaded(seasons.get(position), position);
    }

    @Override
    public int getItemCount() {
        return seasons.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.rowText);
        }
    }
}
