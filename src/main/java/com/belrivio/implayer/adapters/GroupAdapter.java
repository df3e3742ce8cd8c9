package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.lumberjacke.iMPlayer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The group manager of the movies and series screens: one check box per group name, ticked when
 * the group is hidden. Ticking and unticking edit a copy of the hidden list, which the screen
 * reads back with getHiddenGroups.
 */
public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ViewHolder> {

    private final List<String> names;
    private final List<String> hidden;

    public GroupAdapter(List<String> names, List<String> hiddenGroups, Context context) {
        this.names = names;
        this.hidden = new ArrayList<>(hiddenGroups);
    }

    public List<String> getHiddenGroups() {
        return hidden;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String name = names.get(position);
        holder.box.setOnCheckedChangeListener(null);
        holder.box.setText(name);
        holder.box.setChecked(hidden.contains(name));
        holder.box.setOnCheckedChangeListener((view, checked) -> {
            hidden.remove(name);
            if (checked) {
                hidden.add(name);
            }
        });
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox box;

        ViewHolder(View itemView) {
            super(itemView);
            box = itemView.findViewById(R.id.groupCheckBox);
        }
    }
}
