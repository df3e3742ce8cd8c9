package com.belrivio.implayer.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lumberjacke.iMPlayer.R;

/**
 * Removes a catch-up download from the NAS: deletes <folder>\<fileName>.mp4 on the share, the file
 * DownloadReceiver wrote (fileName comes without the extension). Says in a toast how it went.
 */
public class FileDownloadTask extends AsyncTask<Void, Void, String> {

    private final Context context;
    private final String domain, folder, shareName, username, password, hostname, fileName;

    public FileDownloadTask(Context context, String domain, String folder, String shareName, String username,
                            String password, String hostname, String fileName) {
        this.context = context;
        this.domain = domain;
        this.folder = folder;
        this.shareName = shareName;
        this.username = username;
        this.password = password;
        this.hostname = hostname;
        this.fileName = fileName;
    }

    /** null when deleted, else the error. */
    @Override
    protected String doInBackground(Void... voids) {
        String path = (folder == null || folder.isEmpty() ? "" : folder + "\\") + fileName + ".mp4";
        d.c.f.e.b_2 auth = username == null || username.isEmpty() ? d.c.f.e.b_2.a()
                : new d.c.f.e.b_2(username, password.toCharArray(), domain);
        try (d.c.f.f.a connection = new d.c.f.c_2().a(hostname);
             com.hierynomus.smbj.session.b_2 session = connection.h(auth);
             d.c.f.i.c_2 share = (d.c.f.i.c_2) session.b(shareName)) {
            share.k0(path);
            return null;
        } catch (Exception e) {
            return String.valueOf(e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(String error) {
        Toast.makeText(context, error == null ? context.getString(R.string.catchup_nas_deleted)
                : context.getString(R.string.nas_error) + error, Toast.LENGTH_SHORT).show();
    }
}
