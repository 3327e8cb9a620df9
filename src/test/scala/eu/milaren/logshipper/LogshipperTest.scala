package eu.milaren.logshipper

import java.nio.file.Files
import java.sql.{Connection, SQLException}

import scala.sys.process._

import eu.milaren.logshipper.LogServerTesting._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.postgresql.ds.PGSimpleDataSource
import stubs.logserver.LogServer

class LogshipperTest {
  private val environment = LogServerTesting.environment()
  private val folder = Files.createTempDirectory("logserver")

  private def fileBacked() =
    Logshipper.fileBacked(environment, LogsAddress, "logs", Seq("test"), Files.createTempDirectory("buffer"), fsync = false)

  @Test
  def fileBackedShipsEachRecordOnceInOrderAcrossServerRestarts(): Unit = {
    val shipper = fileBacked()
    try {
      shipper.appender.append("a".getBytes)
      val server = LogServer.start(LogsPort, folder.toFile)
      shipper.appender.append(Seq("b".getBytes, "c".getBytes))
      eventually(received(folder) == Seq("a", "b", "c"), s"a, b, c; got ${received(folder)}")
      server.stop()
      shipper.appender.append("d".getBytes)
      val restarted = LogServer.start(LogsPort, folder.toFile)
      try eventually(received(folder) == Seq("a", "b", "c", "d"), s"a to d; got ${received(folder)}")
      finally restarted.stop()
      assertThrows(classOf[IllegalArgumentException], () => shipper.appender.append(Array.emptyByteArray))
    } finally shipper.shutdown()
  }

  @Test
  def postgresBackedShipsCommittedRecordsAndDeletesAcknowledgedRows(): Unit = {
    val datasource = new PGSimpleDataSource
    datasource.setUrl("jdbc:postgresql://localhost:5432/milaren")
    datasource.setUser("milaren")
    datasource.setPassword("milaren")
    try datasource.getConnection.close()
    catch { case _: SQLException => assertEquals(0, "stubs/postgres/start".!) }
    def transaction[A](commit: Boolean)(fn: Connection => A): A = {
      val connection = datasource.getConnection
      try {
        connection.setAutoCommit(false)
        val result = fn(connection)
        if (commit) connection.commit() else connection.rollback()
        result
      } finally connection.close()
    }
    transaction(commit = true)(_.createStatement.execute("drop table if exists logs_test; drop sequence if exists logs_test_position_seq"))
    def rows = transaction(commit = true) { connection =>
      val result = connection.createStatement.executeQuery("select data from logs_test order by record_id")
      Iterator.continually(result).takeWhile(_.next).map(r => new String(r.getBytes(1))).toList
    }

    val shipper = Logshipper.postgresBacked(environment, LogsAddress, "logs", Seq("test"), datasource, "logs_test")
    val server = try {
      transaction(commit = true) { implicit connection =>
        shipper.appender.append("a".getBytes)
        shipper.appender.append(Seq("b".getBytes, "c".getBytes))
      }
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
    val server = LogServer.start(LogsPort, folder.toFile)
    val shipper = fileBacked()
    try {
      shipper.appender.append("a".getBytes)
      eventually(received(folder) == Seq("a"), "a")
      val pause = Files.createFile(folder.resolve("pause"))
      Thread.sleep(1000)
      shipper.appender.append("b".getBytes)
      Thread.sleep(1000)
      assertEquals(Seq("a"), received(folder))
      Files.delete(pause)
      eventually(received(folder) == Seq("a", "b"), s"b after resume; got ${received(folder)}")
    } finally {
      shipper.shutdown()
      server.stop()
    }
  }
}
