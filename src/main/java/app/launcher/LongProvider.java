/*
 * Single-method interface that supplies a time value in milliseconds as a long.
 */
package app.launcher;

public interface LongProvider {
    long getTimeMillis();
}
