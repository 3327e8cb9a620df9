/*
 * Keeps a table of rates per currency code and derives a cross rate by dividing one entry by
 * another; setRate and removeRate return new copies and leave the receiver unchanged.
 */
package eu.milaren.backoffice.api.model

trait CrossRateData {
  def currencyRates: Map[String, BigDecimal]

  def crossRate(from: String, to: String): Option[BigDecimal]

  def setRate(currency: String, rate: BigDecimal): CrossRateData

  def removeRate(currency: String): CrossRateData
}

object CrossRateData {
  def empty: CrossRateData = Impl(Map.empty)

  private case class Impl(currencyRates: Map[String, BigDecimal]) extends CrossRateData {
    def setRate(currency: String, rate: BigDecimal): Impl = this.copy(currencyRates = currencyRates + (currency -> rate))

    def removeRate(currency: String): Impl                = this.copy(currencyRates = currencyRates - currency)

    /**
     * Gives None unless both codes are present; for example, rates of 2.0 for from and 0.5 for to
     * give 4.0.
     */
    def crossRate(from: String, to: String): Option[BigDecimal] =
      for {
        fromRate <- currencyRates.get(from)
        toRate   <- currencyRates.get(to)
      } yield fromRate / toRate
  }
}
