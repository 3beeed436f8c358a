/*
 * Implements a Task whose outcome is set from outside: a value, an exception or cancellation. The
 * outcome is written once under a lock object by one of five completion methods, and each of them
 * then passes this task to the listener queue after releasing the lock. Every listener and
 * continuation method wraps its callback with an executor, adds the wrapper to that queue and
 * calls OrHCX2OIDnP0rw9Lh2Y24, so callbacks added after completion are still dispatched.
 * Continuation methods return a fresh BZ1JOiZevrG that the wrapper completes later, and the
 * activity overload also ties the listener to that activity's stop callback.
 */
package com.google.android.gms.tasks;

import android.app.Activity;

import com.google.android.gms.common.api.internal.LifecycleCallback;
import com.google.android.gms.common.api.internal.LifecycleFragment;
import com.google.android.gms.common.internal.Preconditions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class BZ1JOiZevrG<TResult> extends Task<TResult>
{
    /**
     * Lock object that guards the completion flag, the result and the exception; the cancel flag
     * is also written while it is held.
     */
    private final Object mrmNB15F79oeiqV8FtoMMOXdvKIas = new Object();
    /**
     * Per-task listener queue: the add methods put wrappers into it, and each completion path
     * hands it this task once the lock is released.
     */
    private final in2Kcr5gAKXeT6QmIDP6fjFXul0Uu<TResult> lMZsoL1Od45zQy0moGtxwW = new in2Kcr5gAKXeT6QmIDP6fjFXul0Uu<TResult>();
    /**
     * Cancel flag, set only by Y8TF3l8EECAFrepn7ILkUTq together with the completion flag; it is
     * volatile, so isCanceled reads it without taking the lock.
     */
    private volatile boolean LRoF8Pzs5b3l6DO;
    @GuardedBy("mLock")
    private boolean qcZmAGsKKuSHUh8P0aMxFCKs1AHO;
    @GuardedBy("mLock")
    private TResult MuQvSdvHIem0OabHX4Oa;
    @GuardedBy("mLock")
    private Exception ah39bBdunb9Eg0We11f8PED;

    /**
     * Lets getResult refuse a canceled task with a CancellationException instead of returning a
     * null result.
     */
    @GuardedBy("mLock")
    private final void L8sotGtpdyQ() {
        if (LRoF8Pzs5b3l6DO) {
            throw new CancellationException("Task is already canceled.");
        }
    }

    /**
     * Dispatches again only when the task is already complete. Callers add their wrapper to the
     * queue before calling this, so a listener added after completion is still handed the finished
     * task, while one added earlier waits for the dispatch made by the completion method.
     */
    private final void OrHCX2OIDnP0rw9Lh2Y24() {
        synchronized (mrmNB15F79oeiqV8FtoMMOXdvKIas) {
            if (!qcZmAGsKKuSHUh8P0aMxFCKs1AHO) {
                return;
            }
        }
        lMZsoL1Od45zQy0moGtxwW.mrmNB15F79oeiqV8FtoMMOXdvKIas(this);
    }

    /**
     * Guard for the strict completion methods: completing a second time throws
     * DuplicateTaskCompletionException rather than returning false.
     */
    @GuardedBy("mLock")
    private final void hMGfbX39MqfL() {
        if (qcZmAGsKKuSHUh8P0aMxFCKs1AHO) {
            throw DuplicateTaskCompletionException.of(this);
        }
    }

    /**
     * Preconditions.checkState throws IllegalStateException while the task is still pending.
     */
    @GuardedBy("mLock")
    private final void iiJv3drYoZB4N() {
        Preconditions.checkState(qcZmAGsKKuSHUh8P0aMxFCKs1AHO, "Task is not yet complete");
    }

    @Override
    public final Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        addOnSuccessListener(TaskExecutors.MAIN_THREAD, listener);
        return this;
    }

    @Override
    public final boolean isCanceled() {
        return LRoF8Pzs5b3l6DO;
    }

    @Override
    public final <TContinuationResult> Task<TContinuationResult> continueWithTask(Continuation<
            TResult, Task<TContinuationResult>> continuation)
    {
        return continueWithTask(TaskExecutors.MAIN_THREAD, continuation);
    }

    @Override
    public final TResult getResult() {
        synchronized (mrmNB15F79oeiqV8FtoMMOXdvKIas)
        {
            // The order of checks matters: a canceled task is also complete, so it passes the
            // first check and fails the second. A failed task throws RuntimeExecutionException
            // wrapping the stored exception, and only a successful task reaches the return.
            iiJv3drYoZB4N();
            L8sotGtpdyQ();
            if (ah39bBdunb9Eg0We11f8PED != null)
                throw new RuntimeExecutionException(ah39bBdunb9Eg0We11f8PED);
            return MuQvSdvHIem0OabHX4Oa;
        }
    }

    @Override
    public final <TContinuationResult> Task<TContinuationResult> continueWith(
            Executor executor, Continuation<TResult, TContinuationResult> continuation)
    {
        // The dependent task returned to the caller; the uq20O3tmNc wrapper carries it so the
        // continuation's outcome can later complete it.
        BZ1JOiZevrG<TContinuationResult> taskImpl = new BZ1JOiZevrG<TContinuationResult>();
        in2Kcr5gAKXeT6QmIDP6fjFXul0Uu<TResult> listenerQueue = lMZsoL1Od45zQy0moGtxwW;
        QAgeCGYBtoomrb00.mrmNB15F79oeiqV8FtoMMOXdvKIas(executor);
        listenerQueue.lMZsoL1Od45zQy0moGtxwW(new uq20O3tmNc<>(executor, continuation,
                taskImpl));
        OrHCX2OIDnP0rw9Lh2Y24();
        return taskImpl;
    }

    @Override
    public final Task<TResult> addOnFailureListener(Activity activity,
                                                    OnFailureListener listener)
    {
        Executor executor = TaskExecutors.MAIN_THREAD;
        QAgeCGYBtoomrb00.mrmNB15F79oeiqV8FtoMMOXdvKIas(executor);
        K6BXvIjsyC<TResult> listenerWrapper = new K6BXvIjsyC<TResult>(executor, listener);
        lMZsoL1Od45zQy0moGtxwW.lMZsoL1Od45zQy0moGtxwW(listenerWrapper);
        // Besides the queue, the same wrapper is registered, through a weak reference, with the
        // activity's shared stop callback, whose onStop calls mrmNB15F79oeiqV8FtoMMOXdvKIas on it.
        JLOFkjOEyVOGegK75YZ7mfznjFNFY.Oc9Q56Im8GtSpnZvm9gopJemeIP(activity).SP3hLAzVhCeSyaKcR95gLdyuj(listenerWrapper);
        OrHCX2OIDnP0rw9Lh2Y24();

        return this;
    }

    @Override
    public final Task<TResult> addOnFailureListener(OnFailureListener listener) {
        addOnFailureListener(TaskExecutors.MAIN_THREAD, listener);
        return this;
    }

    @Override
    public final <TContinuationResult> Task<TContinuationResult> continueWithTask(Executor executor,
                                                                                  Continuation<TResult, Task<TContinuationResult>> continuation)
    {
        // As in continueWith, but the wrapper is a jJe9sOo7XQBrLSu5nCOmINuhay, and the new task is
        // what the caller receives.
        BZ1JOiZevrG<TContinuationResult> taskImpl = new BZ1JOiZevrG<TContinuationResult>();
        in2Kcr5gAKXeT6QmIDP6fjFXul0Uu<TResult> listenerQueue = lMZsoL1Od45zQy0moGtxwW;
        QAgeCGYBtoomrb00.mrmNB15F79oeiqV8FtoMMOXdvKIas(executor);
        listenerQueue.lMZsoL1Od45zQy0moGtxwW(new jJe9sOo7XQBrLSu5nCOmINuhay<>(executor, continuation,
                taskImpl));
        OrHCX2OIDnP0rw9Lh2Y24();
        return taskImpl;
    }
    @Override
    public final Exception getException() {
        synchronized (mrmNB15F79oeiqV8FtoMMOXdvKIas) {
            return ah39bBdunb9Eg0We11f8PED;
        }
    }

    @Override
    public final boolean isComplete()
    {
        synchronized (mrmNB15F79oeiqV8FtoMMOXdvKIas) {
            return qcZmAGsKKuSHUh8P0aMxFCKs1AHO;
        }
    }

    @Override
    public final boolean isSuccessful() {
        synchronized (mrmNB15F79oeiqV8FtoMMOXdvKIas) {
            // Example: after Y8TF3l8EECAFrepn7ILkUTq the task is complete and canceled, so this
            // returns false; after XePOX8ZnSA3jK3 it is complete with an exception, and this also
            // returns false.
            return qcZmAGsKKuSHUh8P0aMxFCKs1AHO && !LRoF8Pzs5b3l6DO && ah39bBdunb9Eg0We11f8PED == null;
        }
    }

    @Override
    public final <TContinuationResult> Task<TContinuationResult> continueWith(
            Continuation<TResult, TContinuationResult> continuation)
    {
        return continueWith(TaskExecutors.MAIN_THREAD, continuation);
    }

    /**
     * Lenient failure: returns false and leaves the task unchanged when it is already complete; it
     * returns true only for the call that actually stores the exception.
     */
    public final boolean XePOX8ZnSA3jK3(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (mrmNB15F79oeiqV8FtoMMOXdvKIas) {
            if (qcZmAGsKKuSHUh8P0aMxFCKs1AHO) {
                return false;
            }
            qcZmAGsKKuSHUh8P0aMxFCKs1AHO = true;
            this.ah39bBdunb9Eg0We11f8PED = exception;
        }
        lMZsoL1Od45zQy0moGtxwW.mrmNB15F79oeiqV8FtoMMOXdvKIas(this);
        return true;
    }

    /**
     * Lenient cancel: sets both the completion and cancel flags together and returns false if the
     * task was already finished, for example by an earlier success.
     */
    public final boolean Y8TF3l8EECAFrepn7ILkUTq() {
        synchronized (mrmNB15F79oeiqV8FtoMMOXdvKIas) {
            if (qcZmAGsKKuSHUh8P0aMxFCKs1AHO) {
                return false;
            }
            qcZmAGsKKuSHUh8P0aMxFCKs1AHO = true;
            LRoF8Pzs5b3l6DO = true;
        }
        lMZsoL1Od45zQy0moGtxwW.mrmNB15F79oeiqV8FtoMMOXdvKIas(this);
        return true;
    }

    @Override
    public final Task<TResult> addOnFailureListener(Executor executor,
                                                    OnFailureListener listener)
    {
        in2Kcr5gAKXeT6QmIDP6fjFXul0Uu<TResult> listenerQueue = lMZsoL1Od45zQy0moGtxwW;
        QAgeCGYBtoomrb00.mrmNB15F79oeiqV8FtoMMOXdvKIas(executor);
        listenerQueue.lMZsoL1Od45zQy0moGtxwW(new K6BXvIjsyC<>(executor, listener));
        OrHCX2OIDnP0rw9Lh2Y24();
        return this;
    }

    /**
     * Lenient success: the first completion wins and later calls return false. A null result is
     * accepted.
     */
    public final boolean bHrC2E8sHKPJEq2(TResult result)
    {
        synchronized (mrmNB15F79oeiqV8FtoMMOXdvKIas) {
            if (qcZmAGsKKuSHUh8P0aMxFCKs1AHO) {
                return false;
            }
            qcZmAGsKKuSHUh8P0aMxFCKs1AHO = true;
            this.MuQvSdvHIem0OabHX4Oa = result;
        }
        lMZsoL1Od45zQy0moGtxwW.mrmNB15F79oeiqV8FtoMMOXdvKIas(this);
        return true;
    }

    /**
     * Strict failure: a null exception throws before the lock is taken, and a task that is already
     * complete throws DuplicateTaskCompletionException, so the stored outcome never changes.
     */
    public final void cRFLM95MdcZavqW(Exception exception)
    {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (mrmNB15F79oeiqV8FtoMMOXdvKIas) {
            hMGfbX39MqfL();
            qcZmAGsKKuSHUh8P0aMxFCKs1AHO = true;
            this.ah39bBdunb9Eg0We11f8PED = exception;
        }
        lMZsoL1Od45zQy0moGtxwW.mrmNB15F79oeiqV8FtoMMOXdvKIas(this);
    }

    @Override
    public final <TContinuationResult> Task<TContinuationResult> onSuccessTask(Executor executor,
                                                                               SuccessContinuation
            <TResult, TContinuationResult> successContinuation)
    {
        // Same pattern as continueWith; the ICAlWAUzl7Wew7ES6hNjyOJ wrapper holds the success
        // continuation and the task returned here.
        BZ1JOiZevrG<TContinuationResult> taskImpl = new BZ1JOiZevrG<TContinuationResult>();
        in2Kcr5gAKXeT6QmIDP6fjFXul0Uu<TResult> listenerQueue = lMZsoL1Od45zQy0moGtxwW;
        QAgeCGYBtoomrb00.mrmNB15F79oeiqV8FtoMMOXdvKIas(executor);
        listenerQueue.lMZsoL1Od45zQy0moGtxwW(new ICAlWAUzl7Wew7ES6hNjyOJ<>(executor,
                successContinuation, taskImpl));
        OrHCX2OIDnP0rw9Lh2Y24();
        return taskImpl;
    }

    /**
     * Strict success: like cRFLM95MdcZavqW, it throws on a second completion instead of returning
     * false.
     */
    public final void jwUafHTHA6rEQQocbIr5rul(TResult result) {
        synchronized (mrmNB15F79oeiqV8FtoMMOXdvKIas) {
            hMGfbX39MqfL();
            qcZmAGsKKuSHUh8P0aMxFCKs1AHO = true;
            this.MuQvSdvHIem0OabHX4Oa = result;
        }
        lMZsoL1Od45zQy0moGtxwW.mrmNB15F79oeiqV8FtoMMOXdvKIas(this);
    }

    @Override
    public final Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener)
    {
        addOnCompleteListener(TaskExecutors.MAIN_THREAD, listener);
        return this;
    }

    @Override
    public final Task<TResult> addOnCanceledListener(Executor executor,
                                                     OnCanceledListener listener)
    {
        in2Kcr5gAKXeT6QmIDP6fjFXul0Uu<TResult> listenerQueue = lMZsoL1Od45zQy0moGtxwW;
        QAgeCGYBtoomrb00.mrmNB15F79oeiqV8FtoMMOXdvKIas(executor);
        listenerQueue.lMZsoL1Od45zQy0moGtxwW(new MFOwyuHztsTDSvVgoLbH<>(executor, listener));
        OrHCX2OIDnP0rw9Lh2Y24();
        return this;
    }

    @Override
    public final Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener)
    {
        in2Kcr5gAKXeT6QmIDP6fjFXul0Uu<TResult> listenerQueue = lMZsoL1Od45zQy0moGtxwW;
        QAgeCGYBtoomrb00.mrmNB15F79oeiqV8FtoMMOXdvKIas(executor);
        listenerQueue.lMZsoL1Od45zQy0moGtxwW(new BEoNTmT7AMAP<>(executor, listener));
        OrHCX2OIDnP0rw9Lh2Y24();
        return this;
    }

    @Override
    public final Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult>
            listener)
    {
        in2Kcr5gAKXeT6QmIDP6fjFXul0Uu<TResult> listenerQueue = lMZsoL1Od45zQy0moGtxwW;
        QAgeCGYBtoomrb00.mrmNB15F79oeiqV8FtoMMOXdvKIas(executor);
        listenerQueue.lMZsoL1Od45zQy0moGtxwW(new xHsSHqAwThW6<>(executor, listener));
        OrHCX2OIDnP0rw9Lh2Y24();
        return this;
    }

    @Override
    public final <TContinuationResult> Task<TContinuationResult> onSuccessTask(SuccessContinuation
                                                                                       <TResult, TContinuationResult> successContinuation)
    {
        return onSuccessTask(TaskExecutors.MAIN_THREAD, successContinuation);
    }

    // Drops the registered listeners once the hosting activity stops.
    private static class JLOFkjOEyVOGegK75YZ7mfznjFNFY extends LifecycleCallback
    {
        /**
         * Weak references, so that this list keeps no listener alive; entries already collected
         * show up as null in onStop and are skipped.
         */
        private final List<WeakReference<zHm6exZ8r5DrNqR1HWot<?>>> BmZAvKDZzyKRzOi8GCn = new ArrayList<WeakReference<zHm6exZ8r5DrNqR1HWot<?>>>();

        private JLOFkjOEyVOGegK75YZ7mfznjFNFY(LifecycleFragment fragment)
        {
            super(fragment);
            // Registers itself under the same key that Oc9Q56Im8GtSpnZvm9gopJemeIP looks up, so
            // each lifecycle fragment keeps one shared instance.
            mLifecycleFragment.addCallback("TaskOnStopCallback", this);
        }

        /**
         * Get-or-create: it returns the callback already stored on the activity's lifecycle
         * fragment, or builds one, which registers itself there.
         */
        public static JLOFkjOEyVOGegK75YZ7mfznjFNFY Oc9Q56Im8GtSpnZvm9gopJemeIP(Activity activity)
        {
            LifecycleFragment fragment =
                    LifecycleCallback.getFragment(activity);
            JLOFkjOEyVOGegK75YZ7mfznjFNFY callback = fragment.getCallbackOrNull("TaskOnStopCallback",
                    JLOFkjOEyVOGegK75YZ7mfznjFNFY.class);
            if (callback == null)
                callback = new JLOFkjOEyVOGegK75YZ7mfznjFNFY(fragment);
            return callback;
        }

        @Override
        public void onStop()
        {
            // The list is cleared after the loop, so each registered listener gets the call at
            // most once; listeners added after a stop wait for the next onStop.
            synchronized (BmZAvKDZzyKRzOi8GCn)
            {
                Iterator<WeakReference<zHm6exZ8r5DrNqR1HWot<?>>> iterator = BmZAvKDZzyKRzOi8GCn.iterator();
                while (iterator.hasNext())
                {
                    WeakReference<zHm6exZ8r5DrNqR1HWot<?>> weakReference = iterator.next();
                    zHm6exZ8r5DrNqR1HWot<?> listener = weakReference.get();
                    if (listener != null)
                        listener.mrmNB15F79oeiqV8FtoMMOXdvKIas();
                }
                BmZAvKDZzyKRzOi8GCn.clear();
                return;
            }
        }

        public final <T> void SP3hLAzVhCeSyaKcR95gLdyuj(zHm6exZ8r5DrNqR1HWot<T> listener)
        {
            // Guards the list against an add that runs at the same time as the loop in onStop.
            synchronized (BmZAvKDZzyKRzOi8GCn)
            {
                BmZAvKDZzyKRzOi8GCn.add(new WeakReference<zHm6exZ8r5DrNqR1HWot<?>>(listener));
                return;
            }
        }
    }
}
