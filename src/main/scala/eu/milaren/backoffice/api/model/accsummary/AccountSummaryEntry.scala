/*
 * Models one row of an account summary as one of two cases: a currency balance or an instrument
 * position, each with optional converted amounts.
 */
package eu.milaren.backoffice.api.model.accsummary

/**
 * Sealed, so matches on an entry can be checked for exhaustiveness over the two cases below.
 */
sealed trait AccountSummaryEntry

object AccountSummaryEntry {
  case class Currency(
                       code: String,
                       value: BigDecimal,
                       convertedValue: Option[BigDecimal]
                     ) extends AccountSummaryEntry

  /**
   * Only quantity is required among the amounts; price, average price, pnl and value may each be
   * absent.
   */
  case class Instrument(
                         id: String,
                         symbolType: String,
                         quantity: BigDecimal,
                         currency: String,
                         price: Option[BigDecimal],
                         averagePrice: Option[BigDecimal],
                         pnl: Option[BigDecimal],
                         convertedPnl: Option[BigDecimal],
                         value: Option[BigDecimal],
                         convertedValue: Option[BigDecimal]
                       ) extends AccountSummaryEntry
}
