/*
 * The task opens an SMB connection on AsyncTask's background thread, signs in, attaches the disk
 * share and removes one file. It then reports on the UI thread: doInBackground returns null or the
 * exception's message, and onPostExecute turns that into one of two toasts. Each instance carries
 * the details of a single file and, as an AsyncTask, can be executed only once.
 */
package com.belrivio.implayer.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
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
        // Backslash is the SMB separator. Folder "Rec" with fileName "show_1" gives
        // "Rec\show_1.mp4", while a null or empty folder gives "show_1.mp4" at the share root.
        String path = (folder == null || folder.isEmpty() ? "" : folder + "\\") + fileName + ".mp4";
        // A null or empty username means guest login. Any other username needs a non-null
        // password.
        AuthenticationContext auth = username == null || username.isEmpty() ? AuthenticationContext.guest()
                : new AuthenticationContext(username, password.toCharArray(), domain);
        // try-with-resources closes the share, the session and the connection in reverse order,
        // even when rm throws.
        try (Connection connection = new SMBClient().connect(hostname);
             Session session = connection.authenticate(auth);
             DiskShare share = (DiskShare) session.connectShare(shareName)) {
            share.rm(path);
            return null;
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null", so a failure is never
            // reported as a deletion.
            return String.valueOf(e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(String error) {
        Toast.makeText(context, error == null ? context.getString(R.string.catchup_nas_deleted)
                : context.getString(R.string.nas_error) + error, Toast.LENGTH_SHORT).show();
    }
}
