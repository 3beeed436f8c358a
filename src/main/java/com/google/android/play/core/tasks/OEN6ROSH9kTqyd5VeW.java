/*
 * Wraps an OnCompleteListener with the executor it runs on, as one listener-queue entry. When the
 * queue drains, the entry checks under its own lock that a listener is still set, then hands the
 * executor a runnable holding itself and the task.
 */
package com.google.android.play.core.tasks;

import java.util.concurrent.Executor;

final class OEN6ROSH9kTqyd5VeW<ResultT> implements JKXSdj06zhubQEaarzFXgPuHuUU<ResultT> {
    private final Executor mrmNB15F79oeiqV8FtoMMOXdvKIas;
    final Object lMZsoL1Od45zQy0moGtxwW = new Object();

    final OnCompleteListener<ResultT> qcZmAGsKKuSHUh8P0aMxFCKs1AHO;

    public OEN6ROSH9kTqyd5VeW(Executor executor, OnCompleteListener<ResultT> listener)
    {
        this.mrmNB15F79oeiqV8FtoMMOXdvKIas = executor;
        this.qcZmAGsKKuSHUh8P0aMxFCKs1AHO = listener;
    }

    @Override
    public final void mrmNB15F79oeiqV8FtoMMOXdvKIas(Task<ResultT> task)
    {
        synchronized (this.lMZsoL1Od45zQy0moGtxwW) {
            if (this.qcZmAGsKKuSHUh8P0aMxFCKs1AHO == null) {
                // A null listener turns this entry into a no-op, and nothing is submitted.
                return;
            }
        }
        this.mrmNB15F79oeiqV8FtoMMOXdvKIas.execute(new ecOENzdLUGFlFKQzzPkmvZri(this, task));
    }
}
