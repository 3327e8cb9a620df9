/*
 * Lists the states a stream reports; Disconnected records whether a snapshot is still available.
 */
package eu.milaren.backoffice.api

sealed trait StreamStatus

object StreamStatus {

  case object Initializing extends StreamStatus

  case object Streaming extends StreamStatus

  case class Disconnected(snapshotAvailable: Boolean) extends StreamStatus

}
