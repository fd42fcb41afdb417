package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Play services tasks (absent under Robolectric): a task that has already
 * completed with its result (which may be null). A success listener is posted to the looper of
 * the thread that adds it (the main looper if that thread has none).
 */
public class Task<TResult> {

    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        Looper looper = Looper.myLooper();
        new Handler(looper != null ? looper : Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }
}
