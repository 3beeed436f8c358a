/*
 * Runnable that passes a task's exception to the failure listener held in a K6BXvIjsyC wrapper.
 */
package com.google.android.gms.tasks;

// Hands the task's exception to the wrapped failure listener.
final class G6XFSRyfv0d3QgFQdhVULse5 implements Runnable {
    private final K6BXvIjsyC BmZAvKDZzyKRzOi8GCn;
    private final Task ah39bBdunb9Eg0We11f8PED;

    G6XFSRyfv0d3QgFQdhVULse5(K6BXvIjsyC listener, Task task)
    {
        this.BmZAvKDZzyKRzOi8GCn = listener;
        this.ah39bBdunb9Eg0We11f8PED = task;
    }

    @Override
    public final void run()
    {
        synchronized (BmZAvKDZzyKRzOi8GCn.lMZsoL1Od45zQy0moGtxwW)
        {
            // The null check and the onFailure call both happen while holding the wrapper's lock
            // object; if the listener field is null, nothing is delivered.
            if (BmZAvKDZzyKRzOi8GCn.qcZmAGsKKuSHUh8P0aMxFCKs1AHO != null)
                BmZAvKDZzyKRzOi8GCn.qcZmAGsKKuSHUh8P0aMxFCKs1AHO.onFailure(ah39bBdunb9Eg0We11f8PED.getException());
            return;
        }
    }
}
