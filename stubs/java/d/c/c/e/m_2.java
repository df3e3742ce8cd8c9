// Stand-in for smbj's FileIdBothDirectoryInformation (com.hierynomus.msfscc.fileinformation), minified; wraps the real one.
package d.c.c.e;

import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;

public class m_2 {
    private final FileIdBothDirectoryInformation info;

    public m_2(FileIdBothDirectoryInformation info) {
        this.info = info;
    }

    /** getFileName() */
    public String a() {
        return info.getFileName();
    }

    /** getFileAttributes() */
    public long c() {
        return info.getFileAttributes();
    }
}
