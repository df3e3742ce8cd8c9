package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.ActivityCallbacks;
import com.belrivio.implayer.data.VodItem;
import com.belrivio.implayer.util.FileUtils;
import com.lumberjacke.iMPlayer.R;

import java.util.List;

/**
 * Movie posters with their names, for the one-row strip or (vertical) the six-column grid, where
 * a card fills its cell. Focus shows the item's details, a click opens it. The list is kept, not
 * copied, so a sort in place followed by k() shows the new order.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

    private List<VodItem> items;
    private final Context context;
    private final ActivityCallbacks callbacks;
    private final boolean vertical;

    public ItemAdapter(List<VodItem> items, Context context, ActivityCallbacks callbacks, boolean vertical) {
        this.items = items;
        this.context = context;
        this.callbacks = callbacks;
        this.vertical = vertical;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vod, parent, false);
        if (vertical) {
            view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VodItem item = items.get(position);
        holder.name.setText(item.getName());
        holder.poster.setImageDrawable(null);
        FileUtils.loadImage(holder.poster, item.getPosterUrl(), context);
        holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                callbacks.showItemDetails(items.get(holder.getAdapterPosition()));
            }
        });
        holder.itemView.setOnClickListener(view -> callbacks.onItemClicked(items.get(holder.getAdapterPosition())));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Shows another list (search results). */
    public void updateItems(List<VodItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /** Redraws after the list was sorted in place. */
    public void k() {
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView poster;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            poster = itemView.findViewById(R.id.vodPoster);
            name = itemView.findViewById(R.id.vodName);
        }
    }
}
