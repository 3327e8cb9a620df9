/*
 * Rejects a route whenever the order's side equals the configured side. The reader builds that
 * constraint from the string value under "forbiddenSide" in the route's JSON configuration.
 */
package eu.milaren.broker.router.impl.constraints

import com.google.gson.JsonObject
import eu.milaren.broker.model.Originator
import eu.milaren.broker.model.Side
import eu.milaren.broker.router.RoutingContext
import eu.milaren.broker.router.impl._
import eu.milaren.broker.client.model.PlaceParameters
import com.velnelio.commons.json.JSONHelpers._

/**
 * Prohibits routing orders that have the specified order side.
 */
private[impl] case class ForbiddenSideConstraint(side: Side) extends BooleanConstraint {
  override def forbids(context: RoutingContext, originator: Originator, milarenAccount: String, instrument: String, parameters: PlaceParameters): Boolean =
    parameters.side == side
}

private[impl] object ForbiddenSideConstraint extends ConstraintReader[ForbiddenSideConstraint] {
  override def read(context: ReadContext, from: JsonObject): Option[ForbiddenSideConstraint] =
    // Only the exact strings "BUY" and "SELL" yield a constraint; any other value, such as "buy",
    // gives None.
    from.opt("forbiddenSide", _.getAsString).flatMap {
      case "BUY" => Some(ForbiddenSideConstraint(Side.Buy))
      case "SELL" => Some(ForbiddenSideConstraint(Side.Sell))
      case _ => None
    }
}
