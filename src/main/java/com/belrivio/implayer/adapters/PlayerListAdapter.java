package com.belrivio.implayer.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.listener.CatchupListener;
import com.lumberjacke.iMPlayer.R;

import java.util.List;

/** Installed video players, icon and label; choosing one hands it to the listener. */
public class PlayerListAdapter extends RecyclerView.Adapter<PlayerListAdapter.ViewHolder> {

    private final List<PackageInfo> apps;
    private final Context context;
    private final CatchupListener listener;

    public PlayerListAdapter(List<PackageInfo> apps, Context context, CatchupListener listener) {
        this.apps = apps;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PackageInfo info = apps.get(position);
        PackageManager pm = context.getPackageManager();
        holder.icon.setImageDrawable(info.applicationInfo.loadIcon(pm));
        holder.name.setText(info.applicationInfo.loadLabel(pm));
        holder.itemView.setOnClickListener(view -> listener.onPlayerChosen(info));
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.appIcon);
            name = itemView.findViewById(R.id.appName);
        }
    }
}
