/*
 * Lists NAS share folders, each with a test button and a use button. The two public constructors
 * turn either listener type into the same pair of Consumer callbacks, so binding and clicks work
 * the same whichever screen created the adapter. The row of the current share gets its name
 * wrapped in a formatted string resource.
 */
package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.data.NasShare;
import com.belrivio.implayer.listener.CatchupListener;
import com.belrivio.implayer.listener.ShareSelectionListener;
import com.lumberjacke.iMPlayer.R;

import java.util.List;
import java.util.function.Consumer;

/**
 * NAS folders, one row per share folder, the current share marked. Each row has a test button
 * (write a test file there) and a use button (keep it as the target). The recordings screen and
 * the catch-up screen each hand in their own listener.
 */
public class DirectoryAdapter extends RecyclerView.Adapter<DirectoryAdapter.ViewHolder> {

    private final List<NasShare> shares;
    private final String currentShareName;
    private final Context context;
    /**
     * With a ShareSelectionListener these call onShareTestRequested and onShareConfirmed; with a
     * CatchupListener they call onNasDirectoryPicked and onNasDirectorySaved.
     */
    private final Consumer<NasShare> onTest;
    private final Consumer<NasShare> onUse;

    public DirectoryAdapter(List<NasShare> shares, String currentShareName, Context context, ShareSelectionListener listener) {
        // The method references bind the listener now, so a null listener throws
        // NullPointerException here rather than at click time.
        this(shares, currentShareName, context, listener::onShareTestRequested, listener::onShareConfirmed);
    }

    public DirectoryAdapter(List<NasShare> shares, String currentShareName, Context context, CatchupListener listener) {
        this(shares, currentShareName, context, listener::onNasDirectoryPicked, listener::onNasDirectorySaved);
    }

    private DirectoryAdapter(List<NasShare> shares, String currentShareName, Context context,
                             Consumer<NasShare> onTest, Consumer<NasShare> onUse) {
        this.shares = shares;
        this.currentShareName = currentShareName;
        this.context = context;
        this.onTest = onTest;
        this.onUse = onUse;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_directory, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NasShare share = shares.get(position);
        // Share "media" with folder "rec" reads "media/rec".
        String name = share.getShareName() + "/" + share.getFolder();
        // Rows are matched by share name alone, so every folder of the current share is marked. A
        // null currentShareName marks none.
        holder.name.setText(share.getShareName().equals(currentShareName) ? context.getString(R.string.rec_current_share, name) : name);
        // Both buttons act on the share captured at bind time.
        holder.test.setOnClickListener(view -> onTest.accept(share));
        holder.use.setOnClickListener(view -> onUse.accept(share));
    }

    @Override
    public int getItemCount() {
        return shares.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final Button test;
        final Button use;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.directoryName);
            test = itemView.findViewById(R.id.directoryTestButton);
            use = itemView.findViewById(R.id.directoryUseButton);
        }
    }
}
