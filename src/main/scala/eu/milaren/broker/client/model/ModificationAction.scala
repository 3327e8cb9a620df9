/*
 * Closed set of modification requests: cancel, replace quantity and pricing, or change OCO group.
 */
package eu.milaren.broker.client.model

import java.util.UUID

/**
 * Sealed, so pattern matches over its three cases can be checked as exhaustive.
 */
sealed trait ModificationAction

object ModificationAction {
  case object Cancel extends ModificationAction

  case class Replace(
    quantity: BigDecimal,
    newPrice: Option[BigDecimal],
    newStopPrice: Option[BigDecimal],
    allowEmulation: Boolean,
    newPriceDistance: Option[BigDecimal],
    clientTag: Option[String] = None
  ) extends ModificationAction

  case class ChangeOcoGroup(newGroup: Option[UUID]) extends ModificationAction
}
