/*
 * Lists programme reminders with channel, programme, start time and a status taken from the cancel
 * flag and from whether the start is still ahead. The cancel button toggles the item's flag. The
 * remove button deletes the item from the list held by reference. Both redraw the affected row and
 * then call onRemindersChanged. Start times go through RecordingAdapter.formatTime with the day
 * shown.
 */
package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.data.ReminderItem;
import com.belrivio.implayer.listener.ShareSelectionListener;
import com.belrivio.implayer.util.FileUtils;
import com.lumberjacke.iMPlayer.R;

import java.util.List;

/**
 * Reminders: channel, programme, start time and status, with a cancel/restore button and a remove
 * button. Both change the screen's own list in place and then tell the listener, which saves it.
 */
public class ReminderAdapter extends RecyclerView.Adapter<ReminderAdapter.ViewHolder> {

    private final List<ReminderItem> reminders;
    private final Context context;
    private final boolean clockStyle;
    private final ShareSelectionListener listener;

    public ReminderAdapter(List<ReminderItem> reminders, Context context, boolean clockStyle, ShareSelectionListener listener) {
        this.reminders = reminders;
        this.context = context;
        this.clockStyle = clockStyle;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reminder, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ReminderItem item = reminders.get(position);
        holder.channel.setText(item.getChannelName());
        holder.program.setText(item.getProgramName());
        // A reminder's start is already in milliseconds, unlike a recording's Calendar, so it goes
        // straight into formatTime.
        holder.time.setText(RecordingAdapter.formatTime(item.getStartDate(), clockStyle, true));
        // Cancelled comes first. Otherwise only a start strictly after now counts as upcoming, so
        // a start equal to now already reads as passed.
        holder.status.setText(item.isCanceled() ? R.string.rec_status_canceled
                : item.getStartDate() > System.currentTimeMillis() ? R.string.rec_status_upcoming : R.string.rec_status_passed);
        if (item.getLogo() != null && !item.getLogo().isEmpty()) {
            FileUtils.loadImage(holder.logo, item.getLogo(), context);
        } else {
            holder.logo.setImageDrawable(null);
        }

        // One button serves both directions: a cancelled reminder offers restore, an active one
        // offers cancel.
        holder.cancel.setText(item.isCanceled() ? R.string.rec_restore : R.string.rec_cancel);
        holder.cancel.setOnClickListener(view -> {
            // This is a toggle, so two presses return the reminder to its earlier state.
            item.setCanceled(!item.isCanceled());
            notifyItemChanged(holder.getAdapterPosition());
            listener.onRemindersChanged();
        });

        holder.remove.setOnClickListener(view -> {
            int index = holder.getAdapterPosition();
            // The index is read at click time, so earlier removals do not shift the wrong reminder
            // out. The list shrinks before notifyItemRemoved, so the item count RecyclerView sees
            // matches.
            reminders.remove(index);
            notifyItemRemoved(index);
            // The listener is told last, once the list and the view agree.
            listener.onRemindersChanged();
        });
    }

    @Override
    public int getItemCount() {
        return reminders.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView logo;
        final TextView channel;
        final TextView program;
        final TextView time;
        final TextView status;
        final Button cancel;
        final Button remove;

        ViewHolder(View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.reminderLogo);
            channel = itemView.findViewById(R.id.reminderChannel);
            program = itemView.findViewById(R.id.reminderProgram);
            time = itemView.findViewById(R.id.reminderTime);
            status = itemView.findViewById(R.id.reminderStatus);
            cancel = itemView.findViewById(R.id.reminderCancelButton);
            remove = itemView.findViewById(R.id.reminderRemoveButton);
        }
    }
}
