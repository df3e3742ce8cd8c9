// Stand-in for androidx ActivityCompat (minified as androidx.core.app.a): r = requestPermissions, handed on to the Activity.
package androidx.core.app;

import android.app.Activity;

public class a {

    public static void r(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
