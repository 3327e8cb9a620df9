/*
 * Immutable record of one execution: its time, traded quantity, price and position.
 */
package eu.milaren.broker.client.model

import eu.milaren.broker.model.EventTimestamp

case class Fill(
  time: EventTimestamp,
  quantity: BigDecimal,
  price: BigDecimal,
  position: Int
)
