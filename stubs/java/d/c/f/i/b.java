// Stand-in for smbj's File (com.hierynomus.smbj.share.File), as DiskShare's openFile returns it to the app; wraps the real one.
package d.c.f.i;

import com.hierynomus.smbj.share.File;

import java.io.OutputStream;

public class b implements AutoCloseable {
    private final File file;

    public b(File file) {
        this.file = file;
    }

    /** getOutputStream() */
    public OutputStream n() {
        return file.getOutputStream();
    }

    /** read(buffer, fileOffset, bufferOffset, length) */
    public int read(byte[] buffer, long fileOffset, int offset, int length) {
        return file.read(buffer, fileOffset, offset, length);
    }

    /** getFileInformation().getStandardInformation().getEndOfFile() */
    public long size() {
        return file.getFileInformation().getStandardInformation().getEndOfFile();
    }

    @Override
    public void close() {
        file.close();
    }
}
