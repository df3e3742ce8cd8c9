// Stand-in for smbj's File (com.hierynomus.smbj.share.File), as DiskShare's openFile returns it to the app; wraps the real one.
package d.c.f.i;

import com.hierynomus.smbj.share.File;

import java.io.OutputStream;

public class b {
    private final File file;

    public b(File file) {
        this.file = file;
    }

    /** getOutputStream() */
    public OutputStream n() {
        return file.getOutputStream();
    }
}
