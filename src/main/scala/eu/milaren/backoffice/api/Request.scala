package eu.milaren.backoffice.api

import scala.concurrent.Future

/**
 * Handle for one asynchronous call: the result arrives through future, and cancel stops the call.
 */
trait Request[A] {
  /**
    * Cancel this request.
    */
  def cancel(): Unit

  /**
    * A future for the request result.
    */
  def future: Future[A]
}
