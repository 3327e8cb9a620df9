/*
 * Turns the client's Place and Modify requests into PlaceOrder and ModifyOrder messages by calling
 * chained setters on new instances. Place copies every order parameter and adds the broker URL.
 * Modify sets the shared identity fields first and then the fields for the chosen action.
 */
package eu.milaren.broker.client.impl.transport

import eu.milaren.broker.client.impl.{Modify, Place}
import eu.milaren.broker.client.model.ModificationAction
import eu.milaren.broker.model.{ParentOrder, ScheduleBehavior}
import eu.milaren.broker.proto.Conversions._
import eu.milaren.broker.proto._

private[impl] object Converters {
  /**
   * An absent clientTag is passed as null through orNull.
   */
  def convertPlaceRequest(place: Place, brokerUrl: String) = {
    val result = new PlaceOrder()
      .setOrderId(place.orderId)
      .setOriginator(place.originator)
      .setBrokerAccount(place.brokerAccount)
      .setAccount(place.milarenAccount)
      .setInstrument(place.instrument)
      .setType(place.parameters.orderType)
      .setSide(place.parameters.side)
      .setQuantity(place.parameters.quantity)
      .setDuration(place.parameters.duration)
      .setTimestamp(place.time.getMillis)
      .setBrokerUrl(brokerUrl)
      .setCancelOnDisconnect(place.parameters.cancelOnDisconnect)
      .setOcoGroup(place.parameters.ocoGroup)
      .setIfDoneParentId(place.parameters.ifDoneParentId)
      .setScheduleBehavior(place.parameters.scheduleBehavior)
      .setClientTag(place.parameters.clientTag.orNull)

    // The parent id and fills are set only when parentOrder is defined; otherwise they keep the
    // message defaults.
    for (ParentOrder(id, fills) <- place.parameters.parentOrder) {
      result
      .setParentOrderId(id)
      .setParentOrderFills(fills)
    }

    // Only Delay also marks the order as able to be delayed; other behaviours leave canBeDelayed
    // unset.
    if (place.parameters.scheduleBehavior == ScheduleBehavior.Delay)
      result.setCanBeDelayed(true)

    result
  }

  def convertModificationRequest(modify: Modify) = {
    val modifyCmd = new ModifyOrder()
      .setOrderId(modify.orderId)
      .setOriginator(modify.originator)
      .setNewModificationId(modify.newModificationId)
      .setCurrentModificationId(modify.currentModificationId)
      .setTimestamp(modify.time.getMillis)

    modify.action match {
      case ModificationAction.Cancel =>
        modifyCmd.setAction(ModifyOrder.Action.CANCEL)

      // The fourth Replace field is not used here. The client tag is set only when present, and
      // the price values go into a nested ReplaceParameters.
      case ModificationAction.Replace(quantity, newPrice, newStopPrice, _, newPriceDistance, clientTag) =>
        modifyCmd.setAction(ModifyOrder.Action.REPLACE)

        clientTag.foreach(modifyCmd.setClientTag)

        modifyCmd.setReplaceParameters(new ModifyOrder.ReplaceParameters()
          .setQuantity(quantity)
          .setNewPrice(newPrice)
          .setNewStopPrice(newStopPrice)
          .setNewPriceDistance(newPriceDistance))

      // Only the action and the new group are set; no replace parameters are attached.
      case ModificationAction.ChangeOcoGroup(newGroup) =>
        modifyCmd.setAction(ModifyOrder.Action.CHANGE_OCO_GROUP)
          .setOcoGroup(newGroup)
    }

    modifyCmd
  }
}
