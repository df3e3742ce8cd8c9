/*
 * Serves one configured SMB file to local players over HTTP. A single shared instance holds the
 * host, share, path and credentials set by configure. The first getFileUrl call opens a loopback
 * server socket and a daemon accept thread, then returns a URL. Each accepted connection runs
 * serve on its own thread, which copies the settings under the lock, reads only the request line
 * and any Range header, logs in, opens the file and streams the requested bytes. Because settings
 * are read per request, calling configure after the URL is handed out changes what later requests
 * get.
 */
package com.belrivio.implayer;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes one file on an SMB share playable by URL: a small HTTP server on 127.0.0.1 streams the
 * configured file, read through smbj, with Content-Length and simple Range support.
 */
public class NasHelper {
    /**
     * Accepts one range only: "bytes=100-", "bytes=100-199" or the suffix form "bytes=-500". A
     * multi-range header does not match and gets the whole file.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static NasHelper instance;

    private final SMBClient client = new SMBClient();
    private ServerSocket server;
    private String domain, folder, shareName, username, password, hostName, fileName;

    /**
     * Created lazily under the class lock, so concurrent first calls still share one instance.
     */
    public static synchronized NasHelper getInstance() {
        if (instance == null) {
            instance = new NasHelper();
        }
        return instance;
    }

    public synchronized void configure(String domain, String folder, String shareName, String username,
            String password, String hostName, String fileName) {
        this.domain = domain;
        this.folder = folder;
        this.shareName = shareName;
        // A null user name or password becomes "", and serve treats an empty user name as a guest
        // login.
        this.username = username == null ? "" : username;
        this.password = password == null ? "" : password;
        this.hostName = hostName;
        this.fileName = fileName;
    }

    /** The URL of the configured file; the argument is not used. */
    public synchronized String getFileUrl(Object unused) throws IOException {
        if (server == null) {
            server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread thread = new Thread(this::acceptLoop, "NasHelper");
            thread.setDaemon(true);
            thread.start();
        }
        // URLEncoder encodes in form style, turning spaces into "+", so those are rewritten to %20
        // for a path. serve ignores the requested path and always sends the configured file.
        return "http://127.0.0.1:" + server.getLocalPort() + "/" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
    }

    private void acceptLoop() {
        // Runs until accept throws, for example once the server socket is closed.
        while (true) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        String path;
        AuthenticationContext auth;
        synchronized (this) {
            // Settings are copied under the same lock configure uses, so one request never mixes
            // old and new values. Folder and file are joined with a backslash, the SMB path
            // separator.
            path = folder == null || folder.isEmpty() ? fileName : folder + "\\" + fileName;
            auth = username.isEmpty() ? AuthenticationContext.guest() : new AuthenticationContext(username, password.toCharArray(), domain);
        }
        // The SMB connection is opened before the request is read, and both it and the socket are
        // closed when the try ends.
        try (Socket s = socket; Connection connection = client.connect(hostName)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            // ISO-8859-1 maps each byte to one char, which is safe for header lines. Headers are
            // read up to the blank line, and if Range appears more than once the last one wins.
            String request = in.readLine();
            String range = null;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase().startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }
            OutputStream out = s.getOutputStream();
            // Only GET and HEAD are answered; anything else, or an empty request, gets 405.
            if (request == null || !(request.startsWith("GET ") || request.startsWith("HEAD "))) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
                return;
            }
            try (Session session = connection.authenticate(auth);
                 DiskShare share = (DiskShare) session.connectShare(shareName);
                 File file = share.openFile(path, EnumSet.of(AccessMask.GENERIC_READ), null,
                         SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null)) {
                // start and end are inclusive and cover the whole file by default. For an empty
                // file end is -1, which gives a 200 with Content-Length 0.
                long size = file.getFileInformation().getStandardInformation().getEndOfFile();
                long start = 0, end = size - 1;
                Matcher m = range == null ? null : RANGE.matcher(range);
                // "bytes=-" matches the pattern but has no numbers, so it is handled as if no
                // range were sent.
                boolean partial = m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
                if (partial) {
                    if (m.group(1).isEmpty()) {
                        // Suffix range: for a 1000-byte file, "bytes=-300" gives start 700 and end
                        // 999. A suffix larger than the file starts at 0.
                        start = Math.max(0, size - Long.parseLong(m.group(2)));
                    } else {
                        start = Long.parseLong(m.group(1));
                        if (!m.group(2).isEmpty()) {
                            // The end is clamped to the last byte: "bytes=900-5000" on 1000 bytes
                            // gives 900-999.
                            end = Math.min(end, Long.parseLong(m.group(2)));
                        }
                    }
                    // For a 1000-byte file, "bytes=1000-" or "bytes=500-100" both get 416 with the
                    // total size.
                    if (start >= size || start > end) {
                        out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + size
                                + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                        return;
                    }
                }
                // "bytes=0-99" on 1000 bytes gives 206, Content-Range bytes 0-99/1000 and
                // Content-Length 100.
                String head = (partial ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + start + "-" + end + "/" + size
                        : "HTTP/1.1 200 OK") + "\r\nContent-Length: " + (end - start + 1)
                        + "\r\nContent-Type: application/octet-stream\r\nAccept-Ranges: bytes\r\nConnection: close\r\n\r\n";
                out.write(head.getBytes("ISO-8859-1"));
                // HEAD gets the same headers with no body.
                if (request.startsWith("GET ")) {
                    byte[] buffer = new byte[64 * 1024];
                    for (long pos = start; pos <= end; ) {
                        // Reads at most 64 KiB at file offset pos and never past end. A short read
                        // just advances pos by less, and a read of zero or fewer bytes ends the
                        // body early.
                        int n = file.read(buffer, pos, 0, (int) Math.min(buffer.length, end - pos + 1));
                        if (n <= 0) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        pos += n;
                    }
                }
                out.flush();
            } catch (RuntimeException e) {
                // A failed login, a missing share or a missing file.
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
            }
        } catch (Exception e) {
            // Connection failures and clients that hang up mid-stream end here; the socket is
            // already closed by the try.
            e.printStackTrace();
        }
    }
}
