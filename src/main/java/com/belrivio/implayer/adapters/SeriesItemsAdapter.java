package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.SeriesListener;
import com.belrivio.implayer.data.SeriesInfo;
import com.belrivio.implayer.util.FileUtils;
import com.lumberjacke.iMPlayer.R;

import java.util.List;

/**
 * Series posters with their names. Focus shows the series' details, a click opens it. The list
 * given is kept as it is (no copy), so a sort of it in place shows after k().
 */
public class SeriesItemsAdapter extends RecyclerView.Adapter<SeriesItemsAdapter.ViewHolder> {

    private List<SeriesInfo> items;
    private final Context context;
    private final SeriesListener listener;

    public SeriesItemsAdapter(List<SeriesInfo> items, Context context, SeriesListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    /** Shows another list, e.g. search results; the old list is left untouched. */
    public void setItems(List<SeriesInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /** Redraws after the list was reordered in place. */
    public void k() {
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_series, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SeriesInfo item = items.get(position);
        holder.name.setText(item.getName());
        FileUtils.loadImage(holder.cover, item.getCoverUrl(), context);
        holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) listener.showSeriesDetails(items.get(holder.getAdapterPosition()));
        });
        holder.itemView.setOnClickListener(view -> listener.onSeriesClicked(items.get(holder.getAdapterPosition())));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.seriesCover);
            name = itemView.findViewById(R.id.seriesName);
        }
    }
}
