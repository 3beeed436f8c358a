/*
 * Runnable that drives a continuation for a uq20O3tmNc wrapper: it reads the continuation and the
 * dependent task from the wrapper, runs the continuation on the source task, and settles the
 * dependent task with the outcome.
 */
package com.google.android.gms.tasks;

// Runs the continuation and completes the dependent task with its outcome.
final class JKXSdj06zhubQEaarzFXgPuHuUU implements Runnable {
    private final uq20O3tmNc BmZAvKDZzyKRzOi8GCn;
    private final Task ah39bBdunb9Eg0We11f8PED;

    JKXSdj06zhubQEaarzFXgPuHuUU(uq20O3tmNc wrapper, Task task)
    {
        this.BmZAvKDZzyKRzOi8GCn = wrapper;
        this.ah39bBdunb9Eg0We11f8PED = task;
    }

    @Override
    public final void run()
    {
        Object object;

        // Cancellation is passed on without running the continuation; the lenient cancel does
        // nothing if the dependent task is already done.
        if (ah39bBdunb9Eg0We11f8PED.isCanceled()) {
            BmZAvKDZzyKRzOi8GCn.qcZmAGsKKuSHUh8P0aMxFCKs1AHO.Y8TF3l8EECAFrepn7ILkUTq();
            return;
        }
        try {
            // Only Exception subclasses are caught here, so an Error thrown by the continuation
            // propagates out of run and leaves the dependent task pending.
            object = BmZAvKDZzyKRzOi8GCn.lMZsoL1Od45zQy0moGtxwW.then(ah39bBdunb9Eg0We11f8PED);
        }
        catch (RuntimeExecutionException e)
        {
            // Unwrapping: if the continuation calls getResult on a failed source task, the
            // RuntimeExecutionException carries the original exception, and the dependent task
            // fails with that exception. When the cause is not an Exception, the wrapper itself is
            // stored.
            if (e.getCause() instanceof Exception)
                BmZAvKDZzyKRzOi8GCn.qcZmAGsKKuSHUh8P0aMxFCKs1AHO.cRFLM95MdcZavqW((Exception)e.getCause());
            else
                BmZAvKDZzyKRzOi8GCn.qcZmAGsKKuSHUh8P0aMxFCKs1AHO.cRFLM95MdcZavqW(e);
            return;
        }
        catch (Exception e)
        {
            BmZAvKDZzyKRzOi8GCn.qcZmAGsKKuSHUh8P0aMxFCKs1AHO.cRFLM95MdcZavqW(e);
            return;
        }
        // Strict completion: if the dependent task was already completed elsewhere, this throws
        // DuplicateTaskCompletionException.
        BmZAvKDZzyKRzOi8GCn.qcZmAGsKKuSHUh8P0aMxFCKs1AHO.jwUafHTHA6rEQQocbIr5rul(object);
    }
}
