package eu.milaren.broker.router

import eu.milaren.broker.model.{BrokerAccount, OrderDuration, OrderType}

trait OrderRoute {
  /**
    * Address of the gateway.
    */
  def gatewayAddress: String

  /**
    * Broker account on the gateway, associated with the route.
    */
  def accountInfo: BrokerAccount

  /**
    * Logging-friendly name of the route.
    */
  def name: String

  /**
    * Returns the identifier of this route.
    */
  def id: String

  /**
    * If true, the order may be re-routed if it could not be routed by this (primary) route.
    */
  def fallbackAllowed: Boolean

  /**
    * If true, the order may be routed either if it came from the automation or: in case of a force
    * automation request — if allowForceAutomation is enabled.
    */
  def automationRoute: Boolean

  /**
    * Returns allowed order types and their durations on this route
    */
  def typesAndDurations: Map[OrderType.Kind, Set[OrderDuration.Kind]]

  /**
    * Private access to the name of the associated provider.
    */
  private[broker] def providerName: String
}
