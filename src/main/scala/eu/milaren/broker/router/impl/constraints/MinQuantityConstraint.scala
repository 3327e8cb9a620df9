/*
 * Rejects orders whose requested quantity is below a configured minimum. The companion reader
 * builds the constraint from the "minQuantity" JSON field, and the case class answers forbids for
 * each placement.
 */
package eu.milaren.broker.router.impl.constraints

import com.velnelio.commons.json.JSONHelpers._
import com.google.gson.JsonObject
import eu.milaren.broker.client.model.PlaceParameters
import eu.milaren.broker.model.Originator
import eu.milaren.broker.router.RoutingContext
import eu.milaren.broker.router.impl.{ConstraintReader, ReadContext}

private[impl] case class MinQuantityConstraint(minQuantity: BigDecimal) extends BooleanConstraint {
  /**
   * The comparison is strict: with minQuantity 10, a quantity of 9.5 is forbidden while exactly 10
   * passes.
   */
  override def forbids(
                   context: RoutingContext,
                   originator: Originator,
                   milarenAccount: String,
                   instrument: String,
                   parameters: PlaceParameters
                  ): Boolean = parameters.quantity < minQuantity
}

private[impl] object MinQuantityConstraint extends ConstraintReader[MinQuantityConstraint] {
  override def read(context: ReadContext, from: JsonObject): Option[MinQuantityConstraint] =
    from.opt("minQuantity", qty => MinQuantityConstraint(qty.getAsBigDecimal))
}
