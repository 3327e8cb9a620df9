/*
 * Reads one kind of constraint from a JSON object, as an Option.
 */
package eu.milaren.broker.router.impl

import com.google.gson.JsonObject
import eu.milaren.broker.router.impl.constraints.Constraint

private[impl] trait ConstraintReader[T <: Constraint] {
  def read(context: ReadContext, from: JsonObject): Option[T]
}
