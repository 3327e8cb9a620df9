/*
 * Rejects accounts that carry any of a configured set of tags. The reader builds this constraint
 * from the string array under "forbiddenTags".
 */
package eu.milaren.broker.router.impl.constraints

import com.google.gson.JsonObject
import eu.milaren.broker.router.impl._
import com.velnelio.commons.json.JSONHelpers._

/**
 * Forbids clients with certain tags
 * 
 * @see AccountTagConstraint
 */
private[impl] case class ForbiddenTagConstraint(forbiddenTags: Set[String]) extends AccountTagConstraint {
 
  /**
   * True when at least one tag is shared, e.g. account tags {vip, retail} against forbidden
   * {retail}; an empty forbidden set never forbids.
   */
  override def forbids(accountTags: Set[String]): Boolean = 
    (accountTags intersect forbiddenTags).nonEmpty 
}

private[impl] object ForbiddenTagConstraint extends ConstraintReader[ForbiddenTagConstraint] {
  override def read(context: ReadContext, from: JsonObject): Option[ForbiddenTagConstraint] =
    from.opt("forbiddenTags", tags => ForbiddenTagConstraint(tags.getAsJsonArray.map(_.getAsString).toSet))
}
