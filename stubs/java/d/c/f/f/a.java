// Stand-in for smbj's Connection (com.hierynomus.smbj.connection.Connection), minified as the app calls it; wraps the real one.
package d.c.f.f;

import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.b_2;

import java.io.Closeable;
import java.io.IOException;

public class a implements Closeable {
    private final Connection connection;

    public a(Connection connection) {
        this.connection = connection;
    }

    /** authenticate(context) */
    public b_2 h(d.c.f.e.b_2 context) {
        return new b_2(connection.authenticate(context.real()));
    }

    @Override
    public void close() throws IOException {
        connection.close();
    }
}
