/*
 * Reads records from the table in JdbcBackend in position order and deletes them once
 * acknowledged. Each pendingMessages call first gives every unnumbered row the next value from the
 * table's sequence, in record_id order, then returns up to chunkSize rows above the last position
 * it has returned. acknowledge deletes rows by position, independently of the reader's in-memory
 * cursor.
 */
package eu.milaren.logshipper.impl.jdbc

import eu.milaren.logshipper.impl.ClientMessage.DataMessage
import eu.milaren.logshipper.impl.StorageBackend.Reader
import eu.milaren.logshipper.impl.jdbc.Util.{ConnectionExt, DataSourceExt}
import javax.sql.DataSource

import scala.collection.mutable
import scala.concurrent.duration.FiniteDuration

private[jdbc] class JdbcReader(datasource: DataSource, tableName: String, queryTimeout: FiniteDuration) extends Reader {
  /**
   * Highest position this reader has returned; it lives only in memory, so a new reader starts
   * again from the first numbered row.
   */
  private var lastPosition = 0L

  def pendingMessages(chunkSize: Int): mutable.ArrayBuffer[DataMessage] = {
    datasource.withConnection { connection =>
      // First, mark all new, unmarked records with consecutive position numbers
      val sql = s"""update $tableName set record_position = selected.position
           | from (select record_id, nextval(?) as position from
           | (select record_id from $tableName where record_position is null order by record_id) as ordered) selected
           | where $tableName.record_id = selected.record_id""".stripMargin
      // Numbering follows record_id order, so rows get positions in the order they were inserted.
      connection.withPreparedStatement(sql, queryTimeout) { statement =>
        statement.setString(1, s"${tableName}_position_seq")
        statement.executeUpdate()
      }

      // Then, select messages after lastPosition
      val result = mutable.ArrayBuffer.empty[DataMessage]
      val selectSql = s"select record_position, data from $tableName where record_position > ? order by record_position limit ?"
      connection.withPreparedStatement(selectSql, queryTimeout) { select =>
        // Rows already returned are skipped: if the last call ended at position 6, this one
        // selects from 7 upward.
        select.setLong(1, lastPosition)
        select.setInt(2, chunkSize)
        require(select.execute())

        val rs = select.getResultSet
        try {
          while (rs.next()) {
            val position = rs.getLong(1)
            val data = rs.getBytes(2)
            result += DataMessage(position, data)
          }
        } finally {
          rs.close()
        }
      }
      // An empty result leaves the cursor alone, so the next call retries from the same point.
      if (result.nonEmpty)
        lastPosition = result.last.position
      result
    }
  }

  def acknowledge(position: Long): Unit = {
    datasource.withConnection { connection =>
      // Strictly less than: acknowledge(6) deletes rows 1 to 5 and keeps row 6.
      connection.withPreparedStatement(s"delete from $tableName where record_position < ?", queryTimeout) { statement =>
        statement.setLong(1, position)
        statement.executeUpdate()
      }
    }
  }

  def validate(): Unit = {
    // Check if we have write access to database; a limit of 0 numbers new rows without moving lastPosition
    pendingMessages(0)
  }

  /**
   * Each call borrows and returns its own connection, so there is nothing left to close.
   */
  def close(): Unit = {}
}
