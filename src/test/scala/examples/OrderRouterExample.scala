/*
 * Reads a routing document named by args(0) and builds an OrderRouter on the backoffice account
 * settings. It connects once to each distinct gateway address, passing the router as the
 * connection listener and printer as the order listener. It waits up to 15 seconds for every
 * gateway to be online and for ACC1's routing tags to be known, then prints the routes that match
 * six order variants. It places one order on the first route that matches. Finally it shuts
 * everything down and exits the JVM.
 */
package examples

import java.nio.file.{Files, Paths}
import java.util.UUID

import com.google.gson.JsonParser
import eu.milaren.backoffice.api.Client
import eu.milaren.bootstrap.Environment
import eu.milaren.broker.client.model.{OrderState, PlaceParameters}
import eu.milaren.broker.client.{ConnectionManager, OrderListener}
import eu.milaren.broker.model._
import eu.milaren.broker.router.{OrderRouter, RoutingInfo}
import org.joda.time.Instant

/**
 * The caller's part of the order router: account settings from the backoffice, the router as the ConnectionListener of
 * each gateway of a routing document, the routes of a few orders, and one order placed on the route chosen.
 * Argument: the routing document (a JSON file).
 */
object OrderRouterExample {
  def main(args: Array[String]): Unit = {
    val environment = Environment("order-router-example")
    val backoffice = Client(environment)
    // The router takes account settings from the backoffice client, which the wait below relies on
    // for ACC1's routing tags.
    val router = OrderRouter(environment, backoffice.accountSettings)
    val manager = ConnectionManager.start(environment)
    val printer = new OrderListener {
      // Only status changes are printed; rejected modifications and removals are ignored.
      def orderUpdated(orderId: UUID, order: OrderState, receiveNanos: Option[Long]): Unit = println(s"order $orderId: ${order.status}")
      def modificationRejected(orderId: UUID, newModificationId: UUID, currentModificationId: UUID, timestamp: EventTimestamp,
                               reject: ErrorInfo, receiveNanos: Option[Long]): Unit = ()
      def orderRemoved(orderId: UUID, receiveNanos: Option[Long]): Unit = ()
    }
    val info = RoutingInfo.parser(environment).parse(JsonParser.parseString(new String(Files.readAllBytes(Paths.get(args(0))), "UTF-8")).getAsJsonObject)
    // Several routes can share a gateway, so the addresses are made distinct first, giving one
    // connection per address.
    val gateways = info.allRoutes.map(_.gatewayAddress).distinct.map(address => address -> manager.connect(address, router, printer)).toMap

    val deadline = System.currentTimeMillis + 15000
    // The loop ends as soon as everything is ready, or at the deadline. Either way the program
    // goes on, so routes may be printed from an incomplete context.
    while (!(gateways.keys.forall(router.currentContext.gatewayOnline) && router.currentContext.routingTags("ACC1").isDefined)
      && System.currentTimeMillis < deadline) Thread.sleep(100)

    val buy = PlaceParameters(10, Side.Buy, OrderType.Market, OrderDuration.Day)
    // Each variant changes one thing from buy: the source, side, order type or duration. ACC9 is
    // another account entirely.
    val orders = Seq(
      ("ACC1", OrderSource.ATP, buy),
      ("ACC1", OrderSource.Web, buy),
      ("ACC1", OrderSource.ATP, buy.copy(side = Side.Sell)),
      ("ACC1", OrderSource.ATP, buy.copy(orderType = OrderType.Stop(1))),
      ("ACC1", OrderSource.ATP, buy.copy(orderType = OrderType.Limit(1), duration = OrderDuration.ImmediateOrCancel)),
      ("ACC9", OrderSource.ATP, buy))
    for ((account, source, parameters) <- orders) {
      val routes = info.matchingRoutes(router.currentContext, Originator("trader", source), account, "EURUSD", parameters)
      println(s"$account $source ${parameters.side} ${parameters.orderType}/${parameters.duration} ${parameters.quantity}: " +
        routes.map(route => s"${route.name} at ${route.gatewayAddress}").mkString(", "))
    }

    // head throws if no route matches this order in the current context.
    val route = info.matchingRoutes(router.currentContext, Originator("trader", OrderSource.ATP), "ACC1", "EURUSD", buy).head
    // The default given to getOrElse is evaluated only on a miss, so a new connection is opened
    // just when the route's gateway was not connected above.
    val connection = gateways.getOrElse(route.gatewayAddress, manager.connect(route.gatewayAddress, router, printer))
    connection.placeOrder(UUID.randomUUID, Originator("trader", OrderSource.ATP), Instant.now, route.accountInfo, "ACC1", "EURUSD", buy, printer)
    // The pause lets order updates for the placed order print before shutdown.
    Thread.sleep(1000)
    router.shutdown()
    manager.shutdown()
    backoffice.shutdown()
    // sys.exit ends the JVM even if threads started by the clients are still running.
    sys.exit(0)
  }
}
