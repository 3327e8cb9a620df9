/*
 * Callbacks for order events, each keyed by order ID and carrying an optional receive time in
 * nanoseconds: state updates, rejected modifications naming both the proposed and the last known
 * modification IDs, and removals. Empty ignores all three.
 */
package eu.milaren.broker.client

import java.util.UUID

import eu.milaren.broker.client.model.OrderState
import eu.milaren.broker.model.{ErrorInfo, EventTimestamp}

trait OrderListener {
  /**
    * Called when order state is updated
    */
  def orderUpdated(orderId: UUID, order: OrderState, receiveNanos: Option[Long]): Unit

  def modificationRejected(orderId: UUID, newModificationId: UUID, currentModificationId: UUID, timestamp: EventTimestamp, reject: ErrorInfo, receiveNanos: Option[Long]): Unit

  def orderRemoved(orderId: UUID, receiveNanos: Option[Long]): Unit
}

object OrderListener {

  /**
   * No-op listener for callers that need no order events.
   */
  object Empty extends OrderListener {
    def orderUpdated(orderId: UUID, order: OrderState, receiveNanos: Option[Long]): Unit = {}

    def modificationRejected(orderId: UUID, newModificationId: UUID, currentModificationId: UUID, timestamp: EventTimestamp, reject: ErrorInfo, receiveNanos: Option[Long]): Unit = {}

    def orderRemoved(orderId: UUID, receiveNanos: Option[Long]): Unit = {}
  }

}
