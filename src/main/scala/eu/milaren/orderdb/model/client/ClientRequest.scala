/*
 * Models client messages: an optional request id wrapping one of four request kinds, covering
 * order status, subscriptions, date-bounded archive queries and dependent-order subscriptions.
 */
package eu.milaren.orderdb.model.client

import java.util.UUID
import org.joda.time.{Instant, ReadableInstant}

case class ClientMessage(
                        requestId: Option[Int],
                        request: ClientRequest
                        )

/**
 * Sealed, so matches over requests get exhaustiveness checks.
 */
sealed trait ClientRequest
object ClientRequest {
  case class OrderStatusRequest(orderId: UUID) extends ClientRequest
  case class SubscriptionRequest(accounts: Accounts, includeAutomationOrders: Boolean, maxItems: Int) extends ClientRequest
  case class ArchiveRequest(
                            accounts: Accounts,
                            includeAutomationOrders: Boolean,
                            maxItems: Int,
                            minDate: Instant,
                            maxDate: Instant
                          ) extends ClientRequest {
    /**
     * Accepts any ReadableInstant, such as a DateTime, converting both bounds via toInstant; call
     * it with new, since apply covers only the primary constructor.
     */
    def this(
              accounts: Accounts,
              includeAutomationOrders: Boolean,
              maxItems: Int,
              minDate: ReadableInstant,
              maxDate: ReadableInstant
            ) = {
      this(
        accounts,
        includeAutomationOrders,
        maxItems,
        minDate.toInstant,
        maxDate.toInstant
      )
    }
  }
  case object DependentOrderSubscriptionRequest extends ClientRequest
}
