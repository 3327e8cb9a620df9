/*
 * Immutable record of a modification request; the sealed Status and Type hierarchies let the
 * compiler check pattern matches over them for exhaustiveness.
 */
package eu.milaren.orderdb.model.client

import org.joda.time.Instant
import eu.milaren.broker.model._
import java.util.UUID

case class ModificationRequest(
  currentModificationId: UUID,
  status: ModificationRequest.Status,
  creationTime: Instant,
  lastUpdate: EventTimestamp,
  originator: Originator,
  requestType: ModificationRequest.Type
)

object ModificationRequest {
  sealed trait Status;

  object Status {
    case object Pending extends Status
    case object Accepted extends Status
    case class Rejected(reason: ErrorInfo) extends Status
  }

  sealed trait Type
  object Type {
    case object Cancel extends Type
    /**
     * Each price field is optional, so a Replace may carry any subset of the limit, stop and
     * distance prices.
     */
    case class Replace(
      quantity: BigDecimal,
      limitPrice: Option[BigDecimal],
      stopPrice: Option[BigDecimal],
      priceDistance: Option[BigDecimal],
      emulated: Boolean,
      clientTag: Option[String]
    ) extends Type
    case class ChangeOcoGroup(newGroup: Option[UUID]) extends Type
  }
}
