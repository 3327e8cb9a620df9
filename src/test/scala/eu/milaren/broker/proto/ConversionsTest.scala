/*
 * Round-trips model values through the protostuff order-update messages and their wire bytes. Each
 * test builds messages with the implicit model-to-proto conversions from Conversions and writes
 * and re-reads them with throughWire. It then converts the read fields back with the fromProto
 * helpers and expects the values it started with. Decimals are checked in both the current
 * encoding and the old one.
 */
package eu.milaren.broker.proto

import java.net.InetAddress
import java.util.UUID

import eu.milaren.broker.model
import eu.milaren.broker.model.{ErrorCode, ErrorGroup, MacAddress}
import eu.milaren.commons.protobuf.{Conversions => DecimalConversions}
import io.protostuff.{LinkedBuffer, ProtobufIOUtil}
import org.joda.time.Instant
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

/** Model <-> protostuff conversions of an order update, through its wire bytes. */
class ConversionsTest {
  import Conversions._

  /**
   * Serialises with the message as its own schema and merges the bytes into a fresh instance, so
   * only what survives the wire is asserted.
   */
  private def throughWire(update: OrderUpdate): OrderUpdate = {
    val read = new OrderUpdate
    ProtobufIOUtil.mergeFrom(ProtobufIOUtil.toByteArray(update, update, LinkedBuffer.allocate(512)), read, read)
    read
  }

  @Test def orderUpdateRoundTrip(): Unit = {
    val ids = Seq(UUID.randomUUID(), UUID.randomUUID())
    val rejected = model.OrderStatus.Rejected(model.ErrorInfo(ErrorGroup.MilarenOrderCheck, ErrorCode.InvalidQuantity, "client", "internal"))
    val time = model.EventTimestamp(new Instant(1000L), Some(new Instant(2000L)))
    // The three pairs cover a stop limit, a trailing stop without its optional value and an
    // iceberg, along with a status carrying an error payload.
    for ((orderType, status) <- Seq[(model.OrderType, model.OrderStatus)](
      model.OrderType.StopLimit(BigDecimal("1.25"), BigDecimal(2)) -> model.OrderStatus.Working,
      model.OrderType.TrailingStop(BigDecimal("0.5"), None) -> model.OrderStatus.Filled,
      model.OrderType.Iceberg(BigDecimal(4), BigDecimal(2), 100L) -> rejected)) {
      val state = new OrderUpdate.OrderState(orderType, BigDecimal("-12.500"), status, time)
        .setModificationIdChainList(ids.map(convertUUID).asJava)
        .setOcoGroup(Some(ids.head): Option[UUID])
      // The last id is the order id and the first is the OCO group, and both form the modification
      // chain.
      val read = throughWire(new OrderUpdate(ids.last).setDeltaUpdate(new OrderUpdate.DeltaUpdate(state)
        .addFillUpdate(new OrderUpdate.FillUpdate(0, BigDecimal(1000), BigDecimal("0.001"), time))))
      val delta = read.getDeltaUpdate
      val fill = delta.getFillUpdate(0)
      assertEquals(ids.last, convertUUID(read.getOrderId))
      assertEquals(ids, delta.getStateUpdate.getModificationIdChainList.asScala.map(convertUUID))
      assertEquals(Some(ids.head), convertOptUUID(delta.getStateUpdate.getOcoGroup))
      assertEquals(orderType, orderTypeFromProto(delta.getStateUpdate.getType))
      assertEquals(status, statusFromProto(delta.getStateUpdate.getStatus))
      // Scala BigDecimal equality compares numeric value, so this passes whatever scale -12.500
      // comes back with.
      assertEquals(BigDecimal("-12.5"), convertDecimal(delta.getStateUpdate.getQuantity))
      assertEquals((BigDecimal(1000), BigDecimal("0.001"), time),
        (convertDecimal(fill.getQuantity), convertDecimal(fill.getPrice), eventTimestampFromProto(fill.getTime)))
    }
  }

  @Test def placeParametersRoundTrip(): Unit = {
    val originator = model.Originator("ann", model.OrderSource.Web, Some("module"), None,
      Some(InetAddress.getByName("10.1.2.3")), Some(MacAddress.forString("01:02:03:04:05:06")))
    val duration = model.OrderDuration.GoodTillTime(new Instant(1234567890000L))
    val parameters = new OrderUpdate.PlaceParameters().setOriginator(originator).setBrokerAccount(model.BrokerAccount(Some("main"), None))
      .setAccount("ACC1").setInstrument("EURUSD").setSide(model.Side.Sell).setDuration(duration).setTime(5L)
    // The ascriptions widen the case objects to their base types, so the conversions for those
    // types apply.
    val snapshot = new OrderUpdate.Snapshot(parameters, new OrderUpdate.OrderState(model.OrderType.Market: model.OrderType,
      BigDecimal(1), model.OrderStatus.Accepted: model.OrderStatus, model.EventTimestamp(new Instant(5L), None)))
    val read = throughWire(new OrderUpdate(UUID.randomUUID()).setSnapshot(snapshot)).getSnapshot.getPlaceParameters
    assertEquals(originator, originatorFromProto(read.getOriginator))
    assertEquals(duration, durationFromProto(read.getDuration))
    assertEquals((model.BrokerAccount(Some("main"), None), model.Side.Sell),
      (brokerInfoFromProto(read.getBrokerAccount), sideFromProto(read.getSide)))
  }

  @Test def decimalForms(): Unit =
    // Covers a negative number, a negative scale (1E+3), a 25-digit value and zero.
    for (value <- Seq(BigDecimal("-128"), BigDecimal("1E+3"), BigDecimal("123456789012345678901234.5"), BigDecimal(0))) {
      assertEquals(value, convertDecimal(convertDecimal(value)))
      // the old form (oldValue, oldScale) is read when value and scale are absent
      if (value.precision <= 18) assertEquals(value, convertDecimal(DecimalConversions.decimalToOldProto(value.underlying)))
    }
}
