/*
 * Starts a backoffice stub with two accounts, a gateway stub, a backoffice client, a real
 * OrderRouter and a connection manager once for the whole class. The tests then parse routing
 * documents and check which routes matchingRoutes returns for an order. A route whose constraints
 * fail is replaced by a broker-virtual address that names the reason. The automation route comes
 * first for a session that enables automation, unless the JMX switch turns it off. The router's
 * current context supplies gateway status and account routing tags, so start waits for both before
 * any test runs.
 */
package eu.milaren.broker.router

import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.util.UUID
import javax.management.ObjectName

import com.google.gson.JsonParser
import com.typesafe.config.ConfigFactory
import eu.milaren.backoffice.api.Client
import eu.milaren.bootstrap.Environment
import eu.milaren.broker.client.model.{OrderState, PlaceParameters}
import eu.milaren.broker.client.{ConnectionManager, OrderListener}
import eu.milaren.broker.model._
import org.joda.time.Instant
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import stubs.backoffice.Backoffice
import stubs.broker.BrokerGateway

/** Routing documents through RoutingInfo.parser and matchingRoutes, with a real OrderRouter as context. */
@TestInstance(Lifecycle.PER_CLASS)
class OrderRouterTest {
  /**
   * The configured automation-engine address, expected ahead of the gateway in automation
   * contexts.
   */
  private val automation = "broker://automation"
  private val dataDir = Files.createTempDirectory("router-test")
  private var backoffice: Backoffice = _
  private var gateway: BrokerGateway = _
  private var environment: Environment = _
  private var client: Client = _
  private var router: OrderRouter = _
  private var connections: ConnectionManager = _
  private var parser: RoutingInfo.Parser = _
  /**
   * Valid only after start, since it reads the gateway's port.
   */
  private def gw = s"tcp://localhost:${gateway.port}"

