// Stand-in for androidx.tvprovider.media.tv.Channel (minified c.v.a.a.c_2): a channel row's values, with its Builder as c_2.a.
package c.v.a.a;

import android.content.ContentValues;
import android.media.tv.TvContract;

public final class c_2 {

    private final ContentValues values;

    private c_2(ContentValues values) {
        this.values = values;
    }

    /** toContentValues() */
    public ContentValues b() {
        return new ContentValues(values);
    }

    /** Channel.Builder */
    public static final class a {

        private final ContentValues values = new ContentValues();

        /** setType(String), e.g. "TYPE_PREVIEW" */
        public a c(String type) {
            values.put(TvContract.Channels.COLUMN_TYPE, type);
            return this;
        }

        /** setDisplayName(String) */
        public a b(String name) {
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, name);
            return this;
        }

        /** build() */
        public c_2 a() {
            return new c_2(new ContentValues(values));
        }
    }
}
