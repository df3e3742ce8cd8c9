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

import com.belrivio.implayer.ActivityCallbacks;
import com.lumberjacke.iMPlayer.R;

import java.util.List;

/**
 * Video apps that can play a movie link: one row per app with its icon and label. A click hands
 * the app and the link to the screen.
 */
public class ExternalPlayerAdapter extends RecyclerView.Adapter<ExternalPlayerAdapter.ViewHolder> {

    private final List<PackageInfo> apps;
    private final String link;
    private final Context context;
    final ActivityCallbacks callbacks;

    public ExternalPlayerAdapter(List<PackageInfo> apps, String link, Context context, ActivityCallbacks callbacks) {
        this.apps = apps;
        this.link = link;
        this.context = context;
        this.callbacks = callbacks;
    }

    void chosen(PackageInfo app) {
        callbacks.onExternalPlayerChosen(app, link);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PackageInfo app = apps.get(position);
        PackageManager pm = context.getPackageManager();
        holder.icon.setImageDrawable(app.applicationInfo.loadIcon(pm));
        holder.name.setText(app.applicationInfo.loadLabel(pm));
        holder.itemView.setOnClickListener(view -> chosen(apps.get(holder.getAdapterPosition())));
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
