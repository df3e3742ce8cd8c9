// Stand-in for OkHttp's ResponseBody (minified `k.j0`); wraps a real okhttp3.ResponseBody.
package k;

import java.io.IOException;

import okhttp3.ResponseBody;

public final class j0 {

    private final ResponseBody body;

    public j0(ResponseBody body) {
        this.body = body;
    }

    /** string() */
    public String i() throws IOException {
        return body.string();
    }
}
