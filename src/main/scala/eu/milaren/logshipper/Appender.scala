package eu.milaren.logshipper

import java.sql.Connection

/** The simplest appender interface */
trait Appender

/** Stores messages to the filesystem log buffer */
trait FileAppender extends Appender {

  /** Appends a single message to the log */
  def append(message: Array[Byte]): Unit = append(List(message))

  /** Appends multiple messages to the log */
  def append(messages: Seq[Array[Byte]]): Unit
}

/** Stores messages to the database log buffer */
trait JdbcAppender extends Appender {

  /** Appends a single message to the log */
  def append(message: Array[Byte])(implicit conn: Connection): Unit =
    // Single messages go through the batch overload as a one-element list, so implementations only
    // need the Seq version.
    append(List(message))

  /** Appends multiple messages to the log */
  def append(messages: Seq[Array[Byte]])(implicit conn: Connection): Unit
}
