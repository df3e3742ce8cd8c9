/*
 * Shows channel groups as focusable labels, each with its channel count, and reports the position
 * of the label that gains focus to a CatchupListener. Position 0 is always labelled with the "all
 * channels" string, whatever its list holds. Every other label takes the group name of its first
 * channel.
 */
package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.data.Channel;
import com.belrivio.implayer.listener.CatchupListener;
import com.lumberjacke.iMPlayer.R;

import java.util.List;

/** Channel groups: all channels first, then one per category with its channel count; focusing one shows it. */
public class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.ViewHolder> {

    private final List<List<Channel>> groups;
    private final Context context;
    private final CatchupListener listener;

    public GroupListAdapter(List<List<Channel>> groups, Context context, CatchupListener listener) {
        this.groups = groups;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder((TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_catchup_label, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        List<Channel> group = groups.get(position);
        // Past position 0 the name comes from get(0), so a group there must hold at least one
        // channel.
        String name = position == 0 ? context.getString(R.string.catchup_all_channels) : group.get(0).getGroupName();
        // For example, a group named "Sports" holding 12 channels shows "Sports (12)".
        holder.label.setText(name + " (" + group.size() + ")");
        holder.label.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                // Only the index is passed, not the channel list, so it means something only
                // against this same ordering of groups.
                listener.onGroupChanged(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView label;

        ViewHolder(TextView itemView) {
            super(itemView);
            label = itemView;
        }
    }
}
