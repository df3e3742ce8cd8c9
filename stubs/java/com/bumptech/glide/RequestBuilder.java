// Stand-in for Glide's RequestManager/RequestBuilder (unnamed in the app): g/h/i/j = load(Drawable/Uri/int/String), t = into(ImageView).
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestBuilder {

    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "image-loader");
        thread.setDaemon(true);
        return thread;
    });
    // The latest request per view, so a slow earlier load does not overwrite a newer image.
    private static final Map<ImageView, RequestBuilder> LATEST = new WeakHashMap<>();
    // The URL each fetched image came from, while a view shows it.
    private static final Map<Drawable, String> FETCHED = new WeakHashMap<>();

    private final Context context;
    private Object model;

    RequestBuilder(Context context) {
        this.context = context;
    }

    public RequestBuilder g(Drawable drawable) {
        model = drawable;
        return this;
    }

    public RequestBuilder h(Uri uri) {
        model = uri;
        return this;
    }

    public RequestBuilder i(int resId) {
        model = resId;
        return this;
    }

    public RequestBuilder j(String url) {
        model = url;
        return this;
    }

    // Drawables and resources are set at once; URLs are fetched and decoded in the background. Failures leave the view as it is.
    public void t(ImageView view) {
        LATEST.put(view, this);
        if (model instanceof Drawable) {
            view.setImageDrawable((Drawable) model);
        } else if (model instanceof Integer) {
            view.setImageResource((Integer) model);
        } else if (model != null && !model.toString().isEmpty()) {
            String url = model.toString();
            Handler main = new Handler(Looper.getMainLooper());
            LOADER.execute(() -> {
                Bitmap bitmap = decode(url);
                if (bitmap != null) {
                    main.post(() -> {
                        if (LATEST.get(view) == this) {
                            view.setImageBitmap(bitmap);
                            FETCHED.put(view.getDrawable(), url);
                        }
                    });
                }
            });
        }
    }

    /** For tests: the URL the view's image was fetched from, null when it shows no fetched image. */
    public static String fetchedUrl(ImageView view) {
        return view.getDrawable() == null ? null : FETCHED.get(view.getDrawable());
    }

    private Bitmap decode(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        try (InputStream in = scheme == null || scheme.equals("file") ? new FileInputStream(uri.getPath())
                : scheme.startsWith("http") ? new URL(url).openStream()
                : context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
