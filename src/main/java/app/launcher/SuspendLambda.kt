/*
 * Base for suspend lambdas that act both as a continuation and as a function of fixed arity.
 * toString tells these roles apart by checking whether a completion continuation was supplied.
 */
package app.launcher

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

abstract class SuspendLambda(
  override val arity: Int,
  completion: Continuation<Any?>?
) : ContinuationImpl(completion), FunctionBase<Any?> {
  override fun toString(): String =
    if (completion == null)
      Reflection.renderLambdaToString(this) // this is lambda
    else
      super.toString() // this is continuation
}
