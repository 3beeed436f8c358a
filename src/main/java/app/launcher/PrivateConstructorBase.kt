/*
 * An empty sealed class with a private constructor, so nothing can instantiate or extend it.
 */
package app.launcher

sealed class PrivateConstructorBase @Suppress("unused") private constructor()
