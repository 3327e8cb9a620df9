/*
 * Tests the new-order dialog against a recording callback. It covers which fields are enabled for
 * each order type and duration, and that invalid input lists every error in one message without
 * placing anything. It also checks that a valid form hands every field to the callback and hides
 * the dialog.
 */
package com.velnelio.gateway.broker.client.swing

import java.util.UUID
import javax.swing.JTextField

import eu.milaren.broker.client.model.PlaceParameters
import eu.milaren.broker.model._
import org.joda.time.DateTime
import org.joda.time.DateTimeZone.UTC
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

import SwingTesting._

class PlaceDialogTest {
  private var placed = Seq.empty[(Originator, String, UUID, BrokerAccount, String, PlaceParameters)]
  /**
   * JUnit's default per-method lifecycle gives each test its own dialog and placed list. The
   * callback appends each placed order to placed.
   */
  private val dialog = onEdt(new PlaceDialog((o, a, id, b, i, p) => placed :+= ((o, a, id, b, i, p))))

  @AfterEach def close(): Unit = closeAll()

  /**
   * Shows the dialog, then sets each labelled field in the given order.
   */
  private def fill(values: (String, String)*): Unit = onEdt {
    dialog.setVisible(true)
    for ((label, value) <- values) set(dialog, label, value)
  }

  private def enabled(label: String) = field[JTextField](dialog, label).isEnabled

  @Test def fieldsFollowTheOrderTypeAndDuration(): Unit = onEdt {
    set(dialog, "Order type:", "Limit")
    set(dialog, "Limit price:", "10")
    assertTrue(enabled("Limit price:"))
    assertFalse(enabled("Stop price:") || enabled("Order partial quantity:") || enabled("GTT expiration (UTC):"))
    set(dialog, "Order type:", "Twap")
    assertTrue(enabled("Order partial quantity:") && enabled("Place interval (ms):"))
    assertFalse(enabled("Limit price:"))
    // Switching to Twap disables the limit price field and clears the value typed earlier.
    assertEquals("", text(dialog, "Limit price:"))
    set(dialog, "Order duration:", "GoodTillTime")
    assertTrue(enabled("GTT expiration (UTC):"))
  }

  @Test def everyBadFieldIsListedAndNothingIsPlaced(): Unit = {
    fill("Symbol:" -> "EURUSD", "Quantity:" -> "ten", "Order type:" -> "StopLimit", "Stop price:" -> "1",
      "Order duration:" -> "GoodTillTime", "GTT expiration (UTC):" -> "tomorrow",
      "OCO group:" -> "group", "If Done parent ID:" -> "parent", "MAC address:" -> "mac")
    // Place opens a modal error dialog here, so the click goes through later rather than onEdt.
    later(button(dialog, "Place").doClick())
    // The message is a heading followed by one bulleted line per error, and the bullets are
    // stripped here. The expected list follows the dialog's own check order. A stop-limit order
    // without a limit price is one of the errors.
    assertEquals(Seq("Validation errors:", "Username is required", "Account is required",
      "Order duration expiry must be a valid timestamp", "Limit price is required",
      "Quantity must be a number", "Quantity is required", "OCO group must be a UUID",
      "If Done parent ID must be a UUID", "MAC address have to be a correct mac address"),
      errorMessage("Validation error").split("\n").map(_.stripPrefix(" \u2022 ")).toSeq)
    assertTrue(placed.isEmpty)
  }

  @Test def placeHandsOnEveryField(): Unit = {
    val oco = UUID.randomUUID()
    fill("Milaren user:" -> "trader", "Milaren account:" -> "ACC1", "Source:" -> "Web", "Symbol:" -> "EURUSD",
      "Side:" -> "Sell", "Quantity:" -> "5", "Order type:" -> "StopLimit", "Limit price:" -> "1.2", "Stop price:" -> "1.3",
      "Order duration:" -> "GoodTillTime", "GTT expiration (UTC):" -> "2030-1-2 3:04:05", "Client tag:" -> "tag",
      "Name:" -> "broker-acc", "OCO group:" -> oco.toString, "MAC address:" -> "01:02:03:04:05:06")
    // The ID field is prefilled, and the placed order must carry that same id.
    val id = onEdt(text(dialog, "ID:"))
    onEdt(button(dialog, "Place").doClick())
    val Seq((originator, account, orderId, brokerAccount, instrument, params)) = placed
    assertEquals(("trader", OrderSource.Web, Some(MacAddress.forString("01:02:03:04:05:06"))),
      (originator.username, originator.source, originator.macAddress))
    // The Name field fills only the first part of BrokerAccount.
    assertEquals(("ACC1", id, BrokerAccount(Some("broker-acc"), None), "EURUSD"), (account, orderId.toString, brokerAccount, instrument))
    assertEquals(PlaceParameters(BigDecimal(5), Side.Sell, OrderType.StopLimit(BigDecimal("1.2"), BigDecimal("1.3")),
      OrderDuration.GoodTillTime(new DateTime(2030, 1, 2, 3, 4, 5, UTC)), ocoGroup = Some(oco), clientTag = Some("tag")), params)
    // A successful place hides the dialog.
    assertFalse(onEdt(dialog.isVisible))
  }
}
