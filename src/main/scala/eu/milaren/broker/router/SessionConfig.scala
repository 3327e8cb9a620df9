/*
 * Session flags read by RoutingContext; force automation defaults to off.
 */
package eu.milaren.broker.router

trait SessionConfig {
  def enableAutomation: Boolean
  def allowForceAutomation: Boolean = false
}
