// Stand-in for Retrofit's Call (minified `d_2`); wraps a real retrofit2.Call, callbacks run on the Android main thread.
package retrofit2;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

public final class d_2<T> {

    private final Call<T> call;

    d_2(Call<T> call) {
        this.call = call;
    }

    public void cancel() {
        call.cancel();
    }

    /** enqueue(Callback); like Retrofit on Android, a call cancelled meanwhile reports a failure. */
    public void Z0(final f_2<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> c, final Response<T> response) {
                main.post(() -> {
                    if (call.isCanceled()) {
                        callback.a(d_2.this, new IOException("Canceled"));
                    } else {
                        callback.b(d_2.this, new s<>(response));
                    }
                });
            }

            @Override
            public void onFailure(Call<T> c, final Throwable t) {
                main.post(() -> callback.a(d_2.this, t));
            }
        });
    }

    /** execute() */
    public s<T> l() throws IOException {
        return new s<>(call.execute());
    }
}
