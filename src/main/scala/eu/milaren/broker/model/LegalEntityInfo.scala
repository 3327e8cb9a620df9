/*
 * Holds proxy and optional cross entity data, where the broker account is the proxy's account.
 */
package eu.milaren.broker.model

case class LegalEntityInfo(
  proxyLegalEntityData: LegalEntityData,
  crossLegalEntityData: Option[LegalEntityData]
) {
  def brokerAccount: String =
    proxyLegalEntityData.account
}
