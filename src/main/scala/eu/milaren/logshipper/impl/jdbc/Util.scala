/*
 * Adds loan-style helpers through implicit extension classes. withConnection runs a function
 * inside one transaction and closes the connection afterwards, and the statement helpers run work
 * on that connection with a query timeout, closing each statement when done.
 */
package eu.milaren.logshipper.impl.jdbc

import java.sql.{Connection, PreparedStatement, Statement}
import javax.sql.DataSource

import scala.concurrent.duration.FiniteDuration

private[jdbc] object Util
{
  implicit class DataSourceExt(val datasource: DataSource) extends AnyVal
  {
    def withConnection[A](fn: Connection => A): A =
    {
      val connection = datasource.getConnection()
      try {
        // With auto-commit off, all the statements fn runs commit together, and only after fn
        // returns normally; any throwable rolls them all back and is rethrown.
        connection.setAutoCommit(false)
        val result = fn(connection)
        connection.commit()
        result
      }
      catch {
        case t: Throwable => {
          connection.rollback()
          throw t
        }
      }
      finally {
        connection.close()
      }
    }
  }

  implicit class ConnectionExt(val connection: Connection) extends AnyVal
  {
    def withStatement[A](timeout: FiniteDuration)(fn: Statement => A): A =
    {
      val statement = connection.createStatement()
      try {
        // toSeconds truncates, so 1500 ms becomes 1 second and anything under a second becomes 0,
        // which JDBC treats as no limit.
        statement.setQueryTimeout(timeout.toSeconds.toInt)
        fn(statement)
      }
      finally {
        statement.close()
      }
    }

    def withPreparedStatement[A](sql: String, timeout: FiniteDuration)
                                (fn: PreparedStatement => A): A =
    {
      val statement = connection.prepareStatement(sql)
      try {
        statement.setQueryTimeout(timeout.toSeconds.toInt)
        fn(statement)
      }
      finally {
        statement.close()
      }
    }
  }
}
