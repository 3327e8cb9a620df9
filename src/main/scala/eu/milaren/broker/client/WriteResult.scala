/*
 * Result of writing a pending command, holding one sendNanos value.
 */
package eu.milaren.broker.client

case class WriteResult(sendNanos: Long)
