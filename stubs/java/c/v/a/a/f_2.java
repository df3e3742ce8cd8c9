// Stand-in for androidx.tvprovider.media.tv.PreviewProgram (minified c.v.a.a.f_2): a preview programme row's values, with its Builder as f_2.a.
package c.v.a.a;

import android.content.ContentValues;
import android.media.tv.TvContract.PreviewPrograms;
import android.net.Uri;

/**
 * Setters write into one ContentValues; build and b each hand out a copy, so setter calls made
 * after a build leave the built programme unchanged.
 */
public final class f_2 {

    private final ContentValues values;

    private f_2(ContentValues values) {
        this.values = values;
    }

    /** toContentValues() */
    public ContentValues b() {
        return new ContentValues(values);
    }

    /** PreviewProgram.Builder; every setter returns the builder. */
    public static final class a {

        private final ContentValues values = new ContentValues();

        /** setChannelId(long) */
        public a k(long channelId) {
            values.put(PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            return this;
        }

        /** setType(int): 0 movie, 1 TV series, 6 channel */
        public a i(int type) {
            values.put(PreviewPrograms.COLUMN_TYPE, type);
            return this;
        }

        /** setTitle(String) */
        public a c(String title) {
            values.put(PreviewPrograms.COLUMN_TITLE, title);
            return this;
        }

        /** setDescription(String) */
        public a a(String description) {
            values.put(PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
            return this;
        }

        /** setPosterArtUri(Uri) */
        public a b(Uri poster) {
            values.put(PreviewPrograms.COLUMN_POSTER_ART_URI, poster == null ? null : poster.toString());
            return this;
        }

        /** setIntentUri(Uri) */
        public a d(Uri intentUri) {
            values.put(PreviewPrograms.COLUMN_INTENT_URI, intentUri == null ? null : intentUri.toString());
            return this;
        }

        /** setInternalProviderId(String) */
        public a e(String id) {
            values.put(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id);
            return this;
        }

        /** setPosterArtAspectRatio(int): 4 is 2:3 */
        public a g(int ratio) {
            values.put(PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio);
            return this;
        }

        /** build() */
        public f_2 j() {
            return new f_2(new ContentValues(values));
        }
    }
}
