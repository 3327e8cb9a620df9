package eu.milaren.backoffice.api

/**
 * addListener returns this. cancel ends only that one listener's subscription.
 */
trait Subscription {
  /**
    * Cancels current subscription.
    */
  def cancel(): Unit
}
