/*
 * Protocol messages from the server: heartbeat timestamps, acknowledged positions, and signals to
 * pause or resume sending.
 */
package eu.milaren.logshipper.impl.sender

private[sender] trait ServerMessage

private[sender] object ServerMessage {
  case class Heartbeat(timestamp: Long) extends ServerMessage
  case class Acknowledgement(position: Long) extends ServerMessage
  case object StopSending extends ServerMessage
  case object ResumeSending extends ServerMessage
}
