package eu.milaren.broker.model

/**
  * Statuses of an Order
  */
sealed trait OrderStatus {
  def isActive: Boolean
  /**
   * Derived, so every status is exactly one of active or terminated.
   */
  def isTerminated: Boolean = !isActive
}

object OrderStatus {

  sealed trait Active extends OrderStatus {
    override def isActive = true
  }
  /**
   * Marker only: Created, Pending and Accepted are never External, while every later status is.
   */
  sealed trait External extends OrderStatus
  sealed trait Terminated extends OrderStatus {
    override def isActive = false
  }

  case object Created extends Active

  case object Pending extends Active

  case object Accepted extends Active

  case object Placing extends Active with External

  case object Working extends Active with External

  /**
    * Order has been fully filled
    */
  case object Filled extends Terminated with External

  /**
    * Order has been cancelled
    */
  case object Cancelled extends Terminated with External

  /**
    * Order has been rejected
    */
  case class Rejected(reason: ErrorInfo) extends Terminated with External
}
