/*
 * Rejects a routing choice when an order's type, or its duration under that type, is missing from
 * a configured map of allowed pairs, returning Skip with the reason or Ok.
 */
package eu.milaren.broker.router.impl.constraints

import eu.milaren.broker.client.model.PlaceParameters
import eu.milaren.broker.model.{OrderDuration, OrderType, Originator}
import eu.milaren.broker.router.RoutingContext
import eu.milaren.broker.router.impl.{UnsupportedOrderDuration, UnsupportedOrderType}
import eu.milaren.broker.router.impl.constraints.ConstraintCheckResult.{Ok, Skip}

/**
 * Keys are the accepted order types, each mapped to its allowed durations; a key with an empty set
 * rejects every duration.
 */
private[impl] case class OrderTypeDurationConstraint(orderTypeDurationMap: Map[OrderType.Kind, Set[OrderDuration.Kind]]) extends Constraint {
  override def validate(context: RoutingContext, originator: Originator, milarenAccount: String, instrument: String,
                        parameters: PlaceParameters): ConstraintCheckResult = {
    val orderType = parameters.orderType.kind
    val orderDuration = parameters.duration.kind

    // The type is checked first, so an unknown type reports UnsupportedOrderType even when the
    // duration is also unsupported.
    if (!orderTypeDurationMap.contains(orderType))
      Skip(UnsupportedOrderType)
    else if (!orderTypeDurationMap(orderType).contains(orderDuration))
      Skip(UnsupportedOrderDuration)
    else
      Ok
  }
}
