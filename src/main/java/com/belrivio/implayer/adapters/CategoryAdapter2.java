package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.ActivityCallbacks;
import com.belrivio.implayer.data.VodItem;
import com.lumberjacke.iMPlayer.R;

import java.util.List;

/**
 * The movie groups: row 0 is "Favorites" (its list is an empty placeholder), every other row is
 * named after its first item's category ("ALL" at row 1). Groups named in the hidden list are
 * left out of view; Favorites and ALL always show. A click hands the group and its index in the
 * full list to the screen.
 */
public class CategoryAdapter2 extends RecyclerView.Adapter<CategoryAdapter2.ViewHolder> {

    private final List<List<VodItem>> groups;
    private List<String> hiddenGroups;
    private final Context context;
    private final ActivityCallbacks callbacks;

    public CategoryAdapter2(List<List<VodItem>> groups, List<String> hiddenGroups, Context context, ActivityCallbacks callbacks) {
        this.groups = groups;
        this.hiddenGroups = hiddenGroups;
        this.context = context;
        this.callbacks = callbacks;
    }

    public void setHiddenGroups(List<String> hiddenGroups) {
        this.hiddenGroups = hiddenGroups;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_vod_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String name = position == 0 ? "Favorites" : groups.get(position).get(0).getCategoryName();
        holder.name.setText(name);
        holder.itemView.setVisibility(position > 1 && hiddenGroups.contains(name) ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(view -> {
            int index = holder.getAdapterPosition();
            callbacks.onCategorySelected(groups.get(index), index);
        });
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView;
        }
    }
}
