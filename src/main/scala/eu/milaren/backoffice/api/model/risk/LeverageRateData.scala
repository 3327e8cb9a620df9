/*
 * Keeps leverage rates in an immutable store and works out the long and short rate pair that
 * applies when an account trades a currency or a symbol. Every setter returns a new copy, so
 * callers must keep the returned value. Lookup tries the account's own rates first, then
 * per-currency or per-symbol defaults, then per-type defaults. Currency lookups use the "FOREX"
 * type key both for account rates and for the FX default.
 */
package eu.milaren.backoffice.api.model.risk

import eu.milaren.backoffice.api.impl.Utils
import eu.milaren.backoffice.api.model.Asset

case class LeverageRates(rate: BigDecimal, rateShort: BigDecimal)

trait LeverageRateData {
  def rateFor(
    account: String,
    asset: Asset
  ): Option[LeverageRates]

  def setAccountRate(
    account: String,
    symbolType: String,
    rate: BigDecimal,
    rateShort: BigDecimal
  ): LeverageRateData

  def removeAccountRate(
    account: String,
    symbolType: String
  ): LeverageRateData

  def setDefaultRate(
    symbolType: String,
    rate: BigDecimal,
    rateShort: Option[BigDecimal]
  ): LeverageRateData

  def setDefaultCurrencyRate(
    currency: String,
    rate: BigDecimal,
    rateShort: Option[BigDecimal]
  ): LeverageRateData

  def setDefaultFXRate(
    rate: BigDecimal,
    rateShort: BigDecimal
  ): LeverageRateData

  def setSymbolLeverage(
    symbolId: String,
    symbolType: String,
    leverageRate: Option[BigDecimal],
    leverageRateShort: Option[BigDecimal]
  ): LeverageRateData

  def removeSymbol(symbolId: String): LeverageRateData
}

object LeverageRateData {
  /**
   * Every currency, whatever its code, is looked up under this one type key.
   */
  private[api] val CurrencyType = "FOREX"

  /**
   * The symbol's type selects which account and per-type rates apply to it. defaultLeverage is
   * None when the symbol was registered without any rate.
   */
  private case class LeverageData(
    symbolType: String,
    defaultLeverage: Option[LeverageRates]
  )

  def empty: LeverageRateData =
    Impl(Map.empty, Map.empty, Map.empty, Map.empty)

  private def createLeverageRates(
    rate: BigDecimal,
    optRateShort: Option[BigDecimal]
  ): LeverageRates =
    // When the short rate is omitted, the long rate is used for both sides, so (2, None) becomes
    // LeverageRates(2, 2).
    optRateShort
      .map(rateShort => LeverageRates(rate, rateShort))
      .getOrElse(LeverageRates(rate, rate))

  // A missing long or short rate is taken from the other one
  private def createLeverageRates(
    optRate: Option[BigDecimal],
    optRateShort: Option[BigDecimal]
  ): Option[LeverageRates] =
    // For example, (None, Some(3)) yields LeverageRates(3, 3). If both are empty the result is
    // None, and the symbol then has no default of its own.
    optRate.orElse(optRateShort).flatMap { rate =>
      optRateShort.orElse(optRate).map { rateShort =>
        LeverageRates(
          rate = rate,
          rateShort = rateShort
        )
      }
    }

  /**
   * The maps are keyed by symbol id, by account then type, by currency code, and by type.
   */
  private case class Impl(
    symbolData: Map[String, LeverageData],
    accountRates: Map[String, Map[String, LeverageRates]],
    defaultCurrencyRates: Map[String, LeverageRates],
    defaultInstrumentRate: Map[String, LeverageRates]
  ) extends LeverageRateData {

    override def rateFor(account: String, asset: Asset): Option[LeverageRates] =
      asset match {
        // The account rate under the "FOREX" key applies to all currencies. Only the second step
        // uses the currency code.
        case c: Asset.Currency =>
          accountRates
            .getOrElse(account, Map.empty)
            .get(CurrencyType)
            .orElse(defaultCurrencyRates.get(c.code))
            .orElse(defaultInstrumentRate.get(CurrencyType))

        case s: Asset.Symbol =>
          // A symbol that was never registered, or was removed, yields None even when the account
          // has rates for its type.
          symbolData.get(s.id).flatMap {
            case LeverageData(symbolType, defaultLeverage) =>
              accountRates
                .getOrElse(account, Map.empty)
                .get(symbolType)
                .orElse(defaultLeverage)
                .orElse(defaultInstrumentRate.get(symbolType))
          }

        // Other kinds of asset carry no leverage.
        case _ => None
      }

    override def removeAccountRate(
      account: String,
      symbolType: String
    ): LeverageRateData =
      // rateFor then falls back to the defaults for that type.
      copy(accountRates = Utils.mmapRemove(accountRates, account, symbolType))

    override def setDefaultFXRate(
      rate: BigDecimal,
      rateShort: BigDecimal
    ): LeverageRateData =
      // Stores the FX rate as the per-type default under the "FOREX" key, which is the last
      // fallback for currencies.
      setDefaultRate(CurrencyType, rate, Some(rateShort))

    override def removeSymbol(symbolId: String): LeverageRateData =
      copy(symbolData = symbolData - symbolId)

    override def setAccountRate(
      account: String,
      symbolType: String,
      rate: BigDecimal,
      rateShort: BigDecimal
    ): LeverageRateData =
      copy(
        accountRates =
          Utils.mmapAdd(accountRates, account, symbolType, LeverageRates(rate, rateShort))
      )

    override def setDefaultRate(
      symbolType: String,
      rate: BigDecimal,
      rateShort: Option[BigDecimal]
    ): LeverageRateData =
      // Replaces any earlier default for this type.
      copy(defaultInstrumentRate =
        defaultInstrumentRate + (symbolType -> createLeverageRates(rate, rateShort))
      )

    override def setDefaultCurrencyRate(
      currency: String,
      rate: BigDecimal,
      rateShort: Option[BigDecimal]
    ): LeverageRateData =
      copy(defaultCurrencyRates =
        defaultCurrencyRates + (currency -> createLeverageRates(rate, rateShort))
      )

    override def setSymbolLeverage(
      symbolId: String,
      symbolType: String,
      leverageRate: Option[BigDecimal],
      leverageRateShort: Option[BigDecimal]
    ): LeverageRateData =
      // Registering the symbol again replaces both its type and its default rates.
      copy(symbolData =
        symbolData +
          (symbolId -> LeverageData(
            symbolType,
            createLeverageRates(leverageRate, leverageRateShort)
          ))
      )
  }
}
