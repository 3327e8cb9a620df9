/*
 * Tracks the live state of orders on one broker connection and passes each change to that order's
 * listeners. Placing an order registers its listener and cancel-on-disconnect flag, then feeds the
 * connection's initial state through orderUpdated. Incoming proto updates arrive either as full
 * snapshots or as deltas applied to the stored state. orderUpdated is the common path that stores
 * the state and notifies subscribers, and it drops a terminated order from all three collections.
 * The accessor methods at the end return immutable copies of the collections.
 */
package eu.milaren.broker.client.impl.transport

import java.util
import java.util.UUID

import eu.milaren.broker.client.impl.{Helpers, Modify, OrderListeners, Place}
import eu.milaren.broker.client.model._
import eu.milaren.broker.client.OrderListener
import eu.milaren.broker.model.{OrderEmulationFlags, OrderStatus, ParentOrder}
import eu.milaren.broker.proto
import eu.milaren.broker.proto.ModificationReject
import org.joda.time.Instant

import scala.collection.JavaConverters._
import scala.collection.mutable

private[transport] class ChannelOrderManager(connection: ConnectionWrapper, orderListener: OrderListener,
                                             initialOrderStates: Map[UUID, OrderState], initialCancelOnDisconnectOrders: Set[UUID],
                                             initialOrderListeners: Map[UUID, Set[OrderListener]]) {
  import eu.milaren.broker.proto.Conversions._

  private val orderStates: mutable.Map[UUID, OrderState] = new util.HashMap[UUID, OrderState]().asScala
  /**
   * Ids of orders placed with cancelOnDisconnect, or handed in at construction; an id leaves this
   * set when its order terminates or is removed.
   */
  private val cancelOnDisconnectOrders: mutable.Set[UUID] = new util.HashSet[UUID]().asScala
  private val orderListeners = new OrderListeners(orderListener)

  // Copies the initial entries into the mutable collections, so later changes here never alter the
  // maps passed in.
  orderStates ++= initialOrderStates
  cancelOnDisconnectOrders ++= initialCancelOnDisconnectOrders
  for ((orderId, listeners) <- initialOrderListeners) {
    orderListeners.addAll(orderId, listeners)
  }

  /**
   * The listener is registered before createOrder so that the initial-state notification from
   * orderUpdated reaches it; receiveNanos is None because this state comes from the connection,
   * not from a received message.
   */
  def orderPlaced(place: Place): Unit = {
    orderListeners.add(place.orderId, place.listener)
    if (place.parameters.cancelOnDisconnect) {
      cancelOnDisconnectOrders.add(place.orderId)
    }

    val initialState = connection.createOrder(place)
    orderUpdated(place.orderId, initialState, receiveNanos = None)
  }

  def modificationRequested(modify: Modify): Unit = {
    connection.logModificationRequest(modify)
  }

  /**
   * Protobuf list getters may yield null here, which is treated as an empty list.
   */
  private def safeList[A](from: java.util.List[A]): Seq[A] = {
    if (from == null) Seq.empty else from.asScala
  }

  /**
   * Replaces every state field with the delta's values but appends fills rather than replacing
   * them.
   */
  private def applyDeltaUpdate(state: OrderState, update: proto.OrderUpdate.DeltaUpdate): OrderState = {
    val fillUpdates = safeList(update.getFillUpdateList)
    var newFills = state.fills
    if (fillUpdates.nonEmpty) {
      // Only the first new fill's position is checked: with three stored fills the delta must
      // start at position 3, otherwise require throws IllegalArgumentException and nothing is
      // stored.
      require(fillUpdates.head.getPosition.intValue == state.fills.length, "Fill position mismatch")
      newFills ++= fillUpdates.view.map(convertFill)
    }
    // All state fields are overwritten from the update
    val stateUpdate = update.getStateUpdate
    // A missing flags message becomes an empty flag set below.
    val orderStateFlags = Option(stateUpdate.getFlags).map(orderStateFlagFromProto)
    state.copy(
      modificationIds = safeList(stateUpdate.getModificationIdChainList).view.map(convertUUID).toVector,
      exchangeOrderId = Option(stateUpdate.getExchangeOrderId),
      orderType = orderTypeFromProto(stateUpdate.getType),
      quantity = convertDecimal(stateUpdate.getQuantity),
      ocoGroup = convertOptUUID(stateUpdate.getOcoGroup),
      currentCounterpartyId = Option(stateUpdate.getCurrentCounterpartyId),
      status = statusFromProto(stateUpdate.getStatus),
      lastUpdate = eventTimestampFromProto(stateUpdate.getLastUpdate),
      fills = newFills,
      stateFlags = orderStateFlags.getOrElse(Set.empty)
    )
  }

  /**
   * Builds a complete OrderState from a snapshot, taking the fixed placement fields from the place
   * parameters and the changing ones from the order state; emulation flags always start empty.
   */
  private def stateFromSnapshot(id: UUID, snapshot: proto.OrderUpdate.Snapshot): OrderState = {
    val fills = safeList(snapshot.getFillList).view.map(convertFill).toVector
    val placeParameters = snapshot.getPlaceParameters
    val orderState = snapshot.getOrderState
    // A ParentOrder is built only when both the parent id and the parent fills are present; either
    // one missing gives None.
    val parentOrder = Option(snapshot.getPlaceParameters.getParentOrderId).flatMap { parentId =>
      Option(snapshot.getPlaceParameters.getParentOrderFills).map { parentFills =>
        ParentOrder(parentId, parentFills)
      }
    }

    val orderStateFlags = Option(orderState.getFlags).map(orderStateFlagFromProto)

    OrderState(
      originator = originatorFromProto(placeParameters.getOriginator),
      brokerAccount = brokerInfoFromProto(placeParameters.getBrokerAccount),
      milarenAccount = placeParameters.getAccount,
      instrument = placeParameters.getInstrument,
      duration = durationFromProto(placeParameters.getDuration),
      modificationIds = safeList(orderState.getModificationIdChainList).view.map(convertUUID).toVector,
      exchangeOrderId = Option(orderState.getExchangeOrderId),
      placeTime = new Instant(placeParameters.getTime.longValue),
      orderType = orderTypeFromProto(orderState.getType),
      side = sideFromProto(placeParameters.getSide),
      quantity = convertDecimal(orderState.getQuantity),
      ocoGroup = convertOptUUID(orderState.getOcoGroup),
      ifDoneParentId = convertOptUUID(placeParameters.getIfDoneParentId),
      emulationFlags = OrderEmulationFlags.empty,
      parentOrderId = parentOrder,
      currentCounterpartyId = Option(orderState.getCurrentCounterpartyId),
      clientTag = Option(placeParameters.getClientTag),
      status = statusFromProto(orderState.getStatus),
      lastUpdate = eventTimestampFromProto(orderState.getLastUpdate),
      fills = fills,
      stateFlags = orderStateFlags.getOrElse(Set.empty)
    )
  }

  private def convertFill(fill: proto.OrderUpdate.FillUpdate): Fill = {
    Fill(
      time = eventTimestampFromProto(fill.getTime),
      quantity = convertDecimal(fill.getQuantity),
      price = convertDecimal(fill.getPrice),
      position = fill.getPosition
    )
  }

  /**
   * The listener is registered even when the order is unknown, and the result is then false. For a
   * known order only the new listener gets an immediate replay of the current state, wrapped in
   * Helpers.safely.
   */
  def addSubscription(orderId: UUID, listener: OrderListener): Boolean = {
    orderListeners.add(orderId, listener)

    orderStates.get(orderId) match {
      case None =>
        false
      case Some(order) =>
        Helpers.safely(listener.orderUpdated(orderId, order, receiveNanos = None))
        true
    }
  }

  /**
   * The state is stored before listeners run and removed only afterwards, so subscribers always
   * receive the final terminated state before their registration is dropped.
   */
  private def orderUpdated(orderId: UUID, orderState: OrderState, receiveNanos: Option[Long]): Unit = {
    orderStates.put(orderId, orderState)
    orderListeners.notifySubscribers(orderId)(_.orderUpdated(orderId, orderState, receiveNanos))

    if (orderState.isTerminated) {
      orderStates.remove(orderId)
      orderListeners.removeOrder(orderId)
      cancelOnDisconnectOrders.remove(orderId)
    }
  }

  def handleModificationReject(reject: ModificationReject, receiveNanos: Long): Unit = {
    orderListeners.notifySubscribers(reject.getOrderId) { listener =>
      listener.modificationRejected(
        orderId = reject.getOrderId,
        newModificationId = reject.getNewModificationId,
        currentModificationId = reject.getCurrentModificationId,
        timestamp = eventTimestampFromProto(reject.getTime),
        reject = errorFromProto(reject.getReason),
        receiveNanos = Some(receiveNanos)
      )
    }
  }

  /**
   * An order removed while still Created is turned into a rejection by the connection and sent
   * through orderUpdated like any other state. Unknown ids and orders in any other status get an
   * orderRemoved notification, and their listeners and cancel-on-disconnect entry are cleared.
   */
  def handleOrderRemoved(orderId: UUID, receiveNanos: Long): Unit = {
    orderStates.remove(orderId) match {
      case Some(state) if state.status == OrderStatus.Created =>
        val newState = connection.internalRejectOrder(orderId, state)
        orderUpdated(orderId, newState, Some(receiveNanos))
      case _ =>
        orderListeners.notifySubscribers(orderId)(_.orderRemoved(orderId, Some(receiveNanos)))
        orderListeners.removeOrder(orderId)
        cancelOnDisconnectOrders.remove(orderId)
    }
  }

  /**
   * A non-null snapshot takes precedence over any delta. A delta for an order with no stored state
   * is reported through onFailure and ignored, while a fill position mismatch still throws from
   * applyDeltaUpdate.
   */
  def handleOrderUpdate(update: proto.OrderUpdate, receiveNanos: Long)(onFailure: String => Unit): Unit = {
    val orderId: UUID = update.getOrderId
    if (update.getSnapshot != null) {
      orderUpdated(orderId, stateFromSnapshot(orderId, update.getSnapshot), Some(receiveNanos))
    } else {
      orderStates.get(orderId) match {
        case None =>
          onFailure(s"Received delta update with no order state for $orderId")
        case Some(currentState) =>
          orderUpdated(orderId, applyDeltaUpdate(currentState, update.getDeltaUpdate), Some(receiveNanos))
      }
    }
  }

  /**
   * Taken from the listener registry, so this can include ids that only have subscriptions and no
   * stored state.
   */
  def orderIds: Iterator[UUID] = orderListeners.keys

  def orders: Map[UUID, OrderState] = orderStates.toMap

  def listeners: Map[UUID, Set[OrderListener]] = orderListeners.asMap

  def cancelOnDisconnectOrderIds: Set[UUID] = cancelOnDisconnectOrders.toSet
}
