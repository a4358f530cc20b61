/*
 * Forwards each value downstream and, if that emit throws, records the exception in the shared
 * reference before rethrowing it unchanged.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class ExceptionRecordingCollector(
  val downstream: FlowCollector<Any?>,
  val failure: Ref.ObjectRef<Throwable?>,
) : FlowCollector<Any?> {
  override suspend fun emit(value: Any?) {
    try {
      downstream.emit(value)
    } catch (e: Throwable) {
      failure.element = e
      throw e
    }
  }
}
