// Stand-in for smbj's AuthenticationContext (com.hierynomus.smbj.auth), minified; holds the real one (smbj's NTLM takes no subclass).
package d.c.f.e;

import com.hierynomus.smbj.auth.AuthenticationContext;

public class b_2 {
    private final AuthenticationContext context;

    public b_2(String username, char[] password, String domain) {
        this(new AuthenticationContext(username, password, domain));
    }

    private b_2(AuthenticationContext context) {
        this.context = context;
    }

    public AuthenticationContext real() {
        return context;
    }

    /** The context for an empty username: smbj's guest() (anonymous() needs SMB 2.1 without signing). */
    public static b_2 a() {
        return new b_2(AuthenticationContext.guest());
    }
}
