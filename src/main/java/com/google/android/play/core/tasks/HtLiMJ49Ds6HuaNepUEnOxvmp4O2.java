/*
 * Holds a task's one-shot outcome: a completion flag, result and exception are guarded by a
 * private lock, and listeners wait in a queue. Completing sets the flag and value under the lock,
 * then drains the queue after the lock is released, so listener code never runs while it is held.
 * Adding a listener enqueues it and drains right away if the task is already complete, so late
 * listeners are still called. The try-set methods return false on a second completion, while the
 * plain set methods run a not-yet-complete check first.
 */
package com.google.android.play.core.tasks;

import java.util.concurrent.Executor;

import com.google.android.play.core.internal.BEoNTmT7AMAP;

final class HtLiMJ49Ds6HuaNepUEnOxvmp4O2<ResultT> extends Task<ResultT> {
    /**
     * Completion flag; it goes from false to true once and is never reset.
     */
    private boolean qcZmAGsKKuSHUh8P0aMxFCKs1AHO;
    private ResultT LRoF8Pzs5b3l6DO;
    /**
     * Lock guarding the flag, result and exception, separate from the listener queue's own lock.
     */
    private final Object mrmNB15F79oeiqV8FtoMMOXdvKIas = new Object();
    /**
     * Stays null on success, so once the flag is set a non-null value marks a failed task.
     */
    private Exception MuQvSdvHIem0OabHX4Oa;
    private final XNIgOXNo34xA91D4LqbmmyhVs<ResultT> lMZsoL1Od45zQy0moGtxwW = new XNIgOXNo34xA91D4LqbmmyhVs<>();

    /**
     * Dispatches the queued
     * {@link OnCompleteListener}, {@link OnSuccessListener} and {@link OnFailureListener} callbacks
     * if the task is complete.
     */
    private final void JXr10jIvK2RYj0CMeRix45dPkt() {
        // Only the flag is read under the lock; if completion races in between, the completing
        // thread drains too, and the queue's busy flag keeps two drains from overlapping.
        synchronized (this.mrmNB15F79oeiqV8FtoMMOXdvKIas) {
            if (!this.qcZmAGsKKuSHUh8P0aMxFCKs1AHO) {
                return;
            }
        }

        this.lMZsoL1Od45zQy0moGtxwW.lMZsoL1Od45zQy0moGtxwW(this);
    }

    /**
     * Precondition for getResult: passes the completion flag and its message to the shared check
     * helper.
     */
    private final void Oc9Q56Im8GtSpnZvm9gopJemeIP() {
        BEoNTmT7AMAP.lMZsoL1Od45zQy0moGtxwW(this.qcZmAGsKKuSHUh8P0aMxFCKs1AHO, "Task is not yet complete");
    }

    /**
     * Precondition for the strict setters: passes the negated flag so a second completion reaches
     * the check helper.
     */
    private final void SP3hLAzVhCeSyaKcR95gLdyuj() {
        BEoNTmT7AMAP.lMZsoL1Od45zQy0moGtxwW(!this.qcZmAGsKKuSHUh8P0aMxFCKs1AHO, "Task is already complete");
    }

    @Override
    public final boolean isSuccessful()
    {
        synchronized (this.mrmNB15F79oeiqV8FtoMMOXdvKIas) {
            // Before completion this is false even though the exception is still null.
            return this.qcZmAGsKKuSHUh8P0aMxFCKs1AHO && this.MuQvSdvHIem0OabHX4Oa == null;
        }
    }

    /**
     * Try-fail: when already complete it returns false and leaves the stored outcome untouched, so
     * a late failure cannot overwrite an earlier result.
     */
    public final boolean HY8bHK4qSPqmntc64c(Exception e) {
        synchronized (this.mrmNB15F79oeiqV8FtoMMOXdvKIas) {
            if (this.qcZmAGsKKuSHUh8P0aMxFCKs1AHO) {
                return false;
            }
            this.qcZmAGsKKuSHUh8P0aMxFCKs1AHO = true;
            this.MuQvSdvHIem0OabHX4Oa = e;
        }
        this.lMZsoL1Od45zQy0moGtxwW.lMZsoL1Od45zQy0moGtxwW(this);
        return true;
    }

