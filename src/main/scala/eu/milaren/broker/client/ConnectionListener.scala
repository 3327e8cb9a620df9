/*
 * Callbacks for a connection's state, keyed by address: implementers must handle state changes,
 * while heartbeat responses default to a no-op. Being sealed, ConnectionState lets matches over
 * its five cases be checked for exhaustiveness.
 */
package eu.milaren.broker.client

import com.typesafe.scalalogging.StrictLogging
import eu.milaren.broker.client.ConnectionListener.ConnectionState

trait ConnectionListener {
  def connectionStateChanged(address: String, state: ConnectionState): Unit

  def heartbeatResponseReceived(address: String, delta: Long): Unit = {}
}

object ConnectionListener {

  /**
   * Sealed, so every case is declared in this file.
   */
  sealed trait ConnectionState

  object ConnectionState {

    case class Disconnected(reason: String) extends ConnectionState

    case class Maintenance(server: String, reason: String) extends ConnectionState

    case class CounterpartyOffline(server: String, reason: String) extends ConnectionState

    case class Online(server: String) extends ConnectionState

    case object Closed extends ConnectionState

  }

  /**
   * Listener that discards all events.
   */
  object Empty extends ConnectionListener with StrictLogging {
    def connectionStateChanged(address: String, state: ConnectionState): Unit = {}

    override def heartbeatResponseReceived(address: String, delta: Long): Unit = {}
  }

}
