/*
 * A pair of optional negative and positive bounds with their Mode.
 */
package eu.milaren.backoffice.api.model.risk

import eu.milaren.backoffice.api.model.risk.ManualLimitData.Mode

case class ManualLimits(negative: Option[BigDecimal], positive: Option[BigDecimal], mode: Mode)
