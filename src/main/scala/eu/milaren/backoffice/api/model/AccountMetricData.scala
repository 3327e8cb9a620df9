/*
 * Keeps the latest four balance figures for each account, each with its own timestamp, in an
 * immutable map from account to AccountMetrics. setMetricsFor replaces the whole record for that
 * account and returns a new value, so the caller must keep the result. Looking up an account that
 * was never set gives None.
 */
package eu.milaren.backoffice.api.model

/**
 * Each of the four figures carries its own Timestamped wrapper, so their times can differ within
 * one record.
 */
case class AccountMetrics(
    netAssetValue: Timestamped[BigDecimal],
    requiredMargin: Timestamped[BigDecimal],
    marginUtilization: Timestamped[BigDecimal],
    freeMoney: Timestamped[BigDecimal]
)

trait AccountMetricData {
  def metricsFor(account: String): Option[AccountMetrics]

  def setMetricsFor(account: String,
                    netAssetValue: Timestamped[BigDecimal],
                    requiredMargin: Timestamped[BigDecimal],
                    marginUtilization: Timestamped[BigDecimal],
                    freeMoney: Timestamped[BigDecimal]): AccountMetricData
}

object AccountMetricData {
  /**
   * Being a def, each call builds a new empty Impl rather than sharing one instance.
   */
  def empty: AccountMetricData =
    Impl(Map.empty)

  private case class Impl(metrics: Map[String,AccountMetrics]) extends AccountMetricData {
    override def metricsFor(account: String): Option[AccountMetrics] =
      metrics.get(account)

    override def setMetricsFor(account: String,
                               netAssetValue: Timestamped[BigDecimal],
                               requiredMargin: Timestamped[BigDecimal],
                               marginUtilization: Timestamped[BigDecimal],
                               freeMoney: Timestamped[BigDecimal]): Impl = {
      // Map + overwrites any earlier entry for the same account, so all four old figures are
      // dropped together; setting account "A" twice keeps only the second call's values.
      copy(metrics = metrics + (account -> AccountMetrics(
        netAssetValue,
        requiredMargin,
        marginUtilization,
        freeMoney)))
    }
  }
}
