/*
 * A single shared instance that holds no state or members.
 */
package app.launcher

object EmptyObject
