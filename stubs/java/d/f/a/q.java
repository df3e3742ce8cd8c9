// Stand-in for Fetch2's Request (minified as d.f.a.q): URL and file, id from both; it also carries its download's state, which Fetch keeps in a Download.
package d.f.a;

public class q {

    private final String url;
    private final String file;
    volatile int progress;
    volatile String error;

    public q(String url, String file) {
        this.url = url;
        this.file = file;
    }

    public int getId() {
        return (url + file).hashCode();
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }

    /** setPriority: the stand-in runs requests in arrival order. */
    public void j(o priority) {
    }

    /** setNetworkType: every network is allowed here. */
    public void i(n networkType) {
    }

    /** Percent done, 100 once the file is complete. */
    public int getProgress() {
        return progress;
    }

    /** The error's name once the download failed, else null. */
    public String getError() {
        return error;
    }
}
