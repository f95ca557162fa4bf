// Stand-in for Google Play services' Task: every stand-in finishes its work at once, so a task is
// complete when made; like the real one, it calls each listener later, on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public class Task<T> {
    private final T result;
    private final Exception error;

    private Task(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forFailure(Exception error) {
        return new Task<>(null, error);
    }

    public boolean isSuccessful() {
        return error == null;
    }

    public T getResult() {
        if (error != null) {
            throw new IllegalStateException(error);
        }
        return result;
    }

    /** Throws the task's error when it is of the given type. */
    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (type.isInstance(error)) {
            throw type.cast(error);
        }
        return getResult();
    }

    public Task<T> addOnCompleteListener(Consumer<Task<T>> listener) {
        return later(() -> listener.accept(this));
    }

    public Task<T> addOnSuccessListener(Consumer<? super T> listener) {
        return later(() -> {
            if (error == null) {
                listener.accept(result);
            }
        });
    }

    public Task<T> addOnFailureListener(Consumer<Exception> listener) {
        return later(() -> {
            if (error != null) {
                listener.accept(error);
            }
        });
    }

    private Task<T> later(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
        return this;
    }
}
