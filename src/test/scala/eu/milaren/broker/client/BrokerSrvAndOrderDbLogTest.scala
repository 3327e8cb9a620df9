package eu.milaren.broker.client

import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

import eu.milaren.broker.client.ConnectionListener.ConnectionState
import eu.milaren.broker.client.model.{ModificationAction, OrderState, PlaceParameters}
import eu.milaren.broker.model._
import eu.milaren.logshipper.LogServerTesting._
import org.joda.time.Instant
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import stubs.broker.BrokerGateway
import stubs.logserver.LogServer

/** broker:// addresses and the order-DB log; the SRV records are those of stubs/dns/dnsmasq.conf. */
class BrokerSrvAndOrderDbLogTest {
  /**
   * Filled by the listeners below and drained in test order by next.
   */
  private val states = new LinkedBlockingQueue[ConnectionState]
  private val orders = new LinkedBlockingQueue[OrderState]
  private val connectionListener = new ConnectionListener {
    def connectionStateChanged(address: String, state: ConnectionState): Unit = states.put(state)
  }
  private val orderListener = new OrderListener {
    def orderUpdated(orderId: UUID, order: OrderState, receiveNanos: Option[Long]): Unit = orders.put(order)
    def modificationRejected(orderId: UUID, newModificationId: UUID, currentModificationId: UUID, timestamp: EventTimestamp,
                             reject: ErrorInfo, receiveNanos: Option[Long]): Unit = ()
    def orderRemoved(orderId: UUID, receiveNanos: Option[Long]): Unit = ()
  }
  private val originator = Originator("tester", OrderSource.Other)

  /**
   * poll returns null after 20 seconds without an element, and Option turns that into a test
   * failure.
   */
  private def next[A](queue: LinkedBlockingQueue[A]): A = Option(queue.poll(20, SECONDS)).getOrElse(fail("Timed out"))

  /**
   * Places a one-unit EURUSD day buy under a fresh id and returns the id, so log lines can be
   * matched to the order.
   */
  private def place(connection: Connection, orderType: OrderType): UUID = {
    val id = UUID.randomUUID
    connection.placeOrder(id, originator, Instant.now, BrokerAccount(Some("broker-account"), None), "account", "EURUSD",
      PlaceParameters(BigDecimal(1), Side.Buy, orderType, OrderDuration.Day), orderListener)
    id
  }

  /**
   * The gateway starts before the manager and stops after it. finally runs both shutdowns even
   * when the test body throws. environmentSettings goes to environment, so each test can add its
   * own configuration.
   */
  private def withStandIns(environmentSettings: String)(test: ConnectionManager => Unit): Unit = {
    val gateway = BrokerGateway.start(15001, Map("EURUSD" -> BigDecimal("1.0850")))
    val manager = ConnectionManager.start(environment(environmentSettings))
    try test(manager)
    finally {
      manager.shutdown()
      gateway.stop()
    }
  }

  @Test
  def aBrokerUrlConnectsWhereItsSrvRecordPoints(): Unit = withStandIns("") { manager =>
    val connection = manager.connect("broker://broker.test", connectionListener, orderListener)
    assertTrue(next(states).isInstanceOf[ConnectionState.Online])
    place(connection, OrderType.Market)
    // Order states may arrive before the fill, so states are taken until one is Filled; each take
    // can still time out.
    while (next(orders).status != OrderStatus.Filled) ()
  }

  @Test
  def aNameWithoutSrvRecordIsDisconnectedWithTheLookupErrorAndRetried(): Unit = withStandIns("") { manager =>
    manager.connect("broker://missing.test", connectionListener, orderListener)
    // Two Disconnected states in a row show the connection is retried after the failed lookup.
    // Each reason names the SRV query, _broker2._tcp followed by the host.
    for (_ <- 1 to 2) next(states) match {
      case ConnectionState.Disconnected(reason) => assertTrue(reason.contains("_broker2._tcp.missing.test"), reason)
      case other => fail(s"$other")
    }
  }

  @Test
  def placeReplaceAndLocalRejectReachTheOrderDbLog(): Unit = {
    // The log server writes what it receives under this folder, which received reads back.
    val folder = Files.createTempDirectory("orderdb")
    val server = LogServer.start(15002, folder.toFile)
    // Enables the order-DB log and points it at orderdb.test. The log server is stopped in the
    // outer finally, after the manager and gateway.
    try withStandIns("milaren.broker-client.orderdb { enabled = true, address = orderdb.test }") { manager =>
      val online = manager.connect("broker://broker.test", connectionListener, orderListener)
      assertTrue(next(states).isInstanceOf[ConnectionState.Online])
      // A buy limit at 1.05 is below the gateway's 1.0850 price, and the test then waits for the
      // order to show as Working before replacing it.
      val placed = place(online, OrderType.Limit(BigDecimal("1.05")))
      val working = Iterator.continually(next(orders)).find(_.status == OrderStatus.Working).get
      // The replace names the working state's first modification id as the current one.
      online.modify(placed, originator, Instant.now, UUID.randomUUID, working.modificationIds.head,
        ModificationAction.Replace(BigDecimal(2), None, None, allowEmulation = false, None), orderListener)
      // This places on the connection to missing.test, whose lookup fails; the test then expects
      // an OrderStateUpdate for that order in the log.
      val rejected = place(manager.connect("broker://missing.test", connectionListener, orderListener), OrderType.Market)

      // A line counts when it starts with the record kind and contains the order id.
      def logged(kind: String, id: UUID) = received(folder).exists(line => line.startsWith(kind) && line.contains(id.toString))
      eventually(logged("InitialOrderParameters", placed), s"the place of $placed; got ${received(folder)}")
      eventually(logged("ModificationRequest", placed), s"the replace of $placed; got ${received(folder)}")
      eventually(logged("OrderStateUpdate", rejected), s"the local reject of $rejected; got ${received(folder)}")
    } finally server.stop()
  }
}
