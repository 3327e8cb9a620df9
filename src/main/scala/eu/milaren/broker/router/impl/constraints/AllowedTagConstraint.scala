/*
 * Tag constraint that passes an account only when it shares at least one tag with an allowed set
 * read from JSON.
 */
package eu.milaren.broker.router.impl.constraints

import com.google.gson.JsonObject
import eu.milaren.broker.router.impl.{ConstraintReader, ReadContext}
import com.velnelio.commons.json.JSONHelpers._

private[impl] case class AllowedTagConstraint(allowedTags: Set[String]) extends AccountTagConstraint {
  override def forbids(accountTags: Set[String]): Boolean =
    // For example, with allowed {a,b}, tags {b,c} pass, while {c} or an empty set is forbidden.
    accountTags.intersect(allowedTags).isEmpty
}

private[impl] object AllowedTagConstraint extends ConstraintReader[AllowedTagConstraint] {
  override def read(context: ReadContext, from: JsonObject): Option[AllowedTagConstraint] =
    from.opt("allowedTags", tags => AllowedTagConstraint(tags.getAsJsonArray.map(_.getAsString).toSet))
}
