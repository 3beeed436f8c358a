package app.launcher

interface ValueProvider<R> : m7AozHawdk0A0qo<R> {
    val value: R
}
