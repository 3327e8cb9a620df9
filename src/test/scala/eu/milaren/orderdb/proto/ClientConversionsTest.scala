/*
 * request and response convert a model message to protostuff and back, then require the result to
 * equal the original. They also serialize the proto and the proto rebuilt from that result, and
 * require identical bytes. Comparing bytes exposes a field that is dropped or altered in either
 * direction, even where the models would still compare equal. The type ascriptions pick which
 * overload of convertRequest or convertResponse runs. The order case fills as many fields as it
 * can, mixing Some and None, so that each optional branch is crossed.
 */
package eu.milaren.orderdb.proto

import java.util.UUID

import eu.milaren.broker.model._
import eu.milaren.orderdb.model.client._
import eu.milaren.orderdb.proto.ClientConversions._
import io.protostuff.{LinkedBuffer, Message, ProtobufIOUtil}
import org.joda.time.Instant
import org.junit.jupiter.api.Assertions.{assertArrayEquals, assertEquals}
import org.junit.jupiter.api.Test

import scala.collection.immutable.TreeMap

/** Each order-DB client request and server response kind: model -> proto -> model equal, and proto -> model -> proto unchanged. */
class ClientConversionsTest {
  /**
   * In `val id, other = ...` the right side is evaluated once per name, so the two UUIDs differ
   * and swapping them in a conversion would be caught.
   */
  private val id, other = UUID.randomUUID()
  /**
   * The time has 123 ms past the second, so a conversion that dropped milliseconds would break
   * equality.
   */
  private val time = new Instant(1700000000123L)

  /**
   * The 512-byte LinkedBuffer is only the starting chunk; protostuff links more chunks for larger
   * messages.
   */
  private def bytes[T <: Message[T]](message: T) = ProtobufIOUtil.toByteArray(message, message.cachedSchema(), LinkedBuffer.allocate(512))

  private def request(requestId: Option[Int], r: ClientRequest): Unit = {
    val model = ClientMessage(requestId, r)
    val proto: client.ClientMessage = convertRequest(model)
    val back: ClientMessage = convertRequest(proto)
    assertEquals(model, back)
    // The rebuilt proto is serialized with the same schema, so any difference between the two byte
    // arrays is a difference in content.
    assertArrayEquals(bytes(proto), bytes(convertRequest(back)))
  }

  private def response(r: ServerResponse): Unit = {
    // Every response uses request id Some(7), so the tests differ only in the response itself.
    val model = ServerMessage(Some(7), r)
    val proto: client.ServerMessage = convertResponse(model)
    val back: ServerMessage = convertResponse(proto)
    assertEquals(model, back)
    assertArrayEquals(bytes(proto), bytes(convertResponse(back)))
  }

  /**
   * The request tests cover both Some and None request ids.
   */
  @Test def orderStatusRequest(): Unit = request(Some(3), ClientRequest.OrderStatusRequest(id))
  @Test def subscriptionRequest(): Unit = request(None, ClientRequest.SubscriptionRequest(Accounts.Specific(Set("M-1", "M-2")), includeAutomationOrders = true, 100))
  @Test def archiveRequest(): Unit = request(Some(4), ClientRequest.ArchiveRequest(Accounts.All, includeAutomationOrders = false, 50, time, time.plus(86400000L)))
  @Test def dependentOrderSubscriptionRequest(): Unit = request(Some(5), ClientRequest.DependentOrderSubscriptionRequest)

  @Test def heartbeat(): Unit = response(ServerResponse.Heartbeat(time))
  @Test def snapshotStart(): Unit = response(ServerResponse.SnapshotStart(20))
  @Test def snapshotEnd(): Unit = response(ServerResponse.SnapshotEnd(18, 40, 20))
  @Test def unknownOrder(): Unit = response(ServerResponse.UnknownOrder(id))
  @Test def triggerOcoGroup(): Unit = response(TriggerOcoGroup(OcoGroup(id, "M-1")))
  @Test def removeOcoGroup(): Unit = response(RemoveOcoGroup(OcoGroup(id, "M-1")))
  @Test def triggerIfDone(): Unit = response(TriggerIfDone(id, TriggerIfDone.Action.Terminate))
  @Test def removeIfDone(): Unit = response(RemoveIfDone(id))

  /**
   * id and other appear in different fields, such as order id and connection id, so a mixed-up
   * mapping between two UUID fields would fail equality.
   */
  @Test def order(): Unit = {
    val originator = Originator("trader", OrderSource.Excel, module = Some("excel@pc"))
    val error = ErrorInfo(ErrorGroup.Counterparty, ErrorCode.UnableToModify, "cannot modify", "order is filled")
    // Replace mixes defined and empty optional decimals, so both branches of each decimal
    // conversion are exercised.
    val replace = ModificationRequest.Type.Replace(BigDecimal("10"), Some(BigDecimal("99.125")), None, Some(BigDecimal("0.5")),
      emulated = false, Some("tag-2"))
    response(OrderInfo(id, time, 3, EventTimestamp.counterparty(time.plus(5), time.plus(2)), time.plus(4), other, "tcp://broker:1",
      originator, "M-1", BrokerAccount(Some("acc"), Some("client-9")), "XETR:SAP", Some(other), None, Some(id), Some("tag"),
      OrderEmulationFlags.empty, OrderType.Limit(BigDecimal("99.5")), OrderDuration.GoodTillTime(time.plus(3600000L)), Side.Buy,
      BigDecimal("12.5"), OrderStatus.Working, Some("EX-1"), None, Some("CP-1"), Some(BigDecimal("15")), Some(BigDecimal("100")), None,
      None, TreeMap(0 -> Fill(EventTimestamp.local(time), BigDecimal("2.5"), BigDecimal("99.5"), 1)),
      Map(other -> ModificationRequest(id, ModificationRequest.Status.Rejected(error), time, EventTimestamp.local(time), originator, replace))))
  }
}