  /**
   * ACC-1 is tagged retail and ACC-2 pro, and the backoffice stub serves both from the data
   * directory. Both stubs start on port 0 and report the port they got, which the URLs below use.
   */
  @BeforeAll def start(): Unit = {
    Files.write(dataDir.resolve("accounts.jsonl"), java.util.Arrays.asList(
      """{"$type":"account","id":"ACC-1","legalEntity":"LE","preorderMarginCheck":false,"routingTags":["retail"]}""",
      """{"$type":"account","id":"ACC-2","legalEntity":"LE","preorderMarginCheck":false,"routingTags":["pro"]}"""))
    backoffice = Backoffice.start(0, dataDir)
    gateway = BrokerGateway.start(0, Map.empty)
    // Test settings are layered over the loaded default configuration. They point the backoffice
    // client at the stub and name the automation address.
    environment = Environment("router-test", ConfigFactory.parseString(
      s"""milaren.environment.data-dir = "$dataDir"
         |milaren.backoffice-client.url = "http://localhost:${backoffice.port}"
         |milaren.backoffice-client.akka.persistence.snapshot-store.local.dir = "$dataDir/snapshots"
         |milaren.order-router.automation-engine.address = "$automation"""".stripMargin)
      .withFallback(ConfigFactory.load()))
    client = Client(environment)
    // Only the session named auto enables automation, and currentContext("auto") uses it below.
    router = OrderRouter(environment, client.accountSettings, Map("auto" -> new SessionConfig { def enableAutomation = true }))
    connections = ConnectionManager.start(environment)
    // The router is passed as the connection listener for the gateway connection.
    connections.connect(gw, router, OrderListener.Empty)
    parser = RoutingInfo.parser(environment)
    // Until both conditions hold, routes would come back as unroutable or no-routing-tags.
    waitFor(router.currentContext.gatewayOnline(gw) && router.currentContext.routingTags("ACC-1").isDefined)
  }

  @AfterAll def stop(): Unit = {
    router.shutdown(); connections.shutdown(); client.shutdown(); gateway.stop(); backoffice.stop()
  }

  /**
   * Polls every 50 ms for up to 20 s, then asserts the condition once more so a timeout fails the
   * test.
   */
  private def waitFor(condition: => Boolean): Unit = {
    val deadline = System.currentTimeMillis + 20000
    while (!condition && System.currentTimeMillis < deadline) Thread.sleep(50)
    assertTrue(condition)
  }

  /**
   * Parses an instrument document allowing MARKET for DAY and LIMIT for DAY or GOOD_TILL_CANCEL.
   * It has one broker account, route-1, at address with the given constraints, plus any top-level
   * fields from more, which must end with a comma.
   */
  private def document(constraints: String, address: String = gw, more: String = "", from: RoutingInfo.Parser = parser) = from.parse(JsonParser.parseString(
    s"""{"availableOrderDurationTypes": {"MARKET": ["DAY"], "LIMIT": ["DAY", "GOOD_TILL_CANCEL"]}, $more
       | "brokerAccounts": [{"accountId": "route-1", "gatewayAddress": "$address", "gatewayName": "GW1", "providerName": "PROV",
       |   "accountName": "ACC1", "brokerAccount": "BA1", "brokerClientId": "C1", "constraints": {$constraints}}]}""".stripMargin)
    .getAsJsonObject)

  /**
   * The limits the tests break one at a time: quantity, gateway availability, account tag, side
   * and source.
   */
  private val rules = """"maxQuantity": 1000, "brokerAvailabilityRequired": true, "allowedTags": ["retail"],
                        | "forbiddenSide": "SELL", "forbiddenSources": ["ROBOTS", "WEB"]""".stripMargin
  /**
   * Ten units, buy, market, day: these pass every constraint in rules for ACC-1 from ATP.
   */
  private val market = PlaceParameters(10, Side.Buy, OrderType.Market, OrderDuration.Day)

  private def routes(info: RoutingInfo[RoutingContext], parameters: PlaceParameters = market, account: String = "ACC-1",
                     source: OrderSource = OrderSource.ATP, context: RoutingContext = router.currentContext) =
    info.matchingRoutes(context, Originator("trader", source), account, "EURUSD", parameters)

  private def addresses(found: Seq[OrderRoute]) = found.map(_.gatewayAddress)
  /**
   * The address matchingRoutes returns when a route's constraints reject the order.
   */
  private val unroutable = Seq("broker-virtual://unroutable")
  /**
   * Calls setAutomationEnabled on the platform MBean server. The bean is shared by the whole
   * process, so tests that turn it off turn it back on in finally.
   */
  private def switch(on: Boolean) = ManagementFactory.getPlatformMBeanServer.invoke(
    new ObjectName("eu.milaren.broker.router:type=DynamicConstraintService"), "setAutomationEnabled",
    Array[AnyRef](Boolean.box(on)), Array("boolean"))

  @Test def routesOnTheBrokerRouteOnlyWhenEveryConstraintHolds(): Unit = {
    val info = document(rules)
    // The name joins the provider, gateway and account names, and the broker account and client id
    // form the account info.
    val Seq(route) = routes(info)
    assertEquals(("PROV:GW1:ACC1", gw, BrokerAccount(Some("BA1"), Some("C1"))), (route.name, route.gatewayAddress, route.accountInfo))
    // Port 1 is not the connected gateway, and brokerAvailabilityRequired rejects it.
    assertEquals(unroutable, addresses(routes(document(rules, address = "tcp://localhost:1"))))
    // A quantity of 1000 equals maxQuantity and is rejected, so the quantity must stay below the
    // limit.
    assertEquals(unroutable, addresses(routes(info, market.copy(quantity = 1000))))
    assertEquals(unroutable, addresses(routes(info, market.copy(side = Side.Sell))))
    assertEquals(unroutable, addresses(routes(info, source = OrderSource.Robots)))
    assertEquals(unroutable, addresses(routes(info, source = OrderSource.Web)))
    // ACC-2 carries the pro tag, not the allowed retail one.
    assertEquals(unroutable, addresses(routes(info, account = "ACC-2")))
  }

  @Test def rejectsUnlistedTypesAndDurationsAndAccountsWithoutSettings(): Unit = {
    val info = document(rules)
    // Stop is not listed for the instrument. Limit is listed, but not with ImmediateOrCancel.
    // ACC-9 is not in the accounts file, so it has no routing tags.
    assertEquals(Seq("broker-virtual://unsupported-order-type"), addresses(routes(info, market.copy(orderType = OrderType.Stop(1)))))
    assertEquals(Seq("broker-virtual://unsupported-order-duration"),
      addresses(routes(info, market.copy(orderType = OrderType.Limit(1), duration = OrderDuration.ImmediateOrCancel))))
    assertEquals(Seq("broker-virtual://no-routing-tags"), addresses(routes(info, account = "ACC-9")))
  }

  @Test def routeTypesAndDurationsOverrideTheInstrumentsAndDropDisabledOrUnknownEntries(): Unit = {
    // The route's own list replaces the instrument's. DISABLED entries and the unknown PEG type
    // are dropped, and LIMIT, left with nothing, disappears, so a limit order is now unsupported.
    val info = document(""""availableOrderDurationTypes": {"MARKET": ["DAY", "DISABLED"], "LIMIT": ["DISABLED"], "PEG": ["DAY"]}""")
    assertEquals(Map(OrderType.Market -> Set(OrderDuration.Day)), info.allRoutes.last.typesAndDurations)
    assertEquals(Seq(gw), addresses(routes(info)))
    assertEquals(Seq("broker-virtual://unsupported-order-type"), addresses(routes(info, market.copy(orderType = OrderType.Limit(1)))))
  }

  @Test def documentWithoutBrokerAccountsGivesOnlyTheUnroutableRoute(): Unit = {
    val info = parser.parse(JsonParser.parseString("""{"availableOrderDurationTypes": {"MARKET": ["DAY"]}}""").getAsJsonObject)
    // No broker routes are parsed, so the order matches only the unroutable route.
    assertEquals((Seq.empty, unroutable), (info.allRoutes, addresses(routes(info))))
  }

  @Test def automationRouteComesFirstUntilSwitchedOffThroughJmx(): Unit = {
    val info = document(rules)
    assertEquals(Seq(gw), addresses(routes(info)))
    // Only the auto session's context puts the automation route ahead of the gateway.
    assertEquals(Seq(automation, gw), addresses(routes(info, context = router.currentContext("auto"))))
    switch(false)
    try assertEquals(Seq(gw), addresses(routes(info, context = router.currentContext("auto"))))
    finally switch(true)
  }

  @Test def aSecondParserIsSwitchedThroughTheSameJmxBean(): Unit = {
    // A parser made after the first still obeys the same bean, so the switch acts on every parser.
    val info = document("", from = RoutingInfo.parser(environment))
    switch(false)
    try assertEquals(Seq(gw), addresses(routes(info, context = router.currentContext("auto"))))
    finally switch(true)
  }

  @Test def automationRouteRequiringAnAccountTagSkipsAccountsWithoutTags(): Unit = {
    // With require-account-tag set, ACC-1, which has tags, still gets the automation route and
    // ACC-9 does not. The gateway route still matches ACC-9 because the constraints are empty.
    val info = document("", from = RoutingInfo.parser(Environment("router-test", ConfigFactory.parseString(
      "milaren.order-router.automation-engine.require-account-tag = true").withFallback(environment.config))))
    assertEquals(Seq(automation, gw), addresses(routes(info, context = router.currentContext("auto"))))
    assertEquals(Seq(gw), addresses(routes(info, account = "ACC-9", context = router.currentContext("auto"))))
  }

  @Test def intervalConstraintFollowsTheSchedule(): Unit = {
    val now = System.currentTimeMillis / 1000
    // PRE_MARKET runs from an hour ago to an hour ahead, and MAIN_SESSION from then to the stop
    // two hours ahead, so the current interval is PRE_MARKET. The string ends in a comma so it can
    // precede brokerAccounts in document.
    val schedule = s""""schedule": {"stop": ${now + 7200}, "intervals": [
      | {"feed": true, "sessionDate": "2026-01-01", "start": ${now - 3600}, "type": "PRE_MARKET", "availableOrderDurationTypes": {"MARKET": ["DAY"]}},
      | {"feed": true, "sessionDate": "2026-01-01", "start": ${now + 3600}, "type": "MAIN_SESSION", "availableOrderDurationTypes": {"MARKET": ["DAY"]}}]},""".stripMargin
    assertEquals(Seq(gw), addresses(routes(document(""""allowedIntervalTypes": ["PRE_MARKET"]""", more = schedule))))
    assertEquals(unroutable, addresses(routes(document(""""allowedIntervalTypes": ["MAIN_SESSION"]""", more = schedule))))
    // An interval constraint in a document without a schedule fails at parse time.
    assertThrows(classOf[IllegalArgumentException], () => document(""""allowedIntervalTypes": ["MAIN_SESSION"]"""))
  }

  @Test def placingOnAVirtualRouteRejectsTheOrderLocallyWithTheRoutesErrorCode(): Unit = {
    val parameters = market.copy(orderType = OrderType.Stop(1))
    // The Stop type gets the single unsupported-order-type virtual route.
    val Seq(route) = routes(document(rules), parameters)
    var status: Option[OrderStatus] = None
    val listener = new OrderListener {
      def orderUpdated(orderId: UUID, order: OrderState, receiveNanos: Option[Long]): Unit = status = Some(order.status)
      def modificationRejected(orderId: UUID, newModificationId: UUID, currentModificationId: UUID, timestamp: EventTimestamp,
                               reject: ErrorInfo, receiveNanos: Option[Long]): Unit = ()
      def orderRemoved(orderId: UUID, receiveNanos: Option[Long]): Unit = ()
    }
    // Connects to the virtual address and places the order there; the listener records the last
    // status reported for it.
    connections.connect(route.gatewayAddress, router, listener).placeOrder(UUID.randomUUID, Originator("trader", OrderSource.ATP),
      Instant.now, route.accountInfo, "ACC-1", "EURUSD", parameters, listener)
    assertEquals(Some(ErrorCode.UnsupportedOrderType), status.collect { case OrderStatus.Rejected(error) => error.code })
  }
}
