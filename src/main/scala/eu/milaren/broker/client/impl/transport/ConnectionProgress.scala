/*
 * A small state machine for trying a resolved host's addresses one after another. Unresolved looks
 * up the Address on the given executor and yields the first result together with a Resolved state
 * that holds the rest. Resolved returns its current address without a new lookup. Each error
 * reported through withError moves it to the next address, and once none remain the collected
 * errors are joined into a report and the state goes back to Unresolved. aborted also drops any
 * partial progress.
 */
package eu.milaren.broker.client.impl.transport

import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService

import eu.milaren.broker.client.impl.Helpers._

import scala.concurrent.{Future, Promise}

private[impl] sealed trait ConnectionProgress {
  def resolve(): Future[(InetSocketAddress, ConnectionProgress)]

  /**
   * Should be called in case previously provided address was faulty. Will return an error report
   * in the first parameter if no more attempts should be made, [[scala.None None]] otherwise.
   */
  def withError(error: String): (Option[String], ConnectionProgress)

  /**
   * Resets any uncompleted state back to the unresolved address.
   */
  def aborted: ConnectionProgress
}

private[impl] object ConnectionProgress {
  case class Unresolved(address: Address, executor: ExecutorService) extends ConnectionProgress {
    /**
     * Nothing has been tried yet, so an error produces no report and the state stays the same.
     */
    override def withError(error: String) =
      (None, this)

    override def resolve(): Future[(InetSocketAddress, ConnectionProgress)] = {
      val promise = Promise[(InetSocketAddress, ConnectionProgress)]()
      // The lookup runs on the executor rather than the calling thread, and the returned future
      // completes from there.
      executor.submit {
        address.resolve() match {
          // For results [a, b, c], a is returned now, [b, c] is queued and the error list starts
          // empty.
          case Right(Seq(head, tail @ _*)) =>
            promise.success((head, Resolved(address, executor, head, tail, Vector.empty)))

          case Right(Seq()) =>
            promise.failure(new IllegalArgumentException(s"No results returned while looking up $address"))

          case Left(error) =>
            promise.failure(new IllegalArgumentException(error))
        }
      }
      promise.future
    }

    override def aborted = this
  }

  case class Resolved(
      address: Address,
      executor: ExecutorService,
      currentAddress: InetSocketAddress,
      nextAddresses: Seq[InetSocketAddress],
      errors: Seq[(InetSocketAddress, String)]) extends ConnectionProgress {
      override def resolve() =
        Future.successful((currentAddress, this))

      /**
       * For current a, next [b] and no errors, withError("x") moves to b and records a with x. A
       * later withError("y") returns Some("a: x; b: y") and Unresolved.
       */
      override def withError(error: String): (Option[String], ConnectionProgress) = {
        val newErrors = errors :+ (currentAddress -> error)
        if (nextAddresses.isEmpty) {
          val errorReport = newErrors.view.map( { case (addr, error) => s"$addr: $error"} ).mkString("; ")
          (Some(errorReport), Unresolved(address, executor))
        } else {
          val newCurrent = nextAddresses.head
          val newNext = nextAddresses.drop(1)
          (None, copy(currentAddress = newCurrent, nextAddresses = newNext, errors = newErrors))
        }
      }

      /**
       * The recorded errors and the untried addresses are discarded, so the next resolve does a
       * fresh lookup.
       */
      override def aborted =
        Unresolved(address, executor)
    }
}
