/*
 * Lists installed apps as focusable rows, each showing the icon and label that PackageManager
 * loads from the app's ApplicationInfo. A click hands that app, together with the one link given
 * at construction, to the listener's onExternalPlayerSelected. Clicks pass through chosen, so that
 * method is the single place where the target of a pick is decided.
 */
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

import com.belrivio.implayer.listener.SubtitleSelectListener;
import com.lumberjacke.iMPlayer.R;

import java.util.List;

/**
 * Video apps that can open the current link: one focusable row per app with its icon and label.
 * A click hands the app and the link to the listener.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> {

    private final List<PackageInfo> apps;
    /**
     * One link for every row; it is fixed for the adapter's lifetime.
     */
    final String link;
    private final Context context;
    private final SubtitleSelectListener listener;

    public AppListAdapter(List<PackageInfo> apps, String link, Context context, SubtitleSelectListener listener) {
        this.apps = apps;
        this.link = link;
        this.context = context;
        this.listener = listener;
    }

    /** A click on an app's row. */
    protected void chosen(PackageInfo app) {
        listener.onExternalPlayerSelected(app, link);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PackageInfo info = apps.get(position);
        PackageManager pm = context.getPackageManager();
        // Icon and label are loaded again on every bind, on the main thread.
        holder.appIcon.setImageDrawable(info.applicationInfo.loadIcon(pm));
        holder.appName.setText(info.applicationInfo.loadLabel(pm));
        // The app is looked up by the holder's position at click time, not the position captured
        // at bind, so it follows any later moves.
        holder.itemView.setOnClickListener(view -> chosen(apps.get(holder.getAdapterPosition())));
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView appIcon;
        final TextView appName;

        ViewHolder(View itemView) {
            super(itemView);
            appIcon = itemView.findViewById(R.id.appIcon);
            appName = itemView.findViewById(R.id.appName);
        }
    }
}
