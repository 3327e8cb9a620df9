/*
 * Identifies one account summary query; a None date omits that URL segment.
 */
package eu.milaren.backoffice.api.impl.request

import org.joda.time.LocalDate

private[impl] case class AccountSummaryRequest(account: String, currency: String, date: Option[LocalDate])
