/*
 * Checks the log shipper end to end against the LogServer stub started on LogsPort, waiting with
 * eventually until received(folder) shows exactly the expected records in order. File-backed
 * shippers get a fresh buffer directory. Postgres-backed shippers append inside transaction, which
 * commits or rolls back, and use a data source that is created lazily on first use. One test
 * watches the Sender's logger to see a failed resolution tried again. Another pauses the stub by
 * creating a file named pause in its folder. JUnit makes a new instance for each test, so each
 * test has its own environment, folder and data source.
 */
package eu.milaren.logshipper

import java.nio.file.Files
import java.sql.{Connection, SQLException}

import scala.sys.process._

import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import eu.milaren.logshipper.LogServerTesting._
import eu.milaren.logshipper.impl.sender.Sender
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.postgresql.ds.PGSimpleDataSource
import org.slf4j.LoggerFactory
import stubs.logserver.LogServer

class LogshipperTest {
  /**
   * The environment gives a fresh data directory and a 200 ms reconnect interval, so reconnects
   * after a server restart fit well inside eventually's 20-second limit.
   */
  private val environment = LogServerTesting.environment()
  /**
   * Both servers of the restart test are given this same folder, so received(folder) reads a
   * single list of records across the restart.
   */
  private val folder = Files.createTempDirectory("logserver")

  private def fileBacked() =
    // Each call creates a new buffer directory, so no records from an earlier shipper are
    // replayed, and fsync = false turns syncing off.
    Logshipper.fileBacked(environment, LogsAddress, "logs", Seq("test"), Files.createTempDirectory("buffer"), fsync = false)

  @Test
  def fileBackedShipsEachRecordOnceInOrderAcrossServerRestarts(): Unit = {
    val shipper = fileBacked()
    try {
      // Nothing is listening yet, so "a" must wait in the buffer and go out once the server below
      // comes up.
      shipper.appender.append("a".getBytes)
      val server = LogServer.start(LogsPort, folder.toFile)
      shipper.appender.append(Seq("b".getBytes, "c".getBytes))
      // The comparison is exact equality, so a duplicated or reordered record keeps the condition
      // false until the timeout fails the test.
      eventually(received(folder) == Seq("a", "b", "c"), s"a, b, c; got ${received(folder)}")
      server.stop()
      // "d" is appended while no server is running and must still arrive once, after the restart.
      shipper.appender.append("d".getBytes)
      val restarted = LogServer.start(LogsPort, folder.toFile)
      try eventually(received(folder) == Seq("a", "b", "c", "d"), s"a to d; got ${received(folder)}")
      finally restarted.stop()
      // An empty record is refused with IllegalArgumentException rather than being buffered.
      assertThrows(classOf[IllegalArgumentException], () => shipper.appender.append(Array.emptyByteArray))
    } finally shipper.shutdown()
  }

  /**
   * It is lazy, so only the Postgres tests touch a database. The first use probes a connection
   * and, on SQLException, runs stubs/postgres/start and asserts that it exits with 0.
   */
  private lazy val datasource = {
    val datasource = new PGSimpleDataSource
    datasource.setUrl("jdbc:postgresql://localhost:5432/milaren")
    datasource.setUser("milaren")
    datasource.setPassword("milaren")
    try datasource.getConnection.close()
    catch { case _: SQLException => assertEquals(0, "stubs/postgres/start".!) }
    val connection = datasource.getConnection
    // Dropping the table and its sequence means each test starts without the table. The
    // older-schema test creates it itself before building a shipper.
    try connection.createStatement.execute("drop table if exists logs_test; drop sequence if exists logs_test_position_seq")
    finally connection.close()
    datasource
  }

  /**
   * Auto-commit is turned off so the appends made by fn become visible only on commit. If fn
   * throws, neither commit nor rollback runs and the connection is just closed.
   */
  private def transaction[A](commit: Boolean)(fn: Connection => A): A = {
    val connection = datasource.getConnection
    try {
      connection.setAutoCommit(false)
      val result = fn(connection)
      if (commit) connection.commit() else connection.rollback()
      result
    } finally connection.close()
  }

