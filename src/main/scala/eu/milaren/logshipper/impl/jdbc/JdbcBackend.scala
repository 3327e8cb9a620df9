/*
 * Stores log records as rows of a Postgres-style table and hands out JdbcReader instances that
 * read them back. The constructor checks the table name and then runs init once, which creates or
 * adjusts the table and creates the position sequence and index. append only inserts raw data; the
 * reader later numbers rows through the sequence that init creates.
 */
package eu.milaren.logshipper.impl.jdbc

import eu.milaren.logshipper.JdbcAppender
import eu.milaren.logshipper.impl.jdbc.Util.{ConnectionExt, DataSourceExt}
import eu.milaren.logshipper.impl.StorageBackend
import javax.sql.DataSource

import java.sql.{Connection, Statement}
import scala.concurrent.duration.FiniteDuration

private[logshipper] class JdbcBackend(datasource: DataSource, tableName: String, queryTimeout: FiniteDuration) extends StorageBackend with JdbcAppender {
  locally {
    // The name is spliced straight into SQL text throughout, so only letters and underscores are
    // allowed.
    require(tableName.matches("^[_a-zA-Z]+$"))

    init()
  }

  private def isTableExist(statement: Statement, tableName: String): Boolean = {
    // True when information_schema lists at least one column for this name; the match is on the
    // exact string, with no case folding.
    require(statement.execute(s"select * from information_schema.columns where table_name = '$tableName'"))
    val rs = statement.getResultSet
    try {
      rs.next()
    } finally {
      rs.close()
    }
  }

  private def init(): Unit = {
    datasource.withConnection { connection =>
      connection.withStatement(queryTimeout) { statement =>
        if (isTableExist(statement, tableName)) {
          // An existing table loses this column; the create branch runs only when no columns
          // were found.
          statement.execute(s"alter table $tableName drop column if exists serial_position")
        } else {
          statement.execute(
            s"""
               |create table if not exists $tableName (
               |    record_id bigserial primary key,
               |    record_position bigint null,
               |    data bytea not null)
             """.stripMargin)
        }
        // JdbcReader calls nextval on this sequence, by this name, to number new rows.
        statement.execute(s"create sequence if not exists ${tableName}_position_seq")
        // Indexes record_position, which the reader's range select and delete both filter on.
        statement.execute(s"create index if not exists logshipper_dickbutt_record_idx on $tableName(record_position)")
      }
    }
  }

  def newReader(): JdbcReader = new JdbcReader(datasource, tableName, queryTimeout)

  def append(messages: Seq[Array[Byte]])(implicit conn: Connection): Unit = {
    // Only data is set, so record_id comes from bigserial and record_position stays null until a
    // reader numbers the row.
    conn.withPreparedStatement(s"insert into $tableName (data) values (?)", queryTimeout) { statement =>
      messages.foreach { msg =>
        statement.setBytes(1, msg)
        statement.addBatch()
      }
      // The whole batch runs on the caller's implicit connection, so commit or rollback is up to
      // the caller.
      statement.executeBatch()
    }
  }

  /**
   * Connections are borrowed per call through withConnection, so nothing stays open to release.
   */
  override def close(): Unit = {}
}
