// Stand-in for Google Play services' Task: every stand-in finishes its work at once, so a task is
// complete when made and calls each listener as it is added.
package com.google.android.gms.tasks;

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
        listener.accept(this);
        return this;
    }

    public Task<T> addOnSuccessListener(Consumer<? super T> listener) {
        if (error == null) {
            listener.accept(result);
        }
        return this;
    }

    public Task<T> addOnFailureListener(Consumer<Exception> listener) {
        if (error != null) {
            listener.accept(error);
        }
        return this;
    }
}
