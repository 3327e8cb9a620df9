/*
 * Holds a snapshot of one order's fields, and derives from them whether the order has ended and
 * which modification ids are the current and previous ones.
 */
package eu.milaren.broker.client.model

import java.util.UUID

import eu.milaren.broker.model._
import org.joda.time.Instant

case class OrderState(
                        originator: Originator,
                        brokerAccount: BrokerAccount,
                        milarenAccount: String,
                        instrument: String,
                        duration: OrderDuration,
                        modificationIds: Seq[UUID],
                        exchangeOrderId: Option[String],
                        placeTime: Instant,
                        orderType: OrderType,
                        side: Side,
                        quantity: BigDecimal,
                        ocoGroup: Option[UUID],
                        ifDoneParentId: Option[UUID],
                        emulationFlags: OrderEmulationFlags,
                        parentOrderId: Option[ParentOrder],
                        currentCounterpartyId: Option[String],
                        clientTag: Option[String],
                        status: OrderStatus,
                        lastUpdate: EventTimestamp,
                        fills: Seq[Fill],
                        stateFlags: Set[OrderStateFlag]
                      ) {
  /**
   * Cancelled, Filled and Rejected count as terminal, whatever reason Rejected carries; every
   * other status returns false.
   */
  def isTerminated: Boolean = status match {
    case OrderStatus.Cancelled | OrderStatus.Filled | OrderStatus.Rejected(_) => true
    case _ => false
  }

  /**
   * Requires a non-empty modificationIds, because head throws NoSuchElementException on an empty
   * Seq.
   */
  def currentModificationId: UUID = modificationIds.head

  /**
   * Returns the second id, or None when there are fewer than two; for example, Seq(a, b, c) gives
   * Some(b).
   */
  def previousModificationId: Option[UUID] = modificationIds.view.drop(1).headOption
}
