/*
 * Declares a memberless singleton, usable only as an identity marker.
 */
package app.launcher

object EmptyMarker
