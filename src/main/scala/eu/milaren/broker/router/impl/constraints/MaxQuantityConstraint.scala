/*
 * Builds a routing constraint that rejects orders whose quantity reaches a configured ceiling, and
 * reads that ceiling from a constraint's JSON object.
 */
package eu.milaren.broker.router.impl.constraints

import com.velnelio.commons.json.JSONHelpers._
import com.google.gson.JsonObject
import eu.milaren.broker.client.model.PlaceParameters
import eu.milaren.broker.model.Originator
import eu.milaren.broker.router.RoutingContext
import eu.milaren.broker.router.impl.{ConstraintReader, ReadContext}

/**
 * The upper bound is exclusive: with maxQuantity 100, a quantity of 99 passes but exactly 100 is
 * forbidden, unlike the inclusive MinQuantityConstraint.
 */
private[impl] case class MaxQuantityConstraint(maxQuantity: BigDecimal) extends BooleanConstraint {
  /**
   * Only the order quantity is checked; the other arguments are ignored, and BigDecimal comparison
   * ignores scale, so 100.00 against 100 is forbidden.
   */
  override def forbids(
                   context: RoutingContext,
                   originator: Originator,
                   milarenAccount: String,
                   instrument: String,
                   parameters: PlaceParameters
                  ): Boolean = parameters.quantity >= maxQuantity
}

private[impl] object MaxQuantityConstraint extends ConstraintReader[MaxQuantityConstraint] {
  override def read(context: ReadContext, from: JsonObject): Option[MaxQuantityConstraint] =
    // Gson returns a Java BigDecimal, converted implicitly to Scala's for the constructor.
    from.opt("maxQuantity", qty => MaxQuantityConstraint(qty.getAsBigDecimal))
}
