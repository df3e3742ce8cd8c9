/*
 * Lists recordings and works out each one's status from its cancel and stop flags and from where
 * the current time falls between its start and end. The row click, the stop button and the delete
 * button act through the ShareSelectionListener. Stopping sets a flag on the item and redraws that
 * row. Deleting hands the item and its index to the listener, then animates the removal.
 * formatTime is static and package-visible, so ReminderAdapter formats its start times the same
 * way.
 */
package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.data.RecordingItem;
import com.belrivio.implayer.listener.ShareSelectionListener;
import com.belrivio.implayer.util.FileUtils;
import com.lumberjacke.iMPlayer.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Recordings: channel, programme, times, status and description, with a play action (the row), a
 * cancel/stop button while the recording is still ahead or running, and a delete button. The list
 * is the screen's own: state changes are made on its items, and deleting is left to the listener.
 */
public class RecordingAdapter extends RecyclerView.Adapter<RecordingAdapter.ViewHolder> {

    private final List<RecordingItem> recordings;
    private final Context context;
    /**
     * Chooses the clock in formatTime: true gives "HH:mm", false gives "hh:mm a", such as "09:30
     * PM".
     */
    private final boolean clockStyle;
    private final ShareSelectionListener listener;

    public RecordingAdapter(List<RecordingItem> recordings, Context context, boolean clockStyle, ShareSelectionListener listener) {
        this.recordings = recordings;
        this.context = context;
        this.clockStyle = clockStyle;
        this.listener = listener;
    }

    /** Time of millis, after its day when withDay; clockStyle true gives the 24-hour clock. */
    static String formatTime(long millis, boolean clockStyle, boolean withDay) {
        // With withDay set, a weekday, day and short month come before the time; without it only
        // the time is shown, as in the end half of the range.
        String pattern = (withDay ? "EEE d MMM " : "") + (clockStyle ? "HH:mm" : "hh:mm a");
        // millis is boxed to a Long, and DateFormat.format accepts any Number as milliseconds
        // since the epoch.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(millis);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recording, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RecordingItem item = recordings.get(position);
        // now is read once, so every test in this bind compares against the same instant.
        long now = System.currentTimeMillis();
        long start = item.getStartDate().getTimeInMillis();
        long end = item.getEndDate().getTimeInMillis();
        // active means neither flag is set; once either flag is set, the stop button never shows
        // again for that item.
        boolean active = !item.isCanceled() && !item.isStopped();

        holder.channel.setText(item.getChannelName());
        holder.program.setText(item.getProgramName());
        holder.time.setText(formatTime(start, clockStyle, true) + " - " + formatTime(end, clockStyle, false));
        holder.desc.setText(item.getDesc());
        // The flags take priority over the clock: cancelled, then stopped, then time. With a start
        // of 20:00 and an end of 21:00, now at 20:30 gives recording, and now at 21:00 gives done,
        // because now < end fails.
        int status = item.isCanceled() ? R.string.rec_status_canceled : item.isStopped() ? R.string.rec_status_stopped
                : now < start ? R.string.rec_status_scheduled : now < end ? R.string.rec_status_recording : R.string.rec_status_done;
        holder.status.setText(status);
        // A null or empty logo clears the image, so a recycled row does not keep another
        // recording's logo.
        if (item.getLogo() != null && !item.getLogo().isEmpty()) {
            FileUtils.loadImage(holder.logo, item.getLogo(), context);
        } else {
            holder.logo.setImageDrawable(null);
        }

        holder.info.setOnClickListener(view -> {
            // The clock is read again at click time because the row may have been bound long
            // before. A cancelled recording, or one not yet started, shows a toast instead of
            // playing. A stopped one still plays.
            if (item.isCanceled() || System.currentTimeMillis() < start) {
                Toast.makeText(context, R.string.rec_not_recorded, Toast.LENGTH_SHORT).show();
            } else {
                listener.onRecordingClicked(item);
            }
        });

        // Ahead it can be cancelled, while running it can be stopped; afterwards there is nothing to stop.
        holder.stop.setVisibility(active && now < end ? View.VISIBLE : View.GONE);
        // The label follows the bind-time clock: before the start the button reads cancel, after
        // it stop.
        holder.stop.setText(now < start ? R.string.rec_cancel : R.string.rec_stop);
        holder.stop.setOnClickListener(view -> {
            // The click decides by its own time, not by the label. If the start passes while the
            // row is not rebound, a press on "Cancel" sets stopped instead.
            if (System.currentTimeMillis() < start) {
                item.setCanceled(true);
            } else {
                item.setStopped(true);
            }
            // Redrawing the row first lets status and button reflect the new flag, then the
            // listener hears that an item in its list changed.
            notifyItemChanged(holder.getAdapterPosition());
            listener.onRecordingsChanged();
        });

        holder.delete.setOnClickListener(view -> {
            int index = holder.getAdapterPosition();
            // The listener is called before notifyItemRemoved, so the list must already be one
            // shorter when RecyclerView is told the row at index is gone.
            listener.onRecordingDeleted(item, index);
            notifyItemRemoved(index);
        });
    }

    @Override
    public int getItemCount() {
        return recordings.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final View info;
        final ImageView logo;
        final TextView channel;
        final TextView program;
        final TextView time;
        final TextView status;
        final TextView desc;
        final Button stop;
        final Button delete;

        ViewHolder(View itemView) {
            super(itemView);
            info = itemView.findViewById(R.id.recordingInfo);
            logo = itemView.findViewById(R.id.recordingLogo);
            channel = itemView.findViewById(R.id.recordingChannel);
            program = itemView.findViewById(R.id.recordingProgram);
            time = itemView.findViewById(R.id.recordingTime);
            status = itemView.findViewById(R.id.recordingStatus);
            desc = itemView.findViewById(R.id.recordingDesc);
            stop = itemView.findViewById(R.id.recordingStopButton);
            delete = itemView.findViewById(R.id.recordingDeleteButton);
        }
    }
}
