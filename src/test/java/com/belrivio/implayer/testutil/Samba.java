package com.belrivio.implayer.testutil;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The project's Samba for NAS tests (stubs/samba/start.sh): share {@link #SHARE} on 127.0.0.1:445,
 * open to guests and to {@link #USER} / {@link #PASSWORD}.
 */
public final class Samba {
    public static final String HOST = "127.0.0.1";
    public static final String SHARE = "media";
    public static final String USER = "smbuser";
    public static final String PASSWORD = "smbpass";

    private Samba() {
    }

    /** Runs stubs/samba/start.sh unless 127.0.0.1:445 is listening, then waits for the port. */
    public static synchronized void ensureStarted() {
        if (listening()) {
            return;
        }
        // Appended to, not replaced, so output from earlier starts stays in the same log.
        File log = new File(root(), "target/samba-start.log");
        try {
            log.getParentFile().mkdirs();
            // waitFor blocks until the script exits; its exit code is not looked at.
            new ProcessBuilder("bash", new File(root(), "stubs/samba/start.sh").getPath())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log))
                    .start().waitFor();
            for (int i = 0; i < 100 && !listening(); i++) {
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // An interrupted wait is wrapped too, so callers see a single exception type.
            throw new IllegalStateException("Samba did not start", e);
        }
        if (!listening()) {
            throw new IllegalStateException("Samba did not start, see " + log);
        }
    }

    /** The folder behind the share, e.g. shareDir()/implayer_recording/a.mp4 is "implayer_recording\a.mp4" on it. */
    public static File shareDir() {
        return new File(root(), "target/samba/share");
    }

    private static File root() {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        // Climbs parent folders until one holds the script; getParentFile gives null past the
        // filesystem root.
        while (dir != null && !new File(dir, "stubs/samba/start.sh").isFile()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            throw new IllegalStateException("stubs/samba/start.sh not found above " + System.getProperty("user.dir"));
        }
        return dir;
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            // A refused or timed-out connection within 500 ms counts as not listening.
            socket.connect(new InetSocketAddress(HOST, 445), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
