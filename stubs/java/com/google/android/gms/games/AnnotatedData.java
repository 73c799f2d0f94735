/* Stand-in for Play Games Services v2's AnnotatedData. */
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T data;

    AnnotatedData(T data) { this.data = data; }

    public T get() { return data; }
}
