// Stand-in for smbj's FileAttributes enum (com.hierynomus.msfscc.FileAttributes), minified; values from the real one.
package d.c.c;

import com.hierynomus.msfscc.FileAttributes;

import d.c.d.c.c_2;

public enum a implements c_2<a> {
    FILE_ATTRIBUTE_DIRECTORY, FILE_ATTRIBUTE_NORMAL;

    @Override
    public long getValue() {
        return FileAttributes.valueOf(name()).getValue();
    }
}
