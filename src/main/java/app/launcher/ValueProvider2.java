/*
 * Generic callback that builds a V from a MotionEvent2 and a float, and may fail with
 * ProcessingException.
 */
package app.launcher;

interface ValueProvider2<V> {
    V provide(MotionEvent2 event, float value) throws ProcessingException;
}
