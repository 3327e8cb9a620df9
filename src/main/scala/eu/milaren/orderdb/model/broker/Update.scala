/*
 * Defines a closed set of immutable update records for broker orders, each keyed by the order's
 * UUID: the parameters an order was placed with, snapshots of its state, fills, rejections, and
 * the request, accept and reject steps of a modification. Because Update is sealed, the compiler
 * can check that pattern matches over it are exhaustive, so adding a case class here affects every
 * such match. Most records take time as EventTimestamp, while InitialOrderParameters and
 * OrderReject use a joda Instant.
 */
package eu.milaren.orderdb.model.broker

import java.util.UUID

import eu.milaren.broker.model._
import org.joda.time.Instant

/**
 * orderId is the only member every variant shares, so code generic over Update can rely on nothing
 * else.
 */
sealed trait Update {
  def orderId: UUID
}
/**
 * The three optional UUIDs refer to other orders by id, and None leaves that link empty; placeTime
 * is a plain Instant rather than an EventTimestamp.
 */
case class InitialOrderParameters(
                                   orderId: UUID,
                                   brokerUrl: String,
                                   originator: Originator,
                                   milarenAccount: String,
                                   brokerAccount: BrokerAccount,
                                   instrument: String,
                                   orderType: OrderType,
                                   quantity: BigDecimal,
                                   side: Side,
                                   duration: OrderDuration,
                                   ocoGroup: Option[UUID],
                                   ifDoneParentId: Option[UUID],
                                   parentOrderId: Option[UUID],
                                   clientTag: Option[String],
                                   placeTime: Instant
                                 ) extends Update {
}
/**
 * Carries an Int version and the currentModificationId, the same id name that modification records
 * pair up.
 */
case class OrderStateUpdate(
                             orderId: UUID,
                             version: Int,
                             currentModificationId: UUID,
                             orderType: OrderType,
                             quantity: BigDecimal,
                             status: OrderStatus,
                             lastUpdate: EventTimestamp,
                             exchangeId: Option[String],
                             originalCounterpartyId: Option[String],
                             currentCounterpartyId: Option[String],
                             ocoGroup: Option[UUID],
                             emulationFlags: Option[OrderEmulationFlags]
                           ) extends Update

/**
 * Keeps both price and rawPrice as separate BigDecimals, with fillPosition giving an Int position
 * for the fill within the order.
 */
case class FillUpdate(
                       orderId: UUID,
                       fillPosition: Int,
                       timestamp: EventTimestamp,
                       quantity: BigDecimal,
                       price: BigDecimal,
                       rawPrice: BigDecimal
                     ) extends Update

/**
 * orderVersion is an Int, matching the type of OrderStateUpdate.version.
 */
case class OrderReject(
                        orderId: UUID,
                        orderVersion: Int,
                        timestamp: Instant,
                        reason: ErrorInfo
                      ) extends Update

case class ModificationRequest(
                                orderId: UUID,
                                newModificationId: UUID,
                                currentModificationId: UUID,
                                originator: Originator,
                                timestamp: EventTimestamp,
                                modificationType: ModificationRequest.Type,
                                counterpartyId: Option[String]
                              ) extends Update {
}

object ModificationRequest {
  /**
   * Sealed, so a match on the modification kind covers Cancel, Replace and ChangeOcoGroup.
   */
  sealed trait Type
  object Type {
    case object Cancel extends Type
    /**
     * Only newQuantity and emulated are required; each price field may be absent.
     */
    case class Replace(newQuantity: BigDecimal, newLimitPrice: Option[BigDecimal], newStopPrice: Option[BigDecimal], newPriceDistance: Option[BigDecimal], emulated: Boolean, clientTag: Option[String]) extends Type
    /**
     * Because newId is an Option, the request can carry None as its new group.
     */
    case class ChangeOcoGroup(newId: Option[UUID]) extends Type
  }
}

/**
 * Carries the same newModificationId and currentModificationId pair as ModificationRequest, so it
 * can be matched to its request by those fields.
 */
case class ModificationAccept(
                               orderId: UUID,
                               newModificationId: UUID,
                               currentModificationId: UUID,
                               timestamp: EventTimestamp
                             ) extends Update

/**
 * Pairs with a ModificationRequest through the same two ids, and adds an ErrorInfo reason.
 */
case class ModificationReject(
                               orderId: UUID,
                               newModificationId: UUID,
                               currentModificationId: UUID,
                               timestamp: EventTimestamp,
                               reason: ErrorInfo
                             ) extends Update
