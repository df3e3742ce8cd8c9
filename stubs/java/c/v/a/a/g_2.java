// Stand-in for androidx.tvprovider.media.tv.TvContractCompat (minified c.v.a.a.g_2): the TV provider's URIs, handed on to android.media.tv.TvContract.
package c.v.a.a;

import android.media.tv.TvContract;
import android.net.Uri;

public final class g_2 {

    /** buildChannelUri(long) */
    public static Uri a(long channelId) {
        return TvContract.buildChannelUri(channelId);
    }

    /** buildPreviewProgramUri(long) */
    public static Uri b(long programId) {
        return TvContract.buildPreviewProgramUri(programId);
    }

    /** TvContractCompat.Channels */
    public static final class a {
        /** CONTENT_URI */
        public static final Uri a = TvContract.Channels.CONTENT_URI;
    }

    /** TvContractCompat.PreviewPrograms */
    public static final class b_2 {
        /** CONTENT_URI */
        public static final Uri a = TvContract.PreviewPrograms.CONTENT_URI;
    }
}
