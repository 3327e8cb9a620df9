/*
 * Creates a ConnectionHandler for the manager and optional URL, then calls join on it.
 */
package com.velnelio.gateway.broker.client.cli

import eu.milaren.broker.client.ConnectionManager

object JsonClient {
  def start(manager: ConnectionManager, url: Option[String]): Unit = {
    new ConnectionHandler(manager, url).join()
  }
}
