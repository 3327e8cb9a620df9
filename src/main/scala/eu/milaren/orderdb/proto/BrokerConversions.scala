/*
 * Turns broker protobuf update messages into the order database's own update records.
 * convertUpdate is an implicit conversion: it finds which sub-message of an update is set and
 * hands it to one private converter. Each converter returns a sequence, because one message can
 * expand into several records. An order update carries either a full snapshot or a delta, and both
 * expand into a state update plus its fills. Field-level conversions such as UUIDs and decimals
 * come from the imported implicit conversions.
 */
package eu.milaren.orderdb.proto

import java.util.{List => JList, UUID}

import eu.milaren.broker.model.{EventTimestamp, OrderEmulationFlags}
import eu.milaren.broker.proto
import eu.milaren.broker.proto.Conversions._
import eu.milaren.orderdb.model.broker._

import scala.collection.JavaConverters._

// Conversions from protobuf
object BrokerConversions {
  /**
   * A null Java list counts as empty, so repeated fields can be mapped without null checks. A
   * non-null list is wrapped by asScala.
   */
  private def optList[T](from: JList[T]): Iterable[T] = {
    if (from == null)
      Seq.empty
    else
      from.asScala
  }

  //
  // Order snapshots
  //

  private def convertOrderSnapshot(id: UUID, from: proto.OrderUpdate.Snapshot): Vector[Update] = {
    val placeParameters = from.getPlaceParameters
    // The state is converted first because the initial parameters take order type, quantity and
    // OCO group from the current state, not from the place parameters.
    val stateUpdate      = convertOrderState(id, from.getOrderState)

    val initialParameters = InitialOrderParameters(
      orderId = id,
      brokerUrl = placeParameters.getBrokerUrl,
      originator = placeParameters.getOriginator,
      milarenAccount = placeParameters.getAccount,
      brokerAccount = placeParameters.getBrokerAccount,
      instrument = placeParameters.getInstrument,
      orderType = stateUpdate.orderType,
      quantity = stateUpdate.quantity,
      side = placeParameters.getSide,
      duration = placeParameters.getDuration,
      ocoGroup = stateUpdate.ocoGroup,
      ifDoneParentId = placeParameters.getIfDoneParentId,
      parentOrderId = placeParameters.getParentOrderId,
      clientTag = Option(placeParameters.getClientTag),
      placeTime = placeParameters.getTime
    )

    // Records come out as initial parameters, then state, then fills in list order. A snapshot
    // with a null fill list yields exactly two records.
    Vector(initialParameters, stateUpdate) ++ optList(from.getFillList).view.map(convertFill(id, _))
  }

  private def convertPlaceRequest(from: proto.PlaceOrder): Seq[InitialOrderParameters] = {
    Seq(InitialOrderParameters(
      orderId = from.getOrderId,
      brokerUrl = from.getBrokerUrl,
      originator = from.getOriginator,
      milarenAccount = from.getAccount,
      brokerAccount = from.getBrokerAccount,
      instrument = from.getInstrument,
      orderType = from.getType,
      quantity = from.getQuantity,
      side = from.getSide,
      duration = from.getDuration,
      ocoGroup = from.getOcoGroup,
      ifDoneParentId = from.getIfDoneParentId,
      parentOrderId = from.getParentOrderId,
      clientTag = Option(from.getClientTag),
      placeTime = from.getTimestamp
    ))
  }

  /**
   * When the raw price converts to no value, the raw price falls back to the fill price.
   */
  private def convertFill(orderId: UUID, from: proto.OrderUpdate.FillUpdate): FillUpdate = {
    FillUpdate(
      orderId = orderId,
      fillPosition = from.getPosition,
      timestamp = from.getTime,
      quantity = from.getQuantity,
      price = from.getPrice,
      rawPrice = convertOptDecimal(from.getRawPrice).getOrElse(convertDecimal(from.getPrice))
    )
  }

