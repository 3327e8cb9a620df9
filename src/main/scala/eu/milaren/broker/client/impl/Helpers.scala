/*
 * Adapters shared by the client code: they wrap by-name blocks as Runnables for plain and
 * scheduled executors, log listener exceptions instead of letting them propagate, give Netty a
 * listener that acts only on failure, and fill in a missing Originator module.
 */
package eu.milaren.broker.client.impl

import java.util.concurrent.{ExecutorService, ScheduledExecutorService}

import com.typesafe.scalalogging.StrictLogging
import eu.milaren.broker.model.Originator
import io.netty.channel.{ChannelFuture, ChannelFutureListener}

import scala.concurrent.duration.FiniteDuration

private[impl] object Helpers extends StrictLogging {
  implicit class ExecutorExtensions(val executor: ExecutorService) extends AnyVal {
    def submit[A](fn: => A) =
      executor.submit(new Runnable {override def run() = fn})
  }

  implicit class ScheduledExecutorExtensions(val executor: ScheduledExecutorService) extends AnyVal {
    def schedule(delay: FiniteDuration)(fn: => Unit) =
      executor.schedule(new Runnable {override def run() = fn}, delay.length, delay.unit)

    /**
     * Runs fn at once with no initial delay, then with `delay` as the period between runs.
     */
    def scheduleAtFixedRate(delay: FiniteDuration)(fn: => Unit) =
      executor.scheduleAtFixedRate(new Runnable {override def run() = fn}, 0, delay.length, delay.unit)
  }

  /**
   * Catches Exception only, so Errors still propagate.
   */
  def safely(fn: => Unit) =
    try {
      fn
    } catch {
      case e: Exception => logger.error("Error while notifying listener", e)
    }

  def failureListener(fn: Throwable => Unit): ChannelFutureListener =
    (future: ChannelFuture) => if (!future.isSuccess) fn(future.cause())

  implicit class OriginatorExtensions(val originator: Originator) extends AnyVal {
    def withModule(moduleName: String): Originator =
      // Originator(module = None).withModule("x") gives module Some("x"); an originator that
      // already has a module comes back unchanged.
      if (originator.module.isEmpty) originator.copy(module = Some(moduleName))
      else originator
  }
}
