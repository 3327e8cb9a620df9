/*
 * Groups user, account and counterparty names, with optional counter and markup user/account
 * pairs.
 */
package eu.milaren.broker.model

case class LegalEntityData(user: String, account: String, counterparty: String, counterUser: Option[String], counterAccount: Option[String],
                           markupUser: Option[String], markupAccount: Option[String])
