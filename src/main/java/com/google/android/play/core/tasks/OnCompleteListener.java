package com.google.android.play.core.tasks;

/**
 * Callback that receives the finished task, whatever its outcome.
 */
public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
