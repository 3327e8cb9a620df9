/*
 * Holds the routing inputs: online gateway addresses, optional account settings and session
 * config, and a timestamp; absent settings or config yield None or false.
 */
package eu.milaren.broker.router

import eu.milaren.backoffice.api.model.AccountSettingData

class RoutingContext private[router](
    onlineGateways: Set[String],
    accountSettings: Option[AccountSettingData],
    sessionConfig: Option[SessionConfig],
    val timestamp: Long)
{
  /**
   * None when the settings are absent or hold no entry for the account.
   */
  def routingTags(account: String): Option[Set[String]] = for {
    settings ← accountSettings
    entry ← settings.settingsFor(account)
  } yield entry.routingTags

  def gatewayOnline(address: String): Boolean = onlineGateways(address)

  /**
    * Automation is globally enabled on the sessionConfig
    */
  def enableAutomation: Boolean = sessionConfig.exists(_.enableAutomation)

  /**
    * Force automation allowed on the sessionConfig
    */
  def forceAutomationAllowed: Boolean = sessionConfig.exists(_.allowForceAutomation)
}
