package eu.milaren.broker.router.impl.constraints

import eu.milaren.broker.client.model.PlaceParameters
import eu.milaren.broker.model.Originator
import eu.milaren.broker.router.RoutingContext
import eu.milaren.broker.router.impl.AutomationSkipped

/**
 * Automation passes if the context enables it, or if the context allows forcing and this
 * constraint forces it; with requireTag, the account must also have a routing tag.
 */
private[impl] case class AutomationEngineConstraint(requireTag: Boolean, forceAutomation: Boolean) extends Constraint {

  private def automationEnabled(context: RoutingContext, account: String): Boolean = {
    (context.enableAutomation || (context.forceAutomationAllowed && forceAutomation)) &&
      (!requireTag || context.routingTags(account).exists(_.nonEmpty))
  }

  override def validate(context: RoutingContext, originator: Originator, milarenAccount: String, instrument: String, parameters: PlaceParameters): ConstraintCheckResult = {
    if (automationEnabled(context, milarenAccount)) {
      ConstraintCheckResult.Ok
    } else {
      ConstraintCheckResult.Skip(AutomationSkipped)
    }
  }
}
