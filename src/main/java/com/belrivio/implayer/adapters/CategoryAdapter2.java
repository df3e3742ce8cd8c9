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

import java.util.ArrayList;
import java.util.List;

/**
 * The movie groups: group 0 is "Favorites" (its list is an empty placeholder), every other group
 * is named after its first item's category ("ALL" at 1). Groups named in the hidden list get no
 * row; Favorites and ALL always have one. Focus (on a TV the focused row is the selected one) or
 * a click hands the group and its index in the full list to the screen.
 */
public class CategoryAdapter2 extends RecyclerView.Adapter<CategoryAdapter2.ViewHolder> {

    private final List<List<VodItem>> groups;
    private final Context context;
    private final ActivityCallbacks callbacks;
    /** Index in groups of each row. */
    private final List<Integer> rows = new ArrayList<>();

    public CategoryAdapter2(List<List<VodItem>> groups, List<String> hiddenGroups, Context context, ActivityCallbacks callbacks) {
        this.groups = groups;
        this.context = context;
        this.callbacks = callbacks;
        setHiddenGroups(hiddenGroups);
    }

    public void setHiddenGroups(List<String> hiddenGroups) {
        rows.clear();
        for (int i = 0; i < groups.size(); i++) {
            if (i < 2 || !hiddenGroups.contains(name(i))) {
                rows.add(i);
            }
        }
        notifyDataSetChanged();
    }

    private String name(int index) {
        return index == 0 ? "Favorites" : groups.get(index).get(0).getCategoryName();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_vod_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.name.setText(name(rows.get(position)));
        holder.itemView.setOnClickListener(view -> {
            int index = rows.get(holder.getAdapterPosition());
            callbacks.onCategorySelected(groups.get(index), index);
        });
        holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                view.callOnClick();
            }
        });
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView;
        }
    }
}
