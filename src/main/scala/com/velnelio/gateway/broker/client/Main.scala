/*
 * Chooses the client from the first argument and passes the optional second one as its URL. Any
 * other or absent first argument prints the usage and exits with status 2.
 */
package com.velnelio.gateway.broker.client

import javax.swing.SwingUtilities

import com.velnelio.gateway.broker.client.cli.JsonClient
import com.velnelio.gateway.broker.client.swing.SwingClient
import eu.milaren.bootstrap.Environment
import eu.milaren.broker.client.ConnectionManager

/**
 * Starts the broker client: `json [url]` reads commands on stdin, `swing [url]` opens the order tracker.
 */
object Main {
  def main(args: Array[String]): Unit = {
    val url = args.lift(1)
    args.headOption match {
      case Some("json") =>
        JsonClient.start(ConnectionManager.start(Environment("broker-client")), url)
      case Some("swing") =>
        val manager = ConnectionManager.start(Environment("broker-client"))
        // The connection manager starts on the calling thread, but the Swing client starts on the
        // event dispatch thread.
        SwingUtilities.invokeLater(new Runnable {
          override def run(): Unit = SwingClient.start(manager, url)
        })
      case _ =>
        System.err.println("Usage: Main json|swing [url]")
        sys.exit(2)
    }
  }
}
