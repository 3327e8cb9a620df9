/*
 * Writes order-DB log records the way the client does, through Converters or the OdbRecords
 * helpers. It then reads them back with BrokerConversions.convertUpdate and asserts that each
 * yields exactly one model update carrying the same fields. The fixtures fill many optional
 * fields, so a field dropped on either side shows up as a mismatch.
 */
package eu.milaren.broker.client.impl

import java.net.InetAddress
import java.util.UUID

import eu.milaren.broker.client.impl.OdbRecords._
import eu.milaren.broker.client.impl.transport.Converters
import eu.milaren.broker.client.model.{ModificationAction, PlaceParameters}
import eu.milaren.broker.model._
import eu.milaren.orderdb.model.broker._
import eu.milaren.orderdb.proto.broker.Update
import org.joda.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Order-DB log records written as ODBClient writes them, read back through BrokerConversions.convertUpdate. */
class BrokerConversionsTest {
  /**
   * Scala evaluates UUID.randomUUID() once for each name in this form, so the four ids differ.
   */
  private val orderId, newId, ocoGroup, parentId = UUID.randomUUID()
  /**
   * A fixed instant with a millisecond part, so precision lost in the round trip would show.
   */
  private val time = new Instant(1700000000123L)
  private val originator = Originator("trader", OrderSource.Web, Some("module@host"), Some("tag"), Some(InetAddress.getByName("10.1.2.3")))
  private val error = ErrorInfo(ErrorGroup.MilarenOrderCheck, ErrorCode.InvalidPrice, "bad price", "price 1.5 off the grid")

  @Test def placeRequest(): Unit = {
    val account = BrokerAccount(Some("acc"), None)
    val duration = OrderDuration.GoodTillTime(new Instant(1800000000456L))
    val parameters = PlaceParameters(BigDecimal("12.5"), Side.Sell, OrderType.StopLimit(BigDecimal("101.25"), BigDecimal("100")),
      duration, ocoGroup = Some(ocoGroup), parentOrder = Some(ParentOrder(parentId, 2)), clientTag = Some("ct"))
    val place = Place(orderId, originator, time, account, "M-1", "XETR:SAP", parameters, null)
    // The gateway address passed here comes back as the second field of InitialOrderParameters.
    val written = record(new Update().setPlaceRequest(Converters.convertPlaceRequest(place, "tcp://broker:1")))
    assertEquals(Seq(InitialOrderParameters(orderId, "tcp://broker:1", originator, "M-1", account, "XETR:SAP",
      parameters.orderType, parameters.quantity, Side.Sell, duration, Some(ocoGroup), None, Some(parentId), Some("ct"), time)),
      read(written))
  }

  @Test def modificationRequest(): Unit = {
    // The test expects allowEmulation = true on the request to read back as emulated = false, and
    // the client tag ct2 to survive.
    val replace = ModificationAction.Replace(BigDecimal("7"), Some(BigDecimal("99.5")), None, allowEmulation = true, None, Some("ct2"))
    val written = record(new Update().setModificationRequest(
      Converters.convertModificationRequest(Modify(orderId, originator, time, newId, orderId, replace, null))))
    assertEquals(Seq(ModificationRequest(orderId, newId, orderId, originator, EventTimestamp.local(time),
      ModificationRequest.Type.Replace(BigDecimal("7"), Some(BigDecimal("99.5")), None, None, emulated = false, Some("ct2")), None)),
      read(written))
  }

  /**
   * The reject comes back as version 1, with the order id as its only modification id and empty
   * emulation flags.
   */
  @Test def internalOrderReject(): Unit =
    assertEquals(Seq(OrderStateUpdate(orderId, 1, orderId, OrderType.Limit(BigDecimal("3.75")), BigDecimal("40"),
      OrderStatus.Rejected(error), EventTimestamp.local(time), None, None, None, None, Some(OrderEmulationFlags.empty))),
      read(OdbRecords.internalOrderReject(orderId, OrderType.Limit(BigDecimal("3.75")), BigDecimal("40"), time, error)))

  @Test def modificationReject(): Unit =
    assertEquals(Seq(ModificationReject(orderId, newId, orderId, EventTimestamp.local(time), error)),
      read(internalModificationReject(orderId, newId, orderId, time, error)))
}
