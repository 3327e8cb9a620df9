/*
 * Client messages: Data variants pair a storage position with payload bytes, either intact or
 * corrupted, and Heartbeat carries only a timestamp.
 */
package eu.milaren.logshipper.impl

private[impl] sealed trait ClientMessage

private[impl] object ClientMessage {

  sealed trait Data extends ClientMessage

  case class DataMessage(position: Long, payload: Array[Byte]) extends Data

  case class CorruptedDataMessage(position: Long, payload: Array[Byte])
      extends Data

  case class Heartbeat(timestamp: Long) extends ClientMessage
}
