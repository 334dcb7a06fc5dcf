// Stand-in for Play services' Task: the state of an asynchronous call.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    /** The listener gets the task once it is complete: at once for a finished task, else from a waiting thread. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        if (isComplete()) {
            listener.onComplete(this);
            return this;
        }
        new Thread(() -> {
            while (!isComplete()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
            listener.onComplete(this);
        }).start();
        return this;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                listener.onSuccess(task.getResult());
            }
        });
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                listener.onFailure(task.getException());
            }
        });
    }
}
