package com.google.android.play.core.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Holds a task's listeners and runs them once it completes. Entries are queued under a lock; a
 * busy flag lets only one thread drain at a time, taking one entry per lock hold and calling it
 * outside the lock. Entries added during a drain are picked up by the same loop, and each runs
 * once since poll removes it.
 */
final class XNIgOXNo34xA91D4LqbmmyhVs<ResultT> {
    private final Object mrmNB15F79oeiqV8FtoMMOXdvKIas = new Object();
    private Queue<JKXSdj06zhubQEaarzFXgPuHuUU<ResultT>> lMZsoL1Od45zQy0moGtxwW;
    private boolean qcZmAGsKKuSHUh8P0aMxFCKs1AHO;

    public final void lMZsoL1Od45zQy0moGtxwW(Task<ResultT> task) {
        JKXSdj06zhubQEaarzFXgPuHuUU<ResultT> listener;
        synchronized (mrmNB15F79oeiqV8FtoMMOXdvKIas) {
            // Return if nothing was ever queued, or if another thread is draining, since that
            // thread's loop will reach any new entry.
            if ((lMZsoL1Od45zQy0moGtxwW == null) || (qcZmAGsKKuSHUh8P0aMxFCKs1AHO)) {
                return;
            }
            qcZmAGsKKuSHUh8P0aMxFCKs1AHO = true;
        }
        while (true) {
            synchronized (mrmNB15F79oeiqV8FtoMMOXdvKIas) {
                listener = lMZsoL1Od45zQy0moGtxwW.poll();
                if (listener == null) {
                    // Clearing the busy flag in the same lock hold as the empty poll means an
                    // entry added right after is run by the next drain.
                    qcZmAGsKKuSHUh8P0aMxFCKs1AHO = false;
                    return;
                }
            }
            listener.mrmNB15F79oeiqV8FtoMMOXdvKIas(task);
        }
    }

    public final void mrmNB15F79oeiqV8FtoMMOXdvKIas(JKXSdj06zhubQEaarzFXgPuHuUU<ResultT> listener) {
        synchronized (mrmNB15F79oeiqV8FtoMMOXdvKIas) {
            if (lMZsoL1Od45zQy0moGtxwW == null) {
                // The queue is created lazily on the first add.
                lMZsoL1Od45zQy0moGtxwW = new ArrayDeque<>();
            }
            lMZsoL1Od45zQy0moGtxwW.add(listener);
            return;
        }
    }
}
