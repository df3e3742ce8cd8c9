/*
 * Shows catch-up downloads with channel, title, start time and state. For NAS items the state
 * comes from DownloadReceiver.state, keyed by file name. For local items the state starts blank
 * and is filled by an asynchronous lookup by download id. The state view is tagged with its item,
 * so a lookup that returns after the row was recycled is dropped. The info area plays an item; the
 * remove button reports it and redraws the list.
 */
package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.broadcast.DownloadReceiver;
import com.belrivio.implayer.data.DownloadItem;
import com.belrivio.implayer.listener.CatchupListener;
import com.lumberjacke.iMPlayer.R;

import java.io.File;
import java.util.List;

/**
 * The catch-up downloads: channel, programme, start and state (from the download queue for local
 * files, from DownloadReceiver for NAS ones). The row plays a download, the button removes it.
 */
public class DownloadListAdapter extends RecyclerView.Adapter<DownloadListAdapter.ViewHolder> {

    private final List<DownloadItem> items;
    /**
     * Queued local downloads are looked up here by id.
     */
    private final d.f.a.d_2 fetch;
    private final Context context;
    /**
     * Passed through to RecordingAdapter.formatTime for each row's start time.
     */
    private final boolean clockStyle;
    private final CatchupListener listener;

    public DownloadListAdapter(List<DownloadItem> items, d.f.a.d_2 fetch, Context context, boolean clockStyle,
                               CatchupListener listener) {
        this.items = items;
        this.fetch = fetch;
        this.context = context;
        this.clockStyle = clockStyle;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_catchup_download, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DownloadItem item = items.get(position);
        holder.channel.setText(item.getChannelName());
        holder.title.setText(item.getTitle());
        holder.time.setText(RecordingAdapter.formatTime(item.getStartInMillis(), clockStyle, true));
        // The tag marks which item this row shows now, and the lookup callback checks it before
        // writing.
        holder.state.setTag(item);
        if (item.isNas()) {
            String state = DownloadReceiver.state(item.getFileName());
            // When DownloadReceiver has no state for the file, the row shows a generic NAS label.
            holder.state.setText(state != null ? state : context.getString(R.string.catchup_state_nas));
        } else {
            // Cleared first, so a recycled row does not show the previous item's state while the
            // lookup is pending.
            holder.state.setText("");
            fetch.getDownload(item.getDownloadId(), download -> {
                // An identity check: if the row was rebound to another item before the result
                // arrived, the result is ignored.
                if (holder.state.getTag() != item) {
                    return;
                }
                if (download == null) {
                    // With no queue entry, the state depends only on whether a file exists at the
                    // item's path.
                    holder.state.setText(new File(item.getPath()).exists() ? R.string.catchup_state_done : R.string.catchup_state_missing);
                } else if (download.getError() != null) {
                    holder.state.setText(context.getString(R.string.catchup_state_failed, download.getError()));
                } else if (download.getProgress() == 100) {
                    holder.state.setText(R.string.catchup_state_done);
                } else {
                    holder.state.setText(context.getString(R.string.catchup_state_progress, download.getProgress()));
                }
            });
        }
        // The whole info area, not just the title, plays the item.
        holder.info.setOnClickListener(view -> listener.onDownloadItemClicked(item));
        holder.remove.setOnClickListener(view -> {
            // The listener is expected to change the shared items list. The adapter then rebinds
            // every row, because it does not track which position was removed.
            listener.onDownloadRemoved(item);
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final View info;
        final TextView channel;
        final TextView title;
        final TextView time;
        final TextView state;
        final Button remove;

        ViewHolder(View itemView) {
            super(itemView);
            info = itemView.findViewById(R.id.downloadInfo);
            channel = itemView.findViewById(R.id.downloadChannel);
            title = itemView.findViewById(R.id.downloadTitle);
            time = itemView.findViewById(R.id.downloadTime);
            state = itemView.findViewById(R.id.downloadState);
            remove = itemView.findViewById(R.id.downloadRemoveButton);
        }
    }
}
