/*
 * Declares the single check routing constraints implement, taking an order's context, originator,
 * account, instrument and placement parameters and returning a three-way result.
 */
package eu.milaren.broker.router.impl.constraints

import eu.milaren.broker.client.model.PlaceParameters
import eu.milaren.broker.model.Originator
import eu.milaren.broker.router.RoutingContext

/**
 * Each check returns Ok, Skip or Failure.
 */
private[impl] trait Constraint {
  def validate(context: RoutingContext, originator: Originator, milarenAccount: String, instrument: String, parameters: PlaceParameters): ConstraintCheckResult
}
