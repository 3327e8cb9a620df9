package eu.milaren.broker.client

import scala.concurrent.Future

/**
 * Completion of the write is reported only through writeResult.
 */
trait PendingCommand {
  /**
    * @return write result future instance
    */
  def writeResult: Future[WriteResult]

}