  private def convertOrderState(orderId: UUID, from: proto.OrderUpdate.OrderState): OrderStateUpdate = {
    // The chain must hold at least one id, and its first entry is taken as the current
    // modification.
    val currentModificationId = convertUUID(from.getModificationIdChain(0))
    val counterpartyId = Option(from.getCurrentCounterpartyId)

    // Emulation flags are always reported as empty
    val emulationFlags = Some(OrderEmulationFlags.empty)

    // The original counterparty is filled in only when the current modification id equals the
    // order id. For example, order A whose chain starts with A gets both counterparty fields,
    // while a chain starting with B leaves the original one as None.
    OrderStateUpdate(
      orderId = orderId,
      version = from.getVersion,
      currentModificationId = currentModificationId,
      orderType = from.getType,
      quantity = from.getQuantity,
      status = from.getStatus,
      lastUpdate = from.getLastUpdate,
      exchangeId = Option(from.getExchangeOrderId),
      originalCounterpartyId = if (orderId == currentModificationId) counterpartyId else None,
      currentCounterpartyId = counterpartyId,
      ocoGroup = from.getOcoGroup,
      emulationFlags = emulationFlags
    )
  }

  //
  // Order deltas
  //

  private def convertOrderDelta(orderId: UUID, from: proto.OrderUpdate.DeltaUpdate): Vector[Update] = {
    // Fills are forced into a Vector and placed after the state update.
    val fills = optList(from.getFillUpdateList).view.map(convertFill(orderId, _)).toVector
    convertOrderState(orderId, from.getStateUpdate) +: fills
  }

  private def convertOrderUpdate(from: proto.OrderUpdate): Vector[Update] = {
    val orderId: UUID = from.getOrderId
    // A snapshot takes precedence, and a null snapshot means the message is read as a delta
    // update.
    Option(from.getSnapshot)
      .map(convertOrderSnapshot(orderId, _))
      .getOrElse(convertOrderDelta(orderId, from.getDeltaUpdate))
  }

  //
  // Order modifications
  //

  private def convertModificationRequest(from: proto.ModifyOrder): Seq[ModificationRequest] = {
    import proto.ModifyOrder.{Action => MA}

    // Any action other than these three throws a MatchError.
    val modificationType: ModificationRequest.Type = from.getAction match {
      case MA.CANCEL => ModificationRequest.Type.Cancel
      case MA.REPLACE =>
        val params = from.getReplaceParameters
        // Replace requests are always marked as not emulated, and a null client tag becomes None.
        ModificationRequest.Type.Replace(
          newQuantity = params.getQuantity,
          newLimitPrice = params.getNewPrice,
          newStopPrice = params.getNewStopPrice,
          newPriceDistance = params.getNewPriceDistance,
          emulated = false,
          clientTag = Option(from.getClientTag)
        )
      case MA.CHANGE_OCO_GROUP => ModificationRequest.Type.ChangeOcoGroup(from.getOcoGroup)
    }

    Seq(ModificationRequest(
      orderId = from.getOrderId,
      newModificationId = from.getNewModificationId,
      currentModificationId = from.getCurrentModificationId,
      originator = from.getOriginator,
      timestamp = EventTimestamp.local(from.getTimestamp),
      modificationType = modificationType,
      counterpartyId = Option(from.getCounterpartyId)
    ))
  }

  /**
   * Each modification message becomes exactly one record, wrapped in a Seq to match
   * convertUpdate's result type.
   */
  private def convertModificationAccept(from: broker.ModificationAccept): Seq[ModificationAccept] = {
    Seq(ModificationAccept(
      orderId = from.getOrderId,
      newModificationId = from.getNewModificationId,
      currentModificationId = from.getCurrentModificationId,
      timestamp = from.getTimestamp
    ))
  }

  private def convertModificationReject(from: proto.ModificationReject): Seq[ModificationReject] = {
    Seq(ModificationReject(
      orderId = from.getOrderId,
      newModificationId = from.getNewModificationId,
      currentModificationId = from.getCurrentModificationId,
      timestamp = from.getTime,
      reason = from.getReason
    ))
  }

  //
  // More generic updates
  //

  implicit def convertUpdate(from: broker.Update): Seq[Update] = {
    // Sub-messages are checked in this fixed order and the first non-null one wins, so any later
    // ones set on the same update are ignored. An update with none set throws.
    if (from.getPlaceRequest != null)
      convertPlaceRequest(from.getPlaceRequest)
    else if (from.getOrderUpdate != null)
      convertOrderUpdate(from.getOrderUpdate)
    else if (from.getModificationRequest != null)
      convertModificationRequest(from.getModificationRequest)
    else if (from.getModificationAccept != null)
      convertModificationAccept(from.getModificationAccept)
    else if (from.getModificationReject != null)
      convertModificationReject(from.getModificationReject)
    else
      throw new IllegalArgumentException("Unknown update message")
  }
}
