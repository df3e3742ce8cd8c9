// Stand-in for ExoPlayer's HttpDataSource: its BaseFactory and RequestProperties (minified names).
package com.google.android.exoplayer2.upstream;

import java.util.LinkedHashMap;
import java.util.Map;

public interface HttpDataSource {

    abstract class BaseFactory implements DataSource.Factory {

        private final RequestProperties defaultRequestProperties = new RequestProperties();

        /** getDefaultRequestProperties: sent with every request of the data sources made afterwards. */
        public final RequestProperties c() {
            return defaultRequestProperties;
        }
    }

    final class RequestProperties {

        final Map<String, String> properties = new LinkedHashMap<>();

        /** set. */
        public synchronized void b(String name, String value) {
            properties.put(name, value);
        }
    }
}
