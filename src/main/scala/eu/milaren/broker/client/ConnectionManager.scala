package eu.milaren.broker.client

import eu.milaren.bootstrap.Environment

trait ConnectionManager {

  /**
    * Connect to a given broker address
    *
    * @param uri                broker address
    * @param connectionListener handler for connection events
    * @param orderListener      handler for order events
    * @return connection
    */
  def connect(uri: String, connectionListener: ConnectionListener, orderListener: OrderListener): Connection

  def shutdown(): Unit

}

object ConnectionManager {
  /**
   * Builds a new manager on every call and returns the transport type, not this trait.
   */
  def start(environment: Environment): impl.transport.ConnectionManager = {
    new impl.transport.ConnectionManager(environment)
  }
}
