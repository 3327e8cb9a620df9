/*
 * Immutable account snapshot in one currency at a Joda timestamp, with an optional session date,
 * optional money totals and a sequence of AccountSummaryEntry values.
 */
package eu.milaren.backoffice.api.model.accsummary

/**
 * Each money figure is an Option, so a summary may hold only a timestamp and entries; the entries
 * sequence may also be empty.
 */
case class AccountSummary(
                        account: String,
                        currency: String,
                        sessionDate: Option[org.joda.time.LocalDate],
                        timestamp: org.joda.time.DateTime,
                        netAssetValue: Option[BigDecimal],
                        freeMoney: Option[BigDecimal],
                        moneyUsedForMargin: Option[BigDecimal],
                        marginUtilization: Option[BigDecimal],
                        entries: Seq[AccountSummaryEntry]
                        )
