/*
 * Base for constraints that decide routing from an account's routing tags: validate looks the tags
 * up in the routing context, and subclasses only supply forbids.
 */
package eu.milaren.broker.router.impl.constraints

import eu.milaren.broker.client.model.PlaceParameters
import eu.milaren.broker.model.Originator
import eu.milaren.broker.router.RoutingContext
import eu.milaren.broker.router.impl.{MissingAccountTags, Unroutable}

private[impl] abstract class AccountTagConstraint extends Constraint {
  def forbids(accountTags: Set[String]): Boolean

  override def validate(context: RoutingContext, originator: Originator, milarenAccount: String, instrument: String, parameters: PlaceParameters): ConstraintCheckResult = {
    // Having no tags at all fails with MissingAccountTags, while tags that forbids rejects only
    // skip with Unroutable.
    context.routingTags(milarenAccount) match {
      case None =>
        ConstraintCheckResult.Failure(MissingAccountTags)
      case Some(tags) if forbids(tags) =>
        ConstraintCheckResult.Skip(Unroutable)
      case Some(_) =>
        ConstraintCheckResult.Ok
    }
  }
}
