package eu.milaren.logshipper.impl

import eu.milaren.logshipper.Appender

/**
 * A backend is both the appender users write to and the source readers ship from;
 * Logshipper.shutdown closes it only after the sender stops.
 */
private[logshipper] trait StorageBackend extends Appender {
  def newReader(): StorageBackend.Reader
  def close(): Unit
}

private[logshipper] object StorageBackend {

  trait Reader {

    /** This is a non-blocking method, that returns a little amount of the
      * messages, currently available. Returns an empty seq if there are no
      * unsent messages at the moment.
      */
    def pendingMessages(chunkSize: Int): Seq[ClientMessage.Data]

    /** Indicates that the message at the position is successfully received and
      * persisted by the server.
      */
    def acknowledge(position: Long): Unit

    /** Validates the whole storage. Slow, requires reading and decompressing
      * all persisted data. Only call when there is no network communication
      * happening because it may interfere.
      */
    def validate(): Unit

    /** Stop using the underlying storage */
    def close(): Unit
  }
}
