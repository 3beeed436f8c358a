/*
 * Marker type for a five-argument function returning R; it declares no invoke.
 */
package app.launcher

interface Function5<P1, P2, P3, P4, P5, R> : Function<R>
