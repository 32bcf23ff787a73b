// Stand-in for the Huawei HMF SDK class com.huawei.hmf.tasks.Task, which no registry serves;
// only the members this app calls.
package com.huawei.hmf.tasks;

public class Task<TResult> {
    private final Exception exception;

    /** The stand-in's tasks are already finished; a null exception means success. */
    public Task(Exception exception) {
        this.exception = exception;
    }

    /** A failed task hands its exception to the listener at once. */
    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }
}
