/*
 * Builds the connect dialog with a recording callback and checks which typed addresses enable
 * Connect. It also checks which address Connect passes on, after any normalising.
 */
package com.velnelio.gateway.broker.client.swing

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

import SwingTesting._

class ConnectOptionsDialogTest {
  @AfterEach def close(): Unit = closeAll()

  /** What Connect hands on for the address typed, None while Connect is disabled. */
  private def connectWith(address: String): Option[String] = onEdt {
    var connected: Option[String] = None
    val dialog = new ConnectOptionsDialog(null, (_, addr) => connected = Some(addr), exitOnClose = false)
    set(dialog, "Address:", address)
    val connect = button(dialog, "Connect")
    if (connect.isEnabled) {
      connect.doClick()
      assertTrue(connected.isDefined)
    }
    dialog.dispose()
    connected
  }

  @Test def addressRules(): Unit = {
    assertEquals(Some("tcp://gw.example:9000"), connectWith("tcp://gw.example:9000"))
    assertEquals(Some("broker://gw.env.example"), connectWith("gw.env.example"))
    // Each of these leaves Connect disabled, so the callback is never called.
    for (bad <- Seq("", "gw.example:9000", "http://gw.example:9000", "broker://gw.example", "gw example"))
      assertEquals(None, connectWith(bad), bad)
  }

  @Test def thePrefilledAddressConnectsUnedited(): Unit = onEdt {
    var connected: Option[String] = None
    val dialog = new ConnectOptionsDialog(null, (_, addr) => connected = Some(addr), exitOnClose = false)
    button(dialog, "Connect").doClick()
    // Clicking Connect without typing passes on the prefilled broker address.
    assertEquals(Some("broker://name.env.example"), connected)
    dialog.dispose()
  }
}
