/*
 * Defines the two feed permission levels; each value's string is its name for toString and
 * withName.
 */
package eu.milaren.backoffice.api.model.permissions

object MarketDataPermissionLevel extends Enumeration {
  val Realtime: MarketDataPermissionLevel = Value("realtime")
  val Delayed : MarketDataPermissionLevel = Value("delayed")

  type MarketDataPermissionLevel = Value
}
