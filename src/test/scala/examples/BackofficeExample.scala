/*
 * Builds a backoffice Client from the configured environment and attaches a listener to three
 * activated streaming sources. The listener prints each data and status update with the source's
 * name. After three seconds it makes two requests, blocking up to ten seconds on each, then shuts
 * the client down.
 */
package examples

import eu.milaren.backoffice.api.{Client, StreamStatus, StreamingDataSource, UpdateListener}
import eu.milaren.bootstrap.Environment

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * Streams a few backoffice sources, makes both requests and shuts down; the server is
 * milaren.backoffice-client.url (the stand-in of stubs/backoffice by default).
 */
object BackofficeExample {
  def main(args: Array[String]): Unit = {
    val client = Client(Environment("backoffice-example"))
    // Every update is printed with the given name in front, so output from the three sources can
    // be told apart.
    def show[A](name: String, source: StreamingDataSource[A]): Unit =
      source.addListener(new UpdateListener[A] {
        override def dataUpdated(data: A): Unit = println(s"$name: $data")
        override def statusUpdated(status: StreamStatus): Unit = println(s"$name: $status")
      }, coalesce = false)
    show("account permissions", client.accountPermissions.activate())
    show("positions", client.positions.activate())
    show("margin coefficients", client.marginCoefficients.activate())
    // The pause gives the streams time to deliver before the requests are made. A request that
    // takes longer than 10 seconds makes Await.result throw.
    Thread.sleep(3000)
    println(Await.result(client.requestAccountSummary("ACC1", "EUR", None).future, 10.seconds))
    println(Await.result(client.requestTradeMargin("ACC1", "AAPL.NASDAQ", 5).future, 10.seconds))
    client.shutdown()
  }
}
