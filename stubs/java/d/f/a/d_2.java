// Stand-in for Fetch2's Fetch (minified as d.f.a.d_2): downloads each queued URL to its file for real, a few at a time; callbacks come on the main thread.
package d.f.a;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class d_2 {

    /** Fetch keeps its downloads in a database; the stand-in keeps them, by id, while the process lives. */
    private static final Map<Integer, q> DOWNLOADS = new ConcurrentHashMap<>();

    private final ExecutorService pool;
    private final Handler main = new Handler(Looper.getMainLooper());

    private d_2(e_2 config) {
        pool = Executors.newFixedThreadPool(Math.max(1, config.concurrentLimit), runnable -> {
            Thread thread = new Thread(runnable, "fetch");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Fetch.Impl: a = getInstance(FetchConfiguration). */
    public static class a_4 {
        public static d_2 a(e_2 config) {
            return new d_2(config);
        }
    }

    /** fetch2core's Func. */
    public interface Func<R> {
        void call(R result);
    }

    /**
     * enqueue(request, ok, err): ok once the request is queued. err is for requests Fetch refuses
     * to queue; the stand-in refuses none, download failures show in the request's state.
     */
    public void b(q request, Func<q> ok, Func<String> err) {
        request.progress = 0;
        request.error = null;
        DOWNLOADS.put(request.getId(), request);
        main.post(() -> ok.call(request));
        pool.execute(() -> download(request));
    }

    /** getDownload(id, func): the request with its state, null for an unknown id. */
    public void getDownload(int id, Func<q> func) {
        q request = DOWNLOADS.get(id);
        main.post(() -> func.call(request));
    }

    /** Takes no new requests; the running ones finish. */
    public void close() {
        pool.shutdown();
    }

    private static void download(q request) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            if (connection.getResponseCode() / 100 != 2) {
                request.error = "REQUEST_NOT_SUCCESSFUL";
                return;
            }
            long total = connection.getContentLengthLong();
            File file = new File(request.getFile());
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                long done = 0;
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    done += n;
                    request.progress = total > 0 ? (int) Math.min(99, done * 100 / total) : 0;
                }
            }
            request.progress = 100;
        } catch (IOException | RuntimeException e) {
            request.error = "UNKNOWN_IO_ERROR";
        }
    }
}
