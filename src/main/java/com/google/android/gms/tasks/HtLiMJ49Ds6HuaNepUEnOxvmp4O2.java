/*
 * Runnable that passes the task to the completion listener held in a BEoNTmT7AMAP wrapper.
 */
package com.google.android.gms.tasks;

// Hands the finished task to the wrapped completion listener.
final class HtLiMJ49Ds6HuaNepUEnOxvmp4O2 implements Runnable {
    private final BEoNTmT7AMAP BmZAvKDZzyKRzOi8GCn;
    private final Task ah39bBdunb9Eg0We11f8PED;

    HtLiMJ49Ds6HuaNepUEnOxvmp4O2(BEoNTmT7AMAP listener, Task task)
    {
        this.BmZAvKDZzyKRzOi8GCn = listener;
        this.ah39bBdunb9Eg0We11f8PED = task;
    }

    @Override
    public final void run()
    {
        synchronized (BmZAvKDZzyKRzOi8GCn.lMZsoL1Od45zQy0moGtxwW)
        {
            // The listener field is read and used only while the wrapper's lock object is held; a
            // null listener means nothing is delivered.
            if (BmZAvKDZzyKRzOi8GCn.qcZmAGsKKuSHUh8P0aMxFCKs1AHO != null)
                BmZAvKDZzyKRzOi8GCn.qcZmAGsKKuSHUh8P0aMxFCKs1AHO.onComplete(ah39bBdunb9Eg0We11f8PED);
            return;
        }
    }
}
