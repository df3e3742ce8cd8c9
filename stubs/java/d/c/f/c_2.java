// Stand-in for smbj's SMBClient (com.hierynomus.smbj.SMBClient), minified as the app calls it; hands on to the real one.
package d.c.f;

import com.hierynomus.smbj.SMBClient;

import java.io.IOException;

public class c_2 extends SMBClient {

    /** connect(host) */
    public d.c.f.f.a a(String host) throws IOException {
        return new d.c.f.f.a(connect(host));
    }
}
