// Stand-in for the store's task type: a task that has already finished, so each listener is
// called as soon as it is added.
package com.google.android.play.core.tasks;

public class Task<T>
{
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception)
    {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful()
    {
        return exception == null;
    }

    /**
     * Gives the stored result even for a failed task, where the library's getResult throws a
     * RuntimeExecutionException.
     */
    public T getResult()
    {
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener)
    {
        listener.onComplete(this);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener)
    {
        if (exception != null) listener.onFailure(exception);
        return this;
    }
}
