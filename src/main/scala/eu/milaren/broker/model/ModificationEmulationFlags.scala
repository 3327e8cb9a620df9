/*
 * Wraps a single replace flag, with preset values for all-off and all-on.
 */
package eu.milaren.broker.model

case class ModificationEmulationFlags(replace: Boolean)

object ModificationEmulationFlags {
  val empty = ModificationEmulationFlags(replace = false)
  val all = ModificationEmulationFlags(replace = true)
}
