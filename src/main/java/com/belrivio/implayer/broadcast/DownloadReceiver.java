/*
 * Starts a download to a NAS when a broadcast arrives. onReceive reads the link, the target path
 * and the SMB login from the intent's extras and marks the program as downloading in a shared
 * static map. A named worker thread then checks the HTTP status, signs in to the share, streams
 * the body into the file, and records either the done text or the failure text under the same
 * program name. Reads through state() see whatever a thread last wrote, so the map is concurrent.
 */
package com.belrivio.implayer.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.lumberjacke.iMPlayer.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a catch-up programme to a NAS: fetches the link over HTTP on a worker thread and writes
 * it to <nas_folder>\<program>.<extension> on the share over SMB. The state of each download, by
 * program name, is kept for the download manager while the app runs.
 */
public class DownloadReceiver extends BroadcastReceiver {

    /**
     * Keyed by program name, so a second download of the same program replaces the first one's
     * entry.
     */
    private static final Map<String, String> STATES = new ConcurrentHashMap<>();

    /** "Downloading", "Downloaded" or "Failed: ..." for a program sent here, null for others. */
    public static String state(String program) {
        return STATES.get(program);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String link = intent.getStringExtra(context.getString(R.string.r_link));
        String program = intent.getStringExtra("program");
        String folder = intent.getStringExtra("nas_folder");
        String file = program + "." + intent.getStringExtra("extension");
        // For example, folder "Recordings", program "News" and extension "ts" give
        // "Recordings\News.ts". A null or empty folder puts "News.ts" at the share's root.
        String path = folder == null || folder.isEmpty() ? file : folder + "\\" + file;
        String host = intent.getStringExtra("nas_hostname");
        String shareName = intent.getStringExtra("nas_share_name");
        String username = intent.getStringExtra("nas_username");
        String password = intent.getStringExtra("nas_password");
        String domain = intent.getStringExtra("nas_domain");
        // This is set before the thread starts, so state() shows the download at once.
        STATES.put(program, context.getString(R.string.catchup_state_downloading));
        new Thread(() -> {
            try {
                HttpURLConnection http = (HttpURLConnection) new URL(link).openConnection();
                // Integer division keeps every 2xx status, such as 206 / 100 = 2. A 301 or 404
                // gives 3 or 4 and is reported as a failure.
                if (http.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + http.getResponseCode());
                }
                // A null or empty username means a guest login. Otherwise the password and domain
                // are used with it.
                AuthenticationContext auth = username == null || username.isEmpty() ? AuthenticationContext.guest()
                        : new AuthenticationContext(username, password.toCharArray(), domain);
                // These resources close in reverse order when the block ends: share, session,
                // connection, then the HTTP stream.
                try (InputStream in = http.getInputStream();
                     Connection connection = new SMBClient().connect(host);
                     Session session = connection.authenticate(auth);
                     DiskShare share = (DiskShare) session.connectShare(shareName)) {
                    // FILE_OVERWRITE_IF creates the file or truncates an existing one, so a repeat
                    // download replaces the old file.
                    OutputStream out = share.openFile(path, EnumSet.of(AccessMask.GENERIC_ALL),
                            EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL), SMB2ShareAccess.ALL,
                            SMB2CreateDisposition.FILE_OVERWRITE_IF, EnumSet.noneOf(SMB2CreateOptions.class)).getOutputStream();
                    byte[] buffer = new byte[64 * 1024];
                    // read returns -1 at the end of the stream, which ends the loop.
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                    out.close();
                }
                STATES.put(program, context.getString(R.string.catchup_state_done));
            } catch (Exception e) {
                // String.valueOf turns a null message into "null" before it is put into the
                // formatted text.
                STATES.put(program, context.getString(R.string.catchup_state_failed, String.valueOf(e.getMessage())));
            }
        }, "nas-download").start();
    }
}
