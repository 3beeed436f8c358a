package app.launcher

interface ValueProvider<R> : Lazy<R> {
    override val value: R
}
