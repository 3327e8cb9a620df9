/*
 * Blocks orders by their originator's source. The reader turns the "forbiddenSources" JSON array
 * into a set of OrderSource values, and the case class checks membership for each placement.
 */
package eu.milaren.broker.router.impl.constraints

import com.velnelio.commons.json.JSONHelpers._
import com.google.gson.{JsonArray, JsonElement, JsonObject}
import eu.milaren.broker.client.model.PlaceParameters
import eu.milaren.broker.model.{OrderSource, Originator}
import eu.milaren.broker.router.RoutingContext
import eu.milaren.broker.router.impl.mappers.OrderSourceMapper
import eu.milaren.broker.router.impl.{ConstraintReader, ReadContext}

private[impl] case class OrderSourceConstraint(forbiddenSources: Set[OrderSource]) extends BooleanConstraint {
  /**
   * An empty set would forbid nothing, but the reader never produces one.
   */
  override def forbids(
                   context: RoutingContext,
                   originator: Originator,
                   milarenAccount: String,
                   instrument: String,
                   parameters: PlaceParameters
                  ): Boolean = forbiddenSources.contains(originator.source)
}

private[impl] object OrderSourceConstraint extends ConstraintReader[OrderSourceConstraint] {
  override def read(context: ReadContext, from: JsonObject): Option[OrderSourceConstraint] = {
    // Unknown source names are dropped
    val sources: Iterable[OrderSource] = from
      .opt("forbiddenSources", _.getAsJsonArray)
      .getOrElse(new JsonArray())
      .flatMap((src: JsonElement) => OrderSourceMapper.parse(src.getAsString))

    // A missing key, an empty array, or a list of only unrecognised names all yield None rather
    // than a constraint. Repeated names collapse into one set entry.
    if (sources.nonEmpty) Some(OrderSourceConstraint(sources.toSet)) else None
  }
}
