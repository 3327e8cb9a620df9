/*
 * Builds a running log shipper around a storage backend. Both factory methods read a section of
 * the environment's config, construct a file or JDBC backend, and hand it to start. start creates
 * a Sender and calls its connect on the global execution context without waiting for it. The
 * returned Logshipper exposes the backend as its appender, and its shutdown stops the sender
 * before closing the backend.
 */
package eu.milaren.logshipper

import java.nio.file.Path
import javax.sql.DataSource
import scala.concurrent.duration._
import eu.milaren.bootstrap.Environment
import eu.milaren.logshipper.impl.file.FileBackend
import eu.milaren.logshipper.impl.jdbc.JdbcBackend
import eu.milaren.logshipper.impl.sender.Sender
import eu.milaren.logshipper.impl.StorageBackend
import scala.concurrent.{ExecutionContext, Future}

/** Contains an appender instance and the ability to shutdown */
trait Logshipper[+A <: Appender] {
  def appender: A

  def shutdown(): Unit
}

object Logshipper {
  private def start[A <: StorageBackend](
    environment: Environment,
    backend: A,
    address: String,
    service: String,
    indicatorPath: Seq[String]
  ): Logshipper[A] = {
    val sender =
      new Sender(environment, backend, address, service, indicatorPath)

    // starting network communication in background
    Future(sender.connect())(ExecutionContext.Implicits.global)

    new Logshipper[A] {

      // The backend object itself is returned, so appends go straight into the same instance that
      // was handed to the Sender.
      override def appender: A = backend
      override def shutdown(): Unit = {
        sender.shutdown()
        backend.close()
      }
    }
  }

  /** Sets up the log collection service with filesystem buffer */
  def fileBacked(
    environment: Environment,
    address: String,
    service: String,
    indicatorPath: Seq[String],
    directory: Path,
    fsync: Boolean
  ): Logshipper[FileAppender] = {

    val conf = environment.config.getConfig("milaren.logshipper-client.file")
    // max-file-size is read as a byte count (a Long) and narrowed with toInt before reaching the
    // backend.
    val fileAppender = new FileBackend(
      directory.toFile,
      conf.getBytes("max-file-size").toInt,
      fsync
    )

    start(environment, fileAppender, address, service, indicatorPath)
  }

  /** Sets up the log collection service with Postgres buffer */
  def postgresBacked(
    environment: Environment,
    address: String,
    service: String,
    indicatorPath: Seq[String],
    datasource: DataSource,
    tableName: String
  ): Logshipper[JdbcAppender] = {
    val conf = environment.config.getConfig("milaren.logshipper-client.jdbc")
    // query-timeout is read in nanoseconds and rebuilt as a Duration; for example, a value of 5s
    // becomes 5000000000 nanoseconds.
    val jdbcAppender = new JdbcBackend(
      datasource,
      tableName,
      Duration.fromNanos(conf.getDuration("query-timeout", NANOSECONDS))
    )
    start(environment, jdbcAppender, address, service, indicatorPath)
  }
}
