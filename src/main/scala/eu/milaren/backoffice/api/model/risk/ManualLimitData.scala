/*
 * Holds manual risk limits per asset as an immutable value: asset-wide defaults plus per-account
 * overrides, each kept in a map inside the private Impl. Setters never mutate; each returns a new
 * instance built with copy, so callers must keep the returned value. Passing neither bound clears
 * the entry instead of storing an empty limit. Lookups try the account first, then the asset
 * default, then a limitless Strict fallback.
 */
package eu.milaren.backoffice.api.model.risk

import eu.milaren.backoffice.api.impl.Utils
import eu.milaren.backoffice.api.model.Asset
import eu.milaren.backoffice.api.model.risk.ManualLimitData.Mode

trait ManualLimitData {
  def limitsFor(account: String, asset: Asset): ManualLimits

  def setLimits(
    account: String,
    asset: Asset,
    negative: Option[BigDecimal],
    positive: Option[BigDecimal],
    mode: Mode
  ): ManualLimitData

  def setDefaultLimits(
    asset: Asset,
    negative: Option[BigDecimal],
    positive: Option[BigDecimal],
    mode: Mode
  ): ManualLimitData
}

object ManualLimitData {
  sealed trait Mode
  case object Strict extends Mode
  case object UpperCap extends Mode

  /**
   * Returned when nothing is set: both bounds are None and the mode is Strict.
   */
  private val NoLimits = ManualLimits(None, None, Strict)

  private case class Impl(
    defaultLimits: Map[Asset, ManualLimits],
    accountLimits: Map[String, Map[Asset, ManualLimits]]
  ) extends ManualLimitData {
    // Account-specific limits win over the asset defaults; without either there are no limits.
    def limitsFor(account: String, asset: Asset): ManualLimits =
      accountLimits.get(account)
        .flatMap(_.get(asset))
        .orElse(defaultLimits.get(asset))
        .getOrElse(NoLimits)

    def setLimits(
      account: String,
      asset: Asset,
      negative: Option[BigDecimal],
      positive: Option[BigDecimal],
      mode: Mode
    ): ManualLimitData = {
      // Neither bound given means clear, so a later lookup for this account falls back to the
      // asset default.
      if (negative.isEmpty && positive.isEmpty) {
        copy(accountLimits = Utils.mmapRemove(accountLimits, account, asset))
      } else {
        copy(accountLimits = Utils.mmapAdd(accountLimits, account, asset, ManualLimits(negative, positive, mode)))
      }
    }

    override def setDefaultLimits(
      asset: Asset,
      negative: Option[BigDecimal],
      positive: Option[BigDecimal],
      mode: Mode
    ): ManualLimitData = {
      if (negative.isEmpty && positive.isEmpty) {
        // Removing an asset that has no default leaves the map unchanged.
        copy(defaultLimits = defaultLimits - asset)
      } else {
        copy(defaultLimits = defaultLimits + (asset -> ManualLimits(negative, positive, mode)))
      }
    }
  }

  def empty: ManualLimitData = Impl(Map.empty, Map.empty)
}
