// Stand-in for smbj's SMB2ShareAccess enum (minified name; g = ALL); d.c.f.i.c_2 maps it by name onto the real one.
package com.hierynomus.mssmb2;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum r {
    FILE_SHARE_READ, FILE_SHARE_WRITE, FILE_SHARE_DELETE;

    public static final Set<r> g = Collections.unmodifiableSet(EnumSet.allOf(r.class));
}
