package eu.milaren.backoffice.api

/**
 * Covariant in A, so a source of a subtype can be used wherever a source of its supertype is
 * expected. activate returns this.type, so calls chain on the concrete type.
 */
trait StreamingDataSource[+A] {
  /**
   * Subscribes to data updates
   */
  def addListener(listener: UpdateListener[A], coalesce: Boolean): Subscription

  /**
   * Starts providing updates.
   */
  def activate(): this.type

  /**
   * Returns the initial object for data accumulation
   */
  def emptyData: A

  /**
    * Last fully initialized data
    */
  def initializedData: Option[A]

  /**
   * Current status of the subscription
   */
  def status: StreamStatus

  /**
   * Current data
   */
  def currentData: A
}
