/*
 * Decides from its automation flag whether a route is usable: automation routes return Skip with
 * AutomationSkipped, and all others return Ok.
 */
package eu.milaren.broker.router.impl.constraints

import eu.milaren.broker.client.model.PlaceParameters
import eu.milaren.broker.model.Originator
import eu.milaren.broker.router.RoutingContext
import eu.milaren.broker.router.impl.AutomationSkipped

private[impl] case class NoAutomationConstraint(isAutomationRoute: Boolean) extends Constraint {
  override def validate(
                 context: RoutingContext,
                 originator: Originator,
                 milarenAccount: String,
                 instrument: String,
                 parameters: PlaceParameters
               ): ConstraintCheckResult =
    // Only the flag affects the result; context, originator, account, instrument and parameters
    // are all ignored.
    if (isAutomationRoute) ConstraintCheckResult.Skip(AutomationSkipped) else ConstraintCheckResult.Ok
}
