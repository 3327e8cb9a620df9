/*
 * Builds fixed pseudo-routes for orders that no real broker can take. Each carries a virtual
 * broker id and an error code, plus a placeholder OrderRoute with a random id. It also makes a
 * VirtualConnection, given a reject built from that code and a fixed reject for modifications. all
 * lists four of them; AutomationSkipped shares Unroutable's broker id and code but is left out.
 */
package eu.milaren.broker.router.impl

import java.util.UUID

import eu.milaren.broker.client.ConnectionListener
import eu.milaren.broker.client.OrderListener
import eu.milaren.broker.client.impl.ODBClient
import eu.milaren.broker.client.impl.VirtualConnection
import eu.milaren.broker.model.BrokerAccount
import eu.milaren.broker.model.ErrorCode
import eu.milaren.broker.model.ErrorGroup
import eu.milaren.broker.model.ErrorInfo

private[broker] class InvalidRoute(val brokerId: String, val errorCode: ErrorCode) {
  /**
   * Drawn per instance, so AutomationSkipped and Unroutable get distinct route ids despite equal
   * broker ids.
   */
  val routeId = UUID.randomUUID().toString()
  val route: OrderRoute = OrderRoute(routeId, brokerId, "UNROUTABLE", "VIRTUAL", "DEFAULT", false, false, BrokerAccount(None, None), Seq.empty, Map.empty)

  def newConnection(orderdbClient: ODBClient, listener: ConnectionListener, orderListener: OrderListener, moduleName: String) = {
    val reject = ErrorInfo.default(ErrorGroup.MilarenGeneral, errorCode)
    // The same for every pseudo-route, whatever its error code.
    val modificationReject = ErrorInfo.unsafe(ErrorGroup.MilarenGeneral, ErrorCode.Other, "Modification isn't supported on unroutable broker")
    new VirtualConnection(orderdbClient, listener, orderListener, brokerId, reject, modificationReject, moduleName)
  }
}

private[broker] object InvalidRoute {
  def all: Seq[InvalidRoute] = Seq(Unroutable, UnsupportedOrderType, UnsupportedOrderDuration, MissingAccountTags)
}

private[broker] object Unroutable extends InvalidRoute("broker-virtual://unroutable", ErrorCode.NoMatchingRoutes)
private[broker] object UnsupportedOrderType extends InvalidRoute("broker-virtual://unsupported-order-type", ErrorCode.UnsupportedOrderType)
private[broker] object UnsupportedOrderDuration extends InvalidRoute("broker-virtual://unsupported-order-duration", ErrorCode.UnsupportedDuration)
private[broker] object MissingAccountTags extends InvalidRoute("broker-virtual://no-routing-tags", ErrorCode.DataMissing)
private[broker] object AutomationSkipped extends InvalidRoute(Unroutable.brokerId, Unroutable.errorCode)
