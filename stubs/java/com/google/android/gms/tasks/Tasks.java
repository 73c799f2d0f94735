/* Stand-in for Google Play services Tasks' Tasks: tasks already finished with a result or an exception; listeners run
   on the main thread, as with the real library. */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Tasks {
    public static <T> Task<T> forResult(T result) { return done(result, null); }

    public static <T> Task<T> forException(Exception e) { return done(null, e); }

    private static <T> Task<T> done(T result, Exception e) {
        return new Task<T>() {
            @Override
            public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
                new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
                return this;
            }

            @Override public boolean isSuccessful() { return e == null; }
            @Override public T getResult() { return result; }
            @Override public Exception getException() { return e; }
        };
    }
}
