// Stand-in for smbj's SMB2CreateOptions enum (minified name); d.c.f.i.c_2 maps it by name onto the real one.
package com.hierynomus.mssmb2;

public enum c_2 {
    FILE_RANDOM_ACCESS
}
