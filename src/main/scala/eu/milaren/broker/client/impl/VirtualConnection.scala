/*
 * Provides a broker connection with no real link behind it, reporting itself online when built and
 * closed when closed. It hands its order and modification reject errors to RejectingConnection.
 * The companion recognizes virtual URIs by prefix and builds connections: an InvalidRoute whose
 * brokerId equals the full URI supplies its own connection, otherwise a VirtualConnection gets
 * generic reject errors.
 */
package eu.milaren.broker.client.impl

import eu.milaren.broker.client.{ConnectionListener, OrderListener}
import eu.milaren.broker.client.ConnectionListener.ConnectionState
import eu.milaren.broker.model.{ErrorCode, ErrorGroup, ErrorInfo}
import eu.milaren.broker.router.impl.InvalidRoute

class VirtualConnection(
  orderdbClient: ODBClient,
  listener: ConnectionListener,
  orderListener: OrderListener,
  brokerId: String,
  orderReject: ErrorInfo,
  modificationReject: ErrorInfo,
  moduleName: String
) extends RejectingConnection(
  orderdbClient, orderListener, brokerId, orderReject, modificationReject, moduleName
) {
  // Reported as online once built, since there is no real link to wait for.
  listener.connectionStateChanged(brokerId, ConnectionState.Online("<virtual broker>"))

  override def close(): Unit = {
    // No resources are held, so closing only reports the state change.
    listener.connectionStateChanged(brokerId, ConnectionState.Closed)
  }
}

object VirtualConnection {
  def isVirtualUri(uri: String) = uri.startsWith("broker-virtual://")

  /**
   * The URI is not checked with isVirtualUri here, and the whole URI, prefix included, becomes the
   * broker id.
   */
  def create(
    uri: String,
    orderdbClient: ODBClient,
    listener: ConnectionListener,
    orderListener: OrderListener,
    moduleName: String
  ) = InvalidRoute.all
    .find(_.brokerId == uri)
    .map(_.newConnection(
      orderdbClient,
      listener,
      orderListener,
      moduleName
    )).getOrElse(new VirtualConnection(
      orderdbClient,
      listener,
      orderListener,
      uri,
      ErrorInfo.unsafe(
        ErrorGroup.MilarenGeneral,
        ErrorCode.Other,
        "Unable to place new order on virtual broker"
      ),
      ErrorInfo.unsafe(
        ErrorGroup.MilarenGeneral,
        ErrorCode.Other,
        "Modification isn't supported on virtual broker"
      ),
      moduleName
    ))
}
