package com.google.android.play.core.tasks;

import java.util.concurrent.Executor;

/**
 * Executor that runs each task at once on the calling thread.
 */
final class MFOwyuHztsTDSvVgoLbH implements Executor {
    @Override
    public final void execute(Runnable runnable) {
        runnable.run();
    }
}
