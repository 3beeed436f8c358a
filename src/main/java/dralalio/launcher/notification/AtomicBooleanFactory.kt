/*
 * Creates a new AtomicBoolean, initially false, on every call.
 */
package dralalio.launcher.notification

import java.util.concurrent.atomic.AtomicBoolean

internal object AtomicBooleanFactory : () -> AtomicBoolean {

  override fun invoke(): AtomicBoolean = AtomicBoolean()
}
