/*
 * Declares a connection-listening router that hands out routing contexts, either a current one or
 * one looked up by string id, and a factory that builds it from an environment, streamed account
 * settings and per-key session configurations.
 */
package eu.milaren.broker.router

import eu.milaren.backoffice.api.StreamingDataSource
import eu.milaren.backoffice.api.model.AccountSettingData
import eu.milaren.bootstrap.Environment
import eu.milaren.broker.client.ConnectionListener
import eu.milaren.broker.router.impl.Router

trait OrderRouter extends ConnectionListener {
  def currentContext: RoutingContext

  def currentContext(id: String): RoutingContext

  def shutdown(): Unit
}

object OrderRouter {
  /**
   * With the default empty sessionConfig, no session configuration is supplied to Router.
   */
  def apply(
      environment: Environment,
      accountSettings: StreamingDataSource[AccountSettingData],
      sessionConfig: Map[String, SessionConfig] = Map.empty): OrderRouter =
    // Every OrderRouter built here is a Router, given all three arguments as passed.
    new Router(environment, accountSettings, sessionConfig)
}
