/*
 * Immutable case-class value holding a fill's event time, quantity, price and integer position.
 */
package eu.milaren.orderdb.model.client

import eu.milaren.broker.model.EventTimestamp

case class Fill(
  time: EventTimestamp,
  quantity: BigDecimal,
  price: BigDecimal,
  position: Int
)