    /**
     * Strict fail: the check runs inside the lock before any field changes, so a finished task
     * keeps its outcome.
     */
    public final void KgglPC0kHtXQV7c5WVhwMS6XZT2(Exception e) {
        synchronized (this.mrmNB15F79oeiqV8FtoMMOXdvKIas) {
            this.SP3hLAzVhCeSyaKcR95gLdyuj();
            this.qcZmAGsKKuSHUh8P0aMxFCKs1AHO = true;
            this.MuQvSdvHIem0OabHX4Oa = e;
        }
        this.lMZsoL1Od45zQy0moGtxwW.lMZsoL1Od45zQy0moGtxwW(this);
    }

    @Override
    public final Exception getException() {
        synchronized (this.mrmNB15F79oeiqV8FtoMMOXdvKIas) {
            // Returns null both before completion and after success, so callers check isComplete
            // first.
            return this.MuQvSdvHIem0OabHX4Oa;
        }
    }

    @Override
    public final ResultT getResult() {
        synchronized (this.mrmNB15F79oeiqV8FtoMMOXdvKIas) {
            this.Oc9Q56Im8GtSpnZvm9gopJemeIP();
            // A failed task throws its exception wrapped in RuntimeExecutionException rather than
            // returning a null result.
            if (this.MuQvSdvHIem0OabHX4Oa != null) {
                throw new RuntimeExecutionException(this.MuQvSdvHIem0OabHX4Oa);
            }
            return this.LRoF8Pzs5b3l6DO;
        }
    }

    /**
     * Try-succeed: mirrors the try-fail path, returning false without storing the result if the
     * task already finished.
     */
    public final boolean VvufA6gaT1ZInPspdYJGQyGva3CU(ResultT result)
    {
        synchronized (this.mrmNB15F79oeiqV8FtoMMOXdvKIas) {
            if (this.qcZmAGsKKuSHUh8P0aMxFCKs1AHO) {
                return false;
            }
            this.qcZmAGsKKuSHUh8P0aMxFCKs1AHO = true;
            this.LRoF8Pzs5b3l6DO = result;
        }
        this.lMZsoL1Od45zQy0moGtxwW.lMZsoL1Od45zQy0moGtxwW(this);
        return true;
    }

    @Override
    public final boolean isComplete()
    {
        synchronized (this.mrmNB15F79oeiqV8FtoMMOXdvKIas) {
            return this.qcZmAGsKKuSHUh8P0aMxFCKs1AHO;
        }
    }

    @Override
    public final Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener)
    {
        // This overload takes no executor and uses the one held in a static field of another
        // class.
        Executor executor = Y55klEfCeW7M.mrmNB15F79oeiqV8FtoMMOXdvKIas;
        this.lMZsoL1Od45zQy0moGtxwW.mrmNB15F79oeiqV8FtoMMOXdvKIas(new OEN6ROSH9kTqyd5VeW<>(executor, listener));
        // Draining right after enqueueing is what delivers the outcome to a listener added after
        // completion.
        JXr10jIvK2RYj0CMeRix45dPkt();
        return this;
    }

    @Override
    public final Task<ResultT> addOnFailureListener(Executor executor, OnFailureListener listener) {
        this.lMZsoL1Od45zQy0moGtxwW.mrmNB15F79oeiqV8FtoMMOXdvKIas(new HvJno8sSfzUC2fm7DjoSfa3<>(executor, listener));
        JXr10jIvK2RYj0CMeRix45dPkt();
        return this;
    }

    @Override
    public final Task<ResultT> addOnSuccessListener(Executor executor, OnSuccessListener<? super ResultT> listener)
    {
        this.lMZsoL1Od45zQy0moGtxwW.mrmNB15F79oeiqV8FtoMMOXdvKIas(new jJe9sOo7XQBrLSu5nCOmINuhay<>(executor, listener));
        JXr10jIvK2RYj0CMeRix45dPkt();
        return this;
    }

    /**
     * Strict succeed: the check runs before the flag and result are written, under the same lock.
     */
    public final void xOpMWJPkE3g7ad7Hs0ot0(ResultT resultT) {
        synchronized (this.mrmNB15F79oeiqV8FtoMMOXdvKIas) {
            this.SP3hLAzVhCeSyaKcR95gLdyuj();
            this.qcZmAGsKKuSHUh8P0aMxFCKs1AHO = true;
            this.LRoF8Pzs5b3l6DO = resultT;
        }
        this.lMZsoL1Od45zQy0moGtxwW.lMZsoL1Od45zQy0moGtxwW(this);
    }
}
