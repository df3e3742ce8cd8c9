// Stand-in for smbj's SMB2CreateDisposition enum (minified name); d.c.f.i.c_2 maps it by name onto the real one.
package com.hierynomus.mssmb2;

public enum b_2 {
    FILE_OVERWRITE_IF,
    FILE_OPEN
}
