/*
 * Tracks the outcome of one command write as a promise that completes at most once, either with a
 * nanosecond timestamp or with a failure.
 */
package eu.milaren.broker.client.impl

import eu.milaren.broker.client._

import scala.concurrent.{Future, Promise}

private[impl] class PendingCommandImpl extends PendingCommand {
  private val writePromise = Promise[WriteResult]

  override def writeResult: Future[WriteResult] = writePromise.future

  /**
   * Returns false if the promise is already complete; for example, writeFinished after writeFailed
   * leaves the future failed.
   */
  def writeFinished(timestampNanos: Long): Boolean =
    writePromise.trySuccess(WriteResult(timestampNanos))

  def writeFailed(cause: Throwable): Boolean =
    writePromise.tryFailure(cause)
}

private[impl] object PendingCommandImpl {
  def failed(cause: Throwable) = {
    val result = new PendingCommandImpl()
    result.writeFailed(cause)
    result
  }
}
