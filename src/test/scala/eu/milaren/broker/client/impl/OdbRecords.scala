/*
 * Builds order-DB log bytes in protobuf form and reads them back as the order DB does, so tests
 * can compare model values on both ends. record and read are the two ends. The two reject builders
 * fill the proto messages field by field and rely on the implicit model-to-proto conversions from
 * Conversions.
 */
package eu.milaren.broker.client.impl

import java.util.UUID

import eu.milaren.broker.model.{ErrorInfo, EventTimestamp, OrderStatus, OrderType}
import eu.milaren.broker.proto.{ModificationReject, OrderUpdate}
import eu.milaren.broker.proto.Conversions._
import eu.milaren.orderdb.proto.BrokerConversions
import eu.milaren.orderdb.proto.broker.Update
import eu.milaren.orderdb.{model => odb}
import io.protostuff.{LinkedBuffer, ProtobufIOUtil}
import org.joda.time.Instant

import scala.collection.JavaConverters._

/**
 * Order-DB log records as ODBClient's LogshipperClient writes them (its class is private, so its
 * proto calls for the two internal rejects are repeated here), and read back as the order DB reads them.
 */
object OdbRecords {
  /**
   * The 512 bytes are only the first buffer chunk; protostuff links further chunks for larger
   * messages.
   */
  def record(update: Update): Array[Byte] = ProtobufIOUtil.toByteArray(update, update, LinkedBuffer.allocate(512))

  def read(record: Array[Byte]): Seq[odb.broker.Update] = {
    val update = new Update()
    // As in record, the message serves as its own schema.
    ProtobufIOUtil.mergeFrom(record, update, update)
    BrokerConversions.convertUpdate(update)
  }

  def internalOrderReject(orderId: UUID, orderType: OrderType, quantity: BigDecimal, timestamp: Instant, error: ErrorInfo): Array[Byte] = {
    // The chain holds only the order id and the version is 1, so the reject reads as the order's
    // first state.
    val state = new OrderUpdate.OrderState().setModificationIdChainList(List(convertUUID(orderId)).asJava)
      .setType(orderType).setQuantity(quantity).setStatus(OrderStatus.Rejected(error))
      .setLastUpdate(EventTimestamp.local(timestamp)).setVersion(1)
    record(new Update().setOrderUpdate(new OrderUpdate().setOrderId(orderId)
      .setDeltaUpdate(new OrderUpdate.DeltaUpdate().setStateUpdate(state))))
  }

  def internalModificationReject(orderId: UUID, newModificationId: UUID, currentModificationId: UUID,
                                 timestamp: Instant, error: ErrorInfo): Array[Byte] =
    record(new Update().setModificationReject(new ModificationReject().setOrderId(orderId)
      .setNewModificationId(newModificationId).setCurrentModificationId(currentModificationId)
      .setTime(EventTimestamp.local(timestamp)).setReason(error)))
}
