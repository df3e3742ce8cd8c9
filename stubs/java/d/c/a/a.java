// Stand-in for smbj's AccessMask enum (com.hierynomus.msdtyp.AccessMask), minified; d.c.f.i.c_2 maps it by name.
package d.c.a;

public enum a {
    GENERIC_ALL,
    GENERIC_READ
}
