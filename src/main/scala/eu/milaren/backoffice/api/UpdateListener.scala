/*
 * Receives stream data; statusUpdated is a no-op unless overridden.
 */
package eu.milaren.backoffice.api

trait UpdateListener[-A] {
  def dataUpdated(currentData: A): Unit

  def statusUpdated(status: StreamStatus): Unit = ()
}
