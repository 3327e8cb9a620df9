/*
 * Records broker order traffic for the order database. Each request or internally raised reject is
 * wrapped in an Update, serialized as protobuf and appended to a file-backed log shipper. The
 * companion apply reads configuration and returns either that shipper-backed client or a client
 * whose methods all do nothing. Callers use the same trait either way, so turning logging off
 * needs no change at call sites. shutdown releases the shipper when there is one.
 */
package eu.milaren.broker.client.impl

import java.util.UUID

import eu.milaren.bootstrap.Environment
import eu.milaren.broker.client.impl.transport.Converters
import eu.milaren.broker.client.model.OrderState
import eu.milaren.broker.model.OrderStatus.Rejected
import eu.milaren.broker.model.{ErrorInfo, EventTimestamp}
import eu.milaren.broker.proto.Conversions.{orderTypeToProto, statusToProto}
import eu.milaren.broker.proto.{Conversions, OrderUpdate}
import eu.milaren.logshipper.{FileAppender, Logshipper}
import eu.milaren.orderdb.proto.broker.Update
import io.protostuff.{LinkedBuffer, ProtobufIOUtil}
import org.joda.time.Instant

import scala.collection.JavaConverters._

/**
 * Every method returns Unit, so callers get no confirmation that a record was written.
 */
private[broker] trait ODBClient {
  def logPlaceRequest(address: String, place: Place): Unit

  def logModificationRequest(modification: Modify): Unit

  def logInternalOrderReject(
    orderId: UUID,
    currentState: OrderState,
    timestamp: Instant,
    error: ErrorInfo
  ): Unit

  def logInternalModificationReject(
    orderId: UUID,
    newModificationId: UUID,
    currentModificationId: UUID,
    timestamp: Instant,
    error: ErrorInfo
  ): Unit

  def shutdown(): Unit
}

private[impl] object ODBClient {
  def apply(environment: Environment): ODBClient = {
    // All settings come from the milaren.broker-client.orderdb block; address is read only when
    // enabled is true.
    val config = environment.config.getConfig("milaren.broker-client.orderdb")

    if (config.getBoolean("enabled")) {
      // The shipper keeps its backing files in the odb_log directory under the environment's data
      // directory.
      val client = Logshipper.fileBacked(
        environment,
        address = config.getString("address"),
        service = "orderdb-broker",
        indicatorPath = Seq("connections", "orderdb (broker client)"),
        directory = environment.dataDir.toPath.resolve("odb_log"),
        fsync = false
      )
      new LogshipperClient(client)
    } else
      // no-op client used when order logging is disabled
      new ODBClient {
        override def logPlaceRequest(address: String, place: Place): Unit = ()

        override def logModificationRequest(modification: Modify): Unit = ()

        override def logInternalOrderReject(
          orderId: UUID,
          currentState: OrderState,
          timestamp: Instant,
          error: ErrorInfo
        ): Unit = ()

        override def logInternalModificationReject(
          orderId: UUID,
          newModificationId: UUID,
          currentModificationId: UUID,
          timestamp: Instant,
          error: ErrorInfo
        ): Unit = ()

        override def shutdown(): Unit = ()
      }
  }

  private class LogshipperClient(logshipper: Logshipper[FileAppender]) extends ODBClient {
    private def logUpdate(update: Update): Unit =
      // Each call allocates a new 512-byte LinkedBuffer as the starting buffer, so no buffer is
      // shared between calls. In the shipper-backed client, each logging method passes exactly one
      // serialized Update to the appender.
      logshipper.appender.append(ProtobufIOUtil.toByteArray(update, update, LinkedBuffer.allocate(512)))

    override def logPlaceRequest(address: String, place: Place): Unit =
      logUpdate(new Update().setPlaceRequest(Converters.convertPlaceRequest(place, address)))

    override def logModificationRequest(modification: Modify): Unit =
      logUpdate(new Update().setModificationRequest(Converters.convertModificationRequest(modification)))

    override def logInternalOrderReject(
      orderId: UUID,
      currentState: OrderState,
      timestamp: Instant,
      error: ErrorInfo
    ): Unit = {
      // Builds a one-step order state for an order rejected inside the client. The modification
      // chain holds only the order id, the version is fixed at 1, the status is Rejected carrying
      // the error, and the time is marked local.
      val stateUpdate = new OrderUpdate.OrderState()
        .setModificationIdChainList(
          Seq(orderId).map(uuid => Conversions.convertUUID(uuid)).asJava
        )
        .setType(orderTypeToProto(currentState.orderType))
        .setQuantity(Conversions.convertDecimal(currentState.quantity))
        .setStatus(statusToProto(Rejected(error)))
        .setLastUpdate(Conversions.eventTimestampToProto(EventTimestamp.local(timestamp)))
        .setVersion(1)

      val deltaUpdate = new OrderUpdate.DeltaUpdate().setStateUpdate(stateUpdate)

      // The state becomes a delta update keyed by orderId, and that is then stored as the
      // order-update case of Update.
      val update =
        new OrderUpdate().setOrderId(Conversions.convertUUID(orderId)).setDeltaUpdate(deltaUpdate)

      logUpdate(new Update().setOrderUpdate(update))
    }

    override def logInternalModificationReject(
      orderId: UUID,
      newModificationId: UUID,
      currentModificationId: UUID,
      timestamp: Instant,
      error: ErrorInfo
    ): Unit = {
      // Keeps both the rejected new modification id and the id still current, together with the
      // local time and the converted error as the reason.
      val reject = new eu.milaren.broker.proto.ModificationReject()
        .setOrderId(Conversions.convertUUID(orderId))
        .setNewModificationId(Conversions.convertUUID(newModificationId))
        .setCurrentModificationId(Conversions.convertUUID(currentModificationId))
        .setTime(Conversions.eventTimestampToProto(EventTimestamp.local(timestamp)))
        .setReason(Conversions.errorToProto(error))

      logUpdate(new Update().setModificationReject(reject))
    }

    /**
     * Only this client has a resource to release; the disabled client's shutdown does nothing.
     */
    override def shutdown(): Unit =
      logshipper.shutdown()
  }
}
