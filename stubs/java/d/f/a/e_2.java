// Stand-in for Fetch2's FetchConfiguration (minified as d.f.a.e_2) and its Builder (a): c = setDownloadConcurrentLimit, b = enableLogging, a = build.
package d.f.a;

import android.content.Context;

public class e_2 {

    final int concurrentLimit;

    private e_2(int concurrentLimit) {
        this.concurrentLimit = concurrentLimit;
    }

    public static class a {
        private int concurrentLimit = 1;

        public a(Context context) {
        }

        public a c(int limit) {
            concurrentLimit = limit;
            return this;
        }

        /** Logging: the stand-in logs nothing either way. */
        public a b(boolean enabled) {
            return this;
        }

        public e_2 a() {
            return new e_2(concurrentLimit);
        }
    }
}
