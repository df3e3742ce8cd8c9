// Stand-in for com.infahash.InfaApplication, a label-loading shim: hands on to loadLabel.
package com.infahash;

import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public class InfaApplication {

    public static CharSequence infaLoadLabel(ResolveInfo info, PackageManager pm) {
        return info.loadLabel(pm);
    }

    public static CharSequence infaLoadLabel(PackageItemInfo info, PackageManager pm) {
        return info.loadLabel(pm);
    }
}
