/*
 * Turns a yes/no test into a constraint check: subclasses only decide whether an order is blocked,
 * and validate supplies the mapping to a result.
 */
package eu.milaren.broker.router.impl.constraints

import eu.milaren.broker.client.model.PlaceParameters
import eu.milaren.broker.model.Originator
import eu.milaren.broker.router.RoutingContext
import eu.milaren.broker.router.impl.Unroutable

/**
 * Subclasses answer yes or no, and a yes always becomes Skip(Unroutable), never Failure.
 */
private[impl] abstract class BooleanConstraint extends Constraint {
  /**
   * True blocks the order. validate passes its five arguments through unchanged, and a false
   * answer yields Ok.
   */
  def forbids(context: RoutingContext, originator: Originator, milarenAccount: String, instrument: String, parameters: PlaceParameters): Boolean

  override def validate(context: RoutingContext, originator: Originator, milarenAccount: String, instrument: String, parameters: PlaceParameters): ConstraintCheckResult = {
    if (forbids(context, originator, milarenAccount, instrument, parameters)) {
      ConstraintCheckResult.Skip(Unroutable)
    } else {
      ConstraintCheckResult.Ok
    }
  }
}
