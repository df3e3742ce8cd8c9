// Stand-in for Play services' Task (minified members as the app calls them): an already finished result whose listeners run on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult result;
    private final Exception error;

    /** A finished task: successful with result when error is null, failed otherwise. */
    public Task(TResult result, Exception error) {
        this.result = result;
        this.error = error;
    }

    // isSuccessful()
    public boolean q() {
        return error == null;
    }

    // getResult(): throws when the task failed
    public TResult n() {
        if (error != null) {
            throw new RuntimeException(error);
        }
        return result;
    }

    // addOnCompleteListener(...)
    public Task<TResult> c(OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(listener);
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (error != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(error));
        }
        return this;
    }
}
