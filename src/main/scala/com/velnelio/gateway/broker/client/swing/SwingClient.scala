/*
 * Opens the order tracker at once when a URL is given; otherwise shows the connect dialog first,
 * and hides it after opening the tracker.
 */
package com.velnelio.gateway.broker.client.swing

import eu.milaren.broker.client.ConnectionManager

object SwingClient {
  def start(manager: ConnectionManager, url: Option[String]): Unit = url match {
    case None => new ConnectOptionsDialog(manager, { (dlg, addr) =>
      OrderTracker.show(manager, addr)
      dlg.setVisible(false)
    }).setVisible(true)
    case Some(addr) => OrderTracker.show(manager, addr)
  }
}
