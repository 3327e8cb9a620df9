/*
 * Holds the settings for placing one order, with defaults for the optional ones, and renders them
 * as one flat line for logs.
 */
package eu.milaren.broker.client.model

import eu.milaren.broker.model._

import java.util.UUID

case class PlaceParameters(
    quantity: BigDecimal,
    side: Side,
    orderType: OrderType,
    duration: OrderDuration,
    cancelOnDisconnect: Boolean = false,
    scheduleBehavior: ScheduleBehavior = ScheduleBehavior.Reject,
    ocoGroup: Option[UUID] = None,
    ifDoneParentId: Option[UUID] = None,
    parentOrder: Option[ParentOrder] = None,
    clientTag: Option[String] = None
) {

  /**
   * An absent option prints as nothing, so clientTag = None yields "clientTag=)", and a parent
   * order is shown only by its id.
   */
  def logPrint: String =
    s"PlaceParameters(quantity=$quantity, side=${side.toString}, orderType=$orderType, duration=${duration.toString}, " +
      s"cancelOnDisconnect=$cancelOnDisconnect, scheduleBehavior=${scheduleBehavior.toString}, ocoGroup=${ocoGroup
        .getOrElse("")}, ifDoneParentId=${ifDoneParentId.getOrElse("")}, parentOrder=${parentOrder
        .map(_.id)
        .getOrElse("")}, clientTag=${clientTag.getOrElse("")})"
}
