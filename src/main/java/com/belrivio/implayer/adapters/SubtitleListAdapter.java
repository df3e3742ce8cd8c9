/*
 * Shows subtitle search results as rows of file name and language and passes the clicked result to
 * a SubtitleSelectListener. The list is held by reference. The clicked item is looked up at click
 * time by the holder's current position.
 */
package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.data.SubtitleItem;
import com.belrivio.implayer.listener.SubtitleSelectListener;
import com.lumberjacke.iMPlayer.R;

import java.util.List;

/**
 * Subtitle search results: one focusable row per result with its file name and language. A click
 * hands the result to the listener.
 */
public class SubtitleListAdapter extends RecyclerView.Adapter<SubtitleListAdapter.ViewHolder> {

    private final List<SubtitleItem> subtitles;
    private final Context context;
    private final SubtitleSelectListener listener;

    public SubtitleListAdapter(List<SubtitleItem> subtitles, Context context, SubtitleSelectListener listener) {
        this.subtitles = subtitles;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated from the constructor's context rather than the parent's, so they take
        // that context's theme.
        View view = LayoutInflater.from(context).inflate(R.layout.item_subtitle, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SubtitleItem item = subtitles.get(position);
        holder.fileName.setText(item.getFileName());
        holder.language.setText(item.getLanguage());
        // Reading the position on click rather than at bind keeps the result handed over in step
        // with the row after the list changes.
        holder.itemView.setOnClickListener(view ->
                listener.onSubtitleSelected(subtitles.get(holder.getAdapterPosition())));
    }

    @Override
    public int getItemCount() {
        return subtitles.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView fileName;
        final TextView language;

        ViewHolder(View itemView) {
            super(itemView);
            fileName = itemView.findViewById(R.id.subtitleFileName);
            language = itemView.findViewById(R.id.subtitleLanguage);
        }
    }
}
