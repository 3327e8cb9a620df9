/*
 * Builds routing info from an instrument's JSON, adding the automation-engine address and
 * constraint that are read from configuration once, when the parser is created.
 */
package eu.milaren.broker.router.impl

import com.google.gson.JsonObject
import eu.milaren.bootstrap.Environment
import eu.milaren.broker.router.RoutingInfo
import eu.milaren.broker.router.impl.constraints._

private[router] class RoutingInfoParser(environment: Environment)
    extends RoutingInfo.Parser {

  private val automationEngineAddress: Option[String] =
    // Option turns a null config value into None, so a missing address is passed on as absent.
    Option(environment.config.getString("milaren.order-router.automation-engine.address"))

  private val automationEngineConstraints: Seq[constraints.AutomationEngineConstraint] =
    Seq(AutomationEngineConstraint(
      environment.config.getBoolean("milaren.order-router.automation-engine.require-account-tag"),
      forceAutomation = false
    ))

  override def parse(instrument: JsonObject): RoutingInfoImpl = {
    RoutingInfoImpl.parse(automationEngineAddress, automationEngineConstraints, instrument, constraintService)
  }
}
