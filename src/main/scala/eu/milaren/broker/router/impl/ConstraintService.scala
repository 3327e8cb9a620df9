/*
 * Supplies the constraints that apply to an order route; the empty service returns none for any
 * route.
 */
package eu.milaren.broker.router.impl

import eu.milaren.broker.router.OrderRoute
import eu.milaren.broker.router.impl.constraints.Constraint

trait ConstraintService {
  def constraints(route: OrderRoute): Seq[Constraint]
}

object EmptyConstraintService extends ConstraintService {
  override def constraints(route: OrderRoute) = Seq.empty
}
