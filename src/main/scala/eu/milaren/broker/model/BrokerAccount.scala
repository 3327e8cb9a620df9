/*
 * Pairs an optional account name with an optional client id.
 */
package eu.milaren.broker.model

case class BrokerAccount(name: Option[String], clientId: Option[String])
