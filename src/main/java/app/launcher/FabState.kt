/*
 * Holds a FAB's optional image and whether it blends into the background.
 */
package app.launcher

data class FabState(val image: FabImage?, val blendInWithBackground: Boolean)
