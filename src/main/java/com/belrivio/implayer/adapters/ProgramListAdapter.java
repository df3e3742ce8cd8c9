/*
 * Lists one day's catch-up programmes as rows showing a start–end time, title, description and a
 * downloaded mark. The info area reports a play request to the CatchupListener, and the download
 * button asks it to record that programme. The programme list is held by reference and read on
 * each bind.
 */
package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.data.CatchupProgram;
import com.belrivio.implayer.listener.CatchupListener;
import com.lumberjacke.iMPlayer.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/** One day's catch-up programmes: time, title, description and a downloaded mark; the row plays, the button downloads. */
public class ProgramListAdapter extends RecyclerView.Adapter<ProgramListAdapter.ViewHolder> {

    private final List<CatchupProgram> programs;
    private final Context context;
    private final CatchupListener listener;

    public ProgramListAdapter(List<CatchupProgram> programs, Context context, CatchupListener listener) {
        this.programs = programs;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_catchup_program, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CatchupProgram program = programs.get(position);
        // The format is always "HH:mm" in the default locale, so a slot from 21:00 to 22:30 reads
        // "21:00 - 22:30"; no 12-hour setting applies here.
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
        holder.time.setText(time.format(program.getStart().getTime()) + " - " + time.format(program.getEnd().getTime()));
        holder.title.setText(program.getTitle());
        holder.desc.setText(program.getDescription());
        // GONE rather than INVISIBLE, so rows that are not downloaded leave no empty space where
        // the mark would be.
        holder.downloaded.setVisibility(program.isDownloaded() ? View.VISIBLE : View.GONE);
        // Both lambdas capture the programme bound here rather than a position, so a press acts on
        // the programme the row showed at its last bind.
        holder.info.setOnClickListener(view -> listener.onCatchupProgramClicked(program));
        holder.download.setOnClickListener(view -> listener.onRecordRequested(program));
    }

    @Override
    public int getItemCount() {
        return programs.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The info area is the play target and is kept apart from the download button, so the two
         * actions never share a touch target.
         */
        final View info;
        final TextView time;
        final TextView title;
        final TextView desc;
        final TextView downloaded;
        final Button download;

        ViewHolder(View itemView) {
            super(itemView);
            info = itemView.findViewById(R.id.catchupProgramInfo);
            time = itemView.findViewById(R.id.catchupProgramTime);
            title = itemView.findViewById(R.id.catchupProgramTitle);
            desc = itemView.findViewById(R.id.catchupProgramDesc);
            downloaded = itemView.findViewById(R.id.catchupProgramDownloaded);
            download = itemView.findViewById(R.id.catchupProgramDownload);
        }
    }
}