  @Test
  def resolutionIsRetriedAfterItFails(): Unit = {
    // Every event logged by the Sender's logger lands in this list, and the test counts these
    // events as resolution attempts.
    val failures = new ListAppender[ILoggingEvent]
    failures.start()
    val logger = LoggerFactory.getLogger(classOf[Sender]).asInstanceOf[Logger]
    logger.addAppender(failures)
    // "missing.test" has no records to resolve, so two or more events show that resolution was
    // tried again after the first failure.
    val shipper = Logshipper.fileBacked(environment, "missing.test", "logs", Seq("test"), Files.createTempDirectory("buffer"), fsync = false)
    try eventually(failures.list.size >= 2, s"a second try after the first resolution failed; got ${failures.list}")
    finally { shipper.shutdown(); logger.detachAppender(failures) }
  }

  @Test
  def postgresBackedShipsCommittedRecordsAndDeletesAcknowledgedRows(): Unit = {
    // rows is a def, so each check inside eventually runs a new query in its own transaction.
    def rows = transaction(commit = true) { connection =>
      val result = connection.createStatement.executeQuery("select data from logs_test order by record_id")
      Iterator.continually(result).takeWhile(_.next).map(r => new String(r.getBytes(1))).toList
    }

    val shipper = Logshipper.postgresBacked(environment, LogsAddress, "logs", Seq("test"), datasource, "logs_test")
    // The server starts only after all appends, so every record must be read back from the table.
    // If anything before it throws, the shipper is shut down and the error is rethrown.
    val server = try {
      // The connection is implicit here, and the single-record and Seq appends pick it up. The
      // lines below pass it explicitly with (_).
      transaction(commit = true) { implicit connection =>
        shipper.appender.append("a".getBytes)
        shipper.appender.append(Seq("b".getBytes, "c".getBytes))
      }
      // This append is rolled back, so it must never reach the server; the expected list skips it.
      transaction(commit = false)(shipper.appender.append("rolled back".getBytes)(_))
      transaction(commit = true)(shipper.appender.append("d".getBytes)(_))
      LogServer.start(LogsPort, folder.toFile)
    } catch { case e: Throwable => shipper.shutdown(); throw e }
    try {
      eventually(received(folder) == Seq("a", "b", "c", "d"), s"a to d; got ${received(folder)}")
      // the acknowledged record itself stays: it is resent after a reconnect
      eventually(rows == Seq("d"), s"rows below the acknowledged one deleted; left $rows")
    } finally {
      shipper.shutdown()
      server.stop()
    }
  }

  @Test
  def stopSendingPausesDataUntilResumeSending(): Unit = {
    // Here the server runs before the shipper starts, so "a" is sent directly.
    val server = LogServer.start(LogsPort, folder.toFile)
    val shipper = fileBacked()
    try {
      shipper.appender.append("a".getBytes)
      eventually(received(folder) == Seq("a"), "a")
      // Creating this file in the stub's folder is what pauses sending. The one-second sleeps give
      // the stub time to notice the file and the shipper time to hold "b" back.
      val pause = Files.createFile(folder.resolve("pause"))
      Thread.sleep(1000)
      shipper.appender.append("b".getBytes)
      Thread.sleep(1000)
      // Only "a" may be present while the file exists; deleting it below must let "b" through.
      assertEquals(Seq("a"), received(folder))
      Files.delete(pause)
      eventually(received(folder) == Seq("a", "b"), s"b after resume; got ${received(folder)}")
    } finally {
      shipper.shutdown()
      server.stop()
    }
  }

  @Test
  def postgresBackedShipsFromATableOfTheOlderSchema(): Unit = {
    // The table is created up front with the older column set, including record_position and
    // serial_position, and the shipper must ship from it as it stands.
    transaction(commit = true)(_.createStatement.execute(
      "create table logs_test (record_id bigserial primary key, record_position bigint null, data bytea not null, serial_position bigserial)"))
    val shipper = Logshipper.postgresBacked(environment, LogsAddress, "logs", Seq("test"), datasource, "logs_test")
    val server = LogServer.start(LogsPort, folder.toFile)
    try {
      transaction(commit = true)(shipper.appender.append("a".getBytes)(_))
      eventually(received(folder) == Seq("a"), s"a; got ${received(folder)}")
    } finally {
      shipper.shutdown()
      server.stop()
    }
  }
}
