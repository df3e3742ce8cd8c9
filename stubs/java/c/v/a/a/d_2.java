// Stand-in for androidx.tvprovider.media.tv.ChannelLogoUtils (minified c.v.a.a.d_2): stores a channel's logo through the TV provider.
package c.v.a.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.tv.TvContract;

import java.io.OutputStream;

public final class d_2 {

    /** storeChannelLogo(Context, long, Bitmap): false when the provider takes no logo. */
    public static boolean a(Context context, long channelId, Bitmap logo) {
        try (OutputStream out = context.getContentResolver().openOutputStream(TvContract.buildChannelLogoUri(channelId))) {
            return out != null && logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return false;
        }
    }
}
