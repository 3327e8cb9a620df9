/*
 * Optional constraint that forbids routing while the gateway at the broker URL is offline; the
 * reader creates it only when the JSON asks for it.
 */
package eu.milaren.broker.router.impl.constraints

import com.google.gson.JsonObject
import eu.milaren.broker.router.impl.{ConstraintReader, ReadContext}
import com.velnelio.commons.json.JSONHelpers._

private[impl] case class BrokerAvailabilityConstraint(url: String) extends BooleanConstraint {
  override def forbids(context: eu.milaren.broker.router.RoutingContext,
    originator: eu.milaren.broker.model.Originator, milarenAccount: String, instrument: String,
    parameters: eu.milaren.broker.client.model.PlaceParameters
  ): Boolean = !context.gatewayOnline(url)
}

private[impl] object BrokerAvailabilityConstraint extends ConstraintReader[BrokerAvailabilityConstraint]{
  override def read(context: ReadContext, from: JsonObject): Option[BrokerAvailabilityConstraint] = {
    // A missing brokerAvailabilityRequired key counts as false, so no constraint is produced and
    // availability goes unchecked.
    val availabilityRequired = from.opt("brokerAvailabilityRequired", _.getAsBoolean).getOrElse(false)

    if(availabilityRequired) Some(BrokerAvailabilityConstraint(context.brokerUrl))
    else None
  }
}
