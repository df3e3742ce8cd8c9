/*
 * Shows catch-up channels with name and logo. The list is read at bind time, so after
 * updateChannels swaps the reference, rows redraw from the new list. A row reports both focus gain
 * and focus loss, with its channel, through onChannelFocused.
 */
package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.data.Channel;
import com.belrivio.implayer.listener.CatchupListener;
import com.belrivio.implayer.util.FileUtils;
import com.lumberjacke.iMPlayer.R;

import java.util.List;

/** Catch-up channels, logo and name; a row's focus gain and loss go to the listener. */
public class ChannelListAdapter extends RecyclerView.Adapter<ChannelListAdapter.ViewHolder> {

    /**
     * Not final because updateChannels replaces it.
     */
    private List<Channel> channels;
    private final Context context;
    private final CatchupListener listener;

    public ChannelListAdapter(List<Channel> channels, Context context, CatchupListener listener) {
        this.channels = channels;
        this.context = context;
        this.listener = listener;
    }

    /** Shows another list (search results); the list given before is left as it was. */
    public void updateChannels(List<Channel> channels) {
        // Only the reference changes, with no copy, and every row is rebound.
        this.channels = channels;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_catchup_channel, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Channel channel = channels.get(position);
        holder.name.setText(channel.getName());
        // A null or empty logo shows the built-in channel image, which also replaces any logo left
        // on a recycled row.
        if (channel.getLogo() != null && !channel.getLogo().isEmpty()) {
            FileUtils.loadImage(holder.logo, channel.getLogo(), context);
        } else {
            holder.logo.setImageResource(R.drawable.catchup_channel);
        }
        // The channel is captured at bind time, and the listener gets both true and false for it.
        holder.itemView.setOnFocusChangeListener((view, hasFocus) -> listener.onChannelFocused(hasFocus, channel));
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView logo;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.catchupChannelLogo);
            name = itemView.findViewById(R.id.catchupChannelName);
        }
    }
}
