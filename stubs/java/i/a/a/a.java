// Stand-in for Blurry (jp.wasabeef.blurry.Blurry, minified): no real blur, the target image becomes a translucent dark overlay.
package i.a.a;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

public class a {

    public static a_2 b(Context context) {
        return new a_2();
    }

    // Blurry.Composer; a(View) = capture(View), whose into(ImageView) is b(ImageView) here.
    public static class a_2 {

        public a_2 b(int radius) {
            return this;
        }

        public a_2 c(int sampling) {
            return this;
        }

        public a_2 a(View view) {
            return this;
        }

        public void b(ImageView target) {
            target.setImageDrawable(new ColorDrawable(0x99000000));
        }
    }
}
