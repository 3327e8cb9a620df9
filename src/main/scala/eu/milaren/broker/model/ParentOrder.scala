/*
 * Pairs an order identifier with a count of fills.
 */
package eu.milaren.broker.model

import java.util.UUID

case class ParentOrder(id: UUID, fills: Int)
