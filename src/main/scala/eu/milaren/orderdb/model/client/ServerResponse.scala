/*
 * Defines what a server sends to clients: a ServerMessage pairs one ServerResponse with an
 * optional request id. The responses are heartbeats, an unknown-order notice, snapshot start and
 * end markers carrying order counts, full order state as OrderInfo, and OCO-group and if-done
 * trigger or removal notices, all as case classes compared by value.
 */
package eu.milaren.orderdb.model
package client

import java.util.UUID
import collection.SortedMap
import org.joda.time.Instant
import eu.milaren.broker.model._

case class ServerMessage(
  requestId: Option[Int],
  response: ServerResponse
)

object ServerResponse {
  case class Heartbeat(
    timestamp: Instant
  ) extends ServerResponse

  case class UnknownOrder(
    gatewayId: UUID
  ) extends ServerResponse

  case class SnapshotStart(
    requestedOrders: Int
  ) extends ServerResponse

  case class SnapshotEnd(
    fetchedOrders: Int,
    totalOrders: Int,
    requestedOrders: Int
  ) extends ServerResponse
}

/**
 * fills is a SortedMap keyed by Int, so iterating it yields fills in ascending key order;
 * modificationRequests is an unordered map keyed by UUID.
 */
case class OrderInfo(
  id: UUID,
  placeTime: Instant,
  version: Int,
  lastUpdate: EventTimestamp,
  lastEffectiveUpdate: Instant,
  currentModificationId: UUID,
  brokerUrl: String,
  originator: Originator,
  milarenAccount: String,
  brokerAccount: BrokerAccount,
  instrument: String,
  ocoGroup: Option[UUID],
  ifDoneParentId: Option[UUID],
  parentOrderId: Option[UUID],
  clientTag: Option[String],
  emulationFlags: OrderEmulationFlags,
  orderType: OrderType,
  duration: OrderDuration,
  side: Side,
  quantity: BigDecimal,
  status: OrderStatus,
  exchangeId: Option[String],
  counterpartyId: Option[String],
  originalCounterpartyId: Option[String],
  originalQuantity: Option[BigDecimal],
  originalLimitPrice: Option[BigDecimal],
  originalStopPrice: Option[BigDecimal],
  originalPriceDistance: Option[BigDecimal],
  fills: SortedMap[Int, Fill],
  modificationRequests: Map[UUID, ModificationRequest]
) extends ServerResponse

case class OcoGroup(
  id: UUID,
  account: String
)

case class TriggerOcoGroup(
  ocoGroup: OcoGroup
) extends ServerResponse

case class RemoveOcoGroup(
  ocoGroup: OcoGroup
) extends ServerResponse

object TriggerIfDone {
  /**
   * Sealed with two case objects, so matches on Action can be checked for exhaustiveness.
   */
  sealed trait Action
  object Action {
    case object Activate extends Action
    case object Terminate extends Action
  }
}

case class TriggerIfDone(
  parentId: UUID,
  action: TriggerIfDone.Action
) extends ServerResponse

case class RemoveIfDone(
  parentId: UUID
) extends ServerResponse

/**
 * Sealing keeps direct subtypes in this source file, so the compiler can warn when a match on
 * ServerResponse misses a case.
 */
sealed trait ServerResponse
