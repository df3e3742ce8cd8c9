// Stand-in for smbj's Session (com.hierynomus.smbj.session.Session), minified as the app calls it; wraps the real one.
package com.hierynomus.smbj.session;

import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.Share;

import java.io.IOException;

public class b_2 implements AutoCloseable {
    private final Session session;

    public b_2(Session session) {
        this.session = session;
    }

    public Session real() {
        return session;
    }

    /** connectShare(name): a disk share comes as d.c.f.i.c_2, any other share (IPC$) as smbj's own Share. */
    public AutoCloseable b(String shareName) {
        Share share = session.connectShare(shareName);
        return share instanceof DiskShare ? new d.c.f.i.c_2((DiskShare) share) : share;
    }

    @Override
    public void close() throws IOException {
        session.close();
    }
}
