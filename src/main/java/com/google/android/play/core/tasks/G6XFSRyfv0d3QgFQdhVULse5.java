/*
 * Lets a thread block until a task settles: the success and failure callbacks each count down a
 * one-shot latch, so the await method returns after either outcome.
 */
package com.google.android.play.core.tasks;

import java.util.concurrent.CountDownLatch;

final class G6XFSRyfv0d3QgFQdhVULse5 implements OnSuccessListener, OnFailureListener {
    private final CountDownLatch mrmNB15F79oeiqV8FtoMMOXdvKIas;

    G6XFSRyfv0d3QgFQdhVULse5(byte[] bytes) {
        // A count of one means the first callback releases every waiter, and later callbacks have
        // no further effect.
        this.mrmNB15F79oeiqV8FtoMMOXdvKIas = new CountDownLatch(1);
    }

    @Override
    public final void onSuccess(Object item) {
        this.mrmNB15F79oeiqV8FtoMMOXdvKIas.countDown();
    }

    /**
     * Throws InterruptedException if the waiting thread is interrupted before either callback
     * arrives.
     */
    public final void mrmNB15F79oeiqV8FtoMMOXdvKIas() throws InterruptedException {
        this.mrmNB15F79oeiqV8FtoMMOXdvKIas.await();
    }

    @Override
    public final void onFailure(Exception e) {
        this.mrmNB15F79oeiqV8FtoMMOXdvKIas.countDown();
    }
}
