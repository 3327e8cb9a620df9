/*
 * One-byte type tags for the message kinds sent by client and server, each with a distinct value.
 */
package eu.milaren.logshipper.impl.sender

private[sender] object MessageTypes {
  val ClientHeartbeat: Byte = 1
  val Data: Byte = 2
  val CorruptedData: Byte = 3
  val ServerHeartbeat: Byte = 4
  val Acknowledgement: Byte = 5
  val StopSending: Byte = 6
  val ResumeSending: Byte = 7
}
