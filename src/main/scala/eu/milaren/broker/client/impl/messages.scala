/*
 * Defines the closed set of messages handled inside the impl package: subscribing a listener to an
 * order, placing an order, modifying one, and heartbeats. Each order message carries its order id
 * and listener, and a Place can build the starting order state.
 */
package eu.milaren.broker.client.impl

import java.util.UUID

import eu.milaren.broker.client.OrderListener
import eu.milaren.broker.client.model.{ModificationAction, OrderState, PlaceParameters}
import eu.milaren.broker.model._
import org.joda.time.Instant

/**
 * Sealed, so matches over Message can be checked for exhaustiveness within this file.
 */
sealed private[impl] trait Message

private[impl] case class Subscribe(orderId: UUID, listener: OrderListener, cancelOnDisconnect: Boolean) extends Message

private[impl] case class Place(
  orderId: UUID,
  originator: Originator,
  time: Instant,
  brokerAccount: BrokerAccount,
  milarenAccount: String,
  instrument: String,
  parameters: PlaceParameters,
  listener: OrderListener
) extends Message {
  /**
   * The placed order's id becomes its only modification id. The order starts as Created with no
   * fills, flags or exchange id, and the place time is its last update.
   */
  def initialOrderState: OrderState = {
    OrderState(originator,
      brokerAccount,
      milarenAccount,
      instrument,
      duration = parameters.duration,
      modificationIds = Seq(orderId),
      exchangeOrderId = None,
      placeTime = time,
      orderType = parameters.orderType,
      side = parameters.side,
      quantity = parameters.quantity,
      ocoGroup = parameters.ocoGroup,
      ifDoneParentId = parameters.ifDoneParentId,
      emulationFlags = OrderEmulationFlags.empty,
      parentOrderId = parameters.parentOrder,
      currentCounterpartyId = None,
      clientTag = parameters.clientTag,
      status = OrderStatus.Created,
      lastUpdate = EventTimestamp.local(time),
      fills = Seq.empty,
      stateFlags = Set.empty
    )
  }
}

/**
 * Carries both the current and the new modification id.
 */
private[impl] case class Modify(
  orderId: UUID,
  originator: Originator,
  time: Instant,
  newModificationId: UUID,
  currentModificationId: UUID,
  action: ModificationAction,
  listener: OrderListener
) extends Message

private[impl] case class Heartbeat(timestamp: Long) extends Message
