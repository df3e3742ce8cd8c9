// Stand-in for smbj's DiskShare (com.hierynomus.smbj.share.DiskShare), minified as the app calls it; wraps the real one.
package d.c.f.i;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.share.DiskShare;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import d.c.c.e.m_2;

public class c_2 implements AutoCloseable {
    private final DiskShare share;

    public c_2(DiskShare share) {
        this.share = share;
    }

    /** folderExists(path) */
    public boolean P(String path) {
        return share.folderExists(path);
    }

    /** mkdir(path) */
    public void Z(String path) {
        share.mkdir(path);
    }

    /** list(path) */
    public List<m_2> X(String path) {
        List<m_2> list = new ArrayList<>();
        for (FileIdBothDirectoryInformation info : share.list(path)) {
            list.add(new m_2(info));
        }
        return list;
    }

    /** openFile(path, accessMask, attributes, shareAccess, createDisposition, createOptions) */
    public b g0(String path, Set<d.c.a.a> accessMask, Set<d.c.c.a> attributes,
            Set<com.hierynomus.mssmb2.r> shareAccess, com.hierynomus.mssmb2.b_2 disposition,
            Set<com.hierynomus.mssmb2.c_2> options) {
        return new b(share.openFile(path, real(accessMask, AccessMask.class), real(attributes, FileAttributes.class),
                real(shareAccess, SMB2ShareAccess.class), SMB2CreateDisposition.valueOf(disposition.name()),
                real(options, SMB2CreateOptions.class)));
    }

    /** rm(path) */
    public void k0(String path) {
        share.rm(path);
    }

    @Override
    public void close() throws IOException {
        share.close();
    }

    // The stand-in enums carry the real constants' names.
    private static <E extends Enum<E>> Set<E> real(Set<? extends Enum<?>> set, Class<E> type) {
        if (set == null) {
            return null;
        }
        Set<E> result = EnumSet.noneOf(type);
        for (Enum<?> e : set) {
            result.add(Enum.valueOf(type, e.name()));
        }
        return result;
    }
}
