/*
 * Keeps margin coefficients per asset in an immutable map, reached only through the trait and the
 * empty factory. Each update returns a new instance and leaves the old one unchanged, so callers
 * must keep the returned value.
 */
package eu.milaren.backoffice.api.model.risk

import eu.milaren.backoffice.api.model.Asset

case class MarginCoefficients(
  negative: Option[BigDecimal],
  positive: Option[BigDecimal],
  price: Option[BigDecimal],
  usePortfolioMargin: Boolean)

trait MarginCoefficientData {

  def marginCurrency: String

  def coefficientsFor(asset: Asset): MarginCoefficients

  def setCoefficients(
    asset: Asset,
    negative: Option[BigDecimal],
    positive: Option[BigDecimal],
    price: Option[BigDecimal],
    usePortfolioMargin: Boolean): MarginCoefficientData
}

object MarginCoefficientData {

  private case class Impl(values: Map[Asset, MarginCoefficients]) extends MarginCoefficientData {

    override def marginCurrency: String = "EUR"

    override def coefficientsFor(asset: Asset): MarginCoefficients =
      // Assets that were never set, or were cleared, read back as all None with portfolio margin
      // off.
      values.getOrElse(asset, MarginCoefficients(None, None, None, usePortfolioMargin = false))

    override def setCoefficients(
      asset: Asset,
      negative: Option[BigDecimal],
      positive: Option[BigDecimal],
      price: Option[BigDecimal],
      usePortfolioMargin: Boolean): MarginCoefficientData = {
      // Passing None for both negative and positive removes the asset, so any price and flag
      // passed with them are dropped.
      if (negative.isEmpty && positive.isEmpty)
        this.copy(values - asset)
      else
        this.copy(values + (asset -> MarginCoefficients(negative, positive, price, usePortfolioMargin)))
    }
  }

  def empty: MarginCoefficientData = Impl(Map.empty)
}
