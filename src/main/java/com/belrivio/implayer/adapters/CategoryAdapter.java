package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.SeriesListener;
import com.belrivio.implayer.data.SeriesInfo;
import com.lumberjacke.iMPlayer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The series screen's categories: the favourites slot (position 0, "Favorites"), then each group
 * named by its first series. Hidden groups keep their position but are not shown; the first two
 * rows are never hidden. Focus (on a TV the focused row is the selected one) or a click hands the
 * group and its position to the listener.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    private final List<List<SeriesInfo>> groups;
    private final Context context;
    private final SeriesListener listener;
    private List<String> hiddenGroups = new ArrayList<>();

    /** The flag is false at the only call and changes nothing. */
    public CategoryAdapter(List<List<SeriesInfo>> groups, Context context, SeriesListener listener, boolean flag) {
        this.groups = groups;
        this.context = context;
        this.listener = listener;
    }

    public void setHiddenGroups(List<String> hiddenGroups) {
        this.hiddenGroups = hiddenGroups;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_series_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String name = position == 0 ? "Favorites" : groups.get(position).get(0).getCategoryName();
        holder.text.setText(name);
        holder.itemView.setVisibility(position > 1 && hiddenGroups.contains(name) ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(view -> {
            int p = holder.getAdapterPosition();
            listener.onCategorySelected(groups.get(p), p);
        });
        holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                view.callOnClick();
            }
        });
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.rowText);
        }
    }
}
