/*
 * Wraps an okio Timeout and forwards the timeout and deadline getters, setters, clears and
 * throwIfReached to a delegate that can be swapped at runtime.
 */
package app.launcher

import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import okio.Timeout

open class ForwardingTimeout(
  private var delegate: Timeout,
) : Timeout() {

  fun setDelegate(delegate: Timeout) = apply {
    this.delegate = delegate
  }

  fun getDelegate() = delegate

  /**
   * Setters return whatever the delegate returns, not this wrapper, so chained calls continue on
   * the delegate.
   */
  override fun timeout(timeout: Long, unit: TimeUnit): Timeout = delegate.timeout(timeout, unit)
  override fun deadlineNanoTime(deadlineNanoTime: Long): Timeout = delegate.deadlineNanoTime(deadlineNanoTime)

  override fun timeoutNanos(): Long = delegate.timeoutNanos()
  override fun hasDeadline(): Boolean = delegate.hasDeadline()
  override fun deadlineNanoTime(): Long = delegate.deadlineNanoTime()

  @Throws(InterruptedIOException::class)
  override fun throwIfReached() = delegate.throwIfReached()

  override fun clearTimeout(): Timeout = delegate.clearTimeout()
  override fun clearDeadline(): Timeout = delegate.clearDeadline()
}
