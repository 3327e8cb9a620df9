/*
 * Flags for emulating good-till-cancel and stop orders, with all-off and all-on presets.
 */
package eu.milaren.broker.model

case class OrderEmulationFlags(goodTillCancel: Boolean, stop: Boolean)

object OrderEmulationFlags {
  val empty = OrderEmulationFlags(false, false)
  val all = OrderEmulationFlags(true, true)
}
