package app.launcher

data class FabState(val image: AlphaDrawable?, val blendInWithBackground: Boolean)
