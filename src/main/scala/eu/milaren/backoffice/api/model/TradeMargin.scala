/*
 * Immutable record of one account's quantity in a symbol, an optional price, and a margin plus
 * margin delta, all in a stated currency.
 */
package eu.milaren.backoffice.api.model

case class TradeMargin(
                      account: String,
                      symbolId: String,
                      currency: String,
                      quantity: BigDecimal,
                      price: Option[BigDecimal],
                      margin: BigDecimal,
                      marginDelta: BigDecimal
                      )
