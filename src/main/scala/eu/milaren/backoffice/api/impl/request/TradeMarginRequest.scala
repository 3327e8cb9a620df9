/*
 * Parameters of one trade margin query for an account; a None price leaves the price parameter out
 * of the request.
 */
package eu.milaren.backoffice.api.impl.request

private[impl] case class TradeMarginRequest(
                                             account: String,
                                             symbolId: String,
                                             currency: String,
                                             quantity: BigDecimal,
                                             price: Option[BigDecimal]
                                           )
