/*
 * Starts the Swing tracker through Main against a BrokerGateway shared by the whole class and
 * drives its windows as a user would. The tests connect, place, replace, cancel, change the OCO
 * group, delete, subscribe and add connections. UI work runs through onEdt, clicks that open modal
 * dialogs go through later, and asynchronous results are polled with await.
 */
package com.velnelio.gateway.broker.client.swing

import java.awt.Window
import java.awt.event.{KeyEvent, MouseEvent}
import java.util.UUID
import java.util.concurrent.{CountDownLatch, TimeUnit}
import javax.swing.{JLabel, JTable}

import com.velnelio.gateway.broker.client.Main
import eu.milaren.bootstrap.Environment
import eu.milaren.broker.client.ConnectionListener.ConnectionState
import eu.milaren.broker.client.model.PlaceParameters
import eu.milaren.broker.client.{ConnectionListener, ConnectionManager, OrderListener}
import eu.milaren.broker.model._
import org.joda.time.Instant
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, AfterEach, Test}
import stubs.broker.BrokerGateway

import SwingTesting._

class SwingClientTest {
  import SwingClientTest._

  @AfterEach def close(): Unit = closeAll()

  /** The tracker started as a user would, with the stand-in's URL. */
  private def tracker(): Window = {
    // Main starts a new connection manager on each call, so each test gets its own tracker.
    Main.main(Array("swing", url))
    window("Broker client")
  }

  private def orders(tracker: Window) = onEdt(table(tracker, "Order ID"))

  /** The orders table row of `id` once it shows `status`. */
  private def awaitOrder(tracker: Window, id: String, status: String): Seq[String] = {
    val t = orders(tracker)
    // The order id is the first column and the status the fifth.
    await(s"order $id $status")(rows(t).find(r => r.head == id && r(4) == status))
  }

  /** Places from the tracker's "New order" dialog (Place may open a modal error); the order id. */
  private def place(tracker: Window, values: (String, String)*): String = {
    onEdt(button(tracker, "Place new order").doClick())
    val dialog = window("New order")
    val id = onEdt {
      for ((label, value) <- Seq("Milaren user:" -> "trader", "Milaren account:" -> "ACC1") ++ values)
        set(dialog, label, value)
      text(dialog, "ID:")
    }
    later(button(dialog, "Place").doClick())
    id
  }

  private def placeLimit(tracker: Window) =
    place(tracker, "Symbol:" -> "EURUSD", "Quantity:" -> "10", "Order type:" -> "Limit", "Limit price:" -> "1.05", "Order duration:" -> "Day")

  private def doubleClick(t: JTable, modelRow: Int): Unit = onEdt {
    // The model row is mapped to its view row because the table's view order can differ from its
    // model order.
    val row = t.convertRowIndexToView(modelRow)
    t.setRowSelectionInterval(row, row)
    // A click count of 2 is delivered straight to each mouse listener rather than through the
    // event queue.
    t.getMouseListeners.foreach(_.mouseClicked(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false)))
  }

  /** Opens the window of order `id` by double-clicking its row. */
  private def orderWindow(tracker: Window, id: String): Window = {
    val t = orders(tracker)
    doubleClick(t, onEdt(rows(t).indexWhere(_.head == id)))
    window(s"Order $id @ $url")
  }

  /** Runs a modify dialog of the order window: `button`, then OK after `fill`. */
  private def modify(orderWindow: Window, id: String, name: String)(fill: Window => Unit): Unit = {
    // The modify dialog is modal, so its button is clicked through later, and the dialog is then
    // found by its title.
    later(button(orderWindow, name).doClick())
    val dialog = window(s"$name: $id")
    onEdt {
      fill(dialog)
      button(dialog, "OK").doClick()
      // OK must dispose of the dialog, not merely hide it.
      assertFalse(dialog.isDisplayable, "the dialog is released")
    }
  }

  @Test def connectDialogOpensTheTrackerOnline(): Unit = {
    Main.main(Array("swing"))
    val dialog = window("Connection details")
    onEdt {
      // An address without a port keeps Connect disabled; the gateway's URL enables it.
      set(dialog, "Address:", "tcp://localhost")
      assertFalse(button(dialog, "Connect").isEnabled)
      set(dialog, "Address:", url)
      button(dialog, "Connect").doClick()
    }
    val t = window("Broker client")
    val connections = onEdt(table(t, "Connection"))
    // The state column reads Online once the connection is up.
    await("online")(rows(connections).find(r => r.head == url && r(1).startsWith("Online")))
    assertFalse(onEdt(dialog.isVisible))
  }

  @Test def limitOrderReachesWorking(): Unit = {
    val t = tracker()
    val id = placeLimit(t)
    assertEquals(Seq(id, "EURUSD", "Buy"), awaitOrder(t, id, "Working").take(3))
  }

  @Test def marketOrderIsFilledAndItsWindowShowsTheFill(): Unit = {
    val t = tracker()
    val id = place(t, "Symbol:" -> "EURUSD", "Quantity:" -> "3", "Order type:" -> "Market", "Order duration:" -> "Day")
    awaitOrder(t, id, "Filled")
    val w = orderWindow(t, id)
    onEdt {
      // There is one fill: row 1, quantity 3, at the gateway's EURUSD price of 1.1.
      assertEquals(Seq(Seq("1", "3", "1.1")), rows(table(w, "#")).map(_.slice(0, 3)))
      assertEquals(("Filled", "3", "1.1"), (text(w, "Status:"), text(w, "Total fill quantity:"), text(w, "Average price:")))
    }
  }

  @Test def placeWithoutQuantityAndSymbolListsTheErrors(): Unit = {
    val t = tracker()
    // With no symbol and no quantity, both errors appear in the message and no order row is added.
    place(t, "Order type:" -> "Market", "Order duration:" -> "Day")
    val message = errorMessage("Validation error")
    assertTrue(message.contains("Symbol is missing") && message.contains("Quantity is required"), message)
    assertEquals(0, onEdt(table(t, "Order ID").getModel.getRowCount))
  }

  @Test def replaceChangesQuantityAndPrice(): Unit = {
    val t = tracker()
    val id = placeLimit(t)
    awaitOrder(t, id, "Working")
    val w = orderWindow(t, id)
    modify(w, id, "Replace") { d =>
      set(d, "Quantity:", "7")
      set(d, "Price:", "1.02")
    }
    // The order window updates asynchronously, so its fields are polled until the replace shows.
    awaitTrue("replaced")(text(w, "Quantity:") == "7" && text(w, "Limit price:") == "1.02")
  }

  @Test def cancelEndsTheOrderCancelled(): Unit = {
    val t = tracker()
    val id = placeLimit(t)
    awaitOrder(t, id, "Working")
    val w = orderWindow(t, id)
    modify(w, id, "Cancel")(_ => ())
    awaitOrder(t, id, "Cancelled")
    assertEquals("Cancelled", onEdt(text(w, "Status:")))
  }

  @Test def closingAnOrderWindowCallsBackOnce(): Unit = {
    var closed = 0
    // The window is built directly with a callback that counts closes. Closing the visible window
    // must call it exactly once.
    val w = onEdt(new OrderWindow(null, url, UUID.randomUUID(), () => closed += 1))
    onEdt {
      w.setVisible(true)
      w.close()
    }
    assertEquals(1, onEdt(closed))
  }

  @Test def changeOcoGroupSetsTheGroup(): Unit = {
    val t = tracker()
    val id = placeLimit(t)
    awaitOrder(t, id, "Working")
    val w = orderWindow(t, id)
    var group = ""
    // The dialog prefills a new group id. It is read here before OK and expected in the order
    // window afterwards.
    modify(w, id, "Change OCO group")(d => group = text(d, "New OCO group:"))
    awaitTrue("OCO group")(text(w, "OCO group:") == group)
  }

  @Test def deleteRemovesOnlyTerminatedOrders(): Unit = {
    val t = tracker()
    val working = placeLimit(t)
    val filled = place(t, "Symbol:" -> "EURUSD", "Quantity:" -> "1", "Order type:" -> "Market", "Order duration:" -> "Day")
    awaitOrder(t, working, "Working")
    awaitOrder(t, filled, "Filled")
    val table = orders(t)
    onEdt {
      table.selectAll()
      // With both rows selected, releasing the Delete key removes only the filled order and keeps
      // the working one.
      table.getKeyListeners.foreach(_.keyReleased(new KeyEvent(table, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED)))
      assertEquals(Seq(working), rows(table).map(_.head))
    }
  }

  @Test def subscribeShowsAnOrderPlacedElsewhere(): Unit = {
    // The order is placed and working before the tracker starts, so it can reach the tracker only
    // through Subscribe.
    val id = placeElsewhere()
    val t = tracker()
    onEdt(button(t, "Subscribe").doClick())
    val watch = window("Watch order")
    onEdt {
      set(watch, "IDs:", id.toString)
      button(watch, "Watch").doClick()
    }
    assertEquals(Seq(id.toString, "GBPUSD", "Sell"), awaitOrder(t, id.toString, "Working").take(3))
  }

  @Test def newConnectionAddsASecondOneThatCanBeMadeActive(): Unit = {
    val t = tracker()
    val second = url.replace("localhost", "127.0.0.1")
    onEdt(button(t, "New connection").doClick())
    val dialog = window("Connection details")
    onEdt {
      set(dialog, "Address:", second)
      button(dialog, "Connect").doClick()
    }
    val connections = onEdt(table(t, "Connection"))
    await("second online")(rows(connections).find(r => r.head == second && r(1).startsWith("Online")))
    // Double-clicking the second connection's row makes it active, which a label then shows.
    doubleClick(connections, onEdt(rows(connections).indexWhere(_.head == second)))
    assertTrue(onEdt(components(t).exists { case l: JLabel => l.getText == s"Active connection: [$second]"; case _ => false }))
  }

  /** Places a limit order through a connection of its own; its id once the stand-in works it. */
  private def placeElsewhere(): UUID = {
    // Each latch waits up to 15 seconds, one for the online state and one for the Working update.
    val online = new CountDownLatch(1)
    val working = new CountDownLatch(1)
    // A separate connection manager places the order, so it does not come through any tracker
    // connection.
    val connection = otherManager.connect(url, new ConnectionListener {
      override def connectionStateChanged(address: String, state: ConnectionState): Unit =
        if (state.isInstanceOf[ConnectionState.Online]) online.countDown()
    }, OrderListener.Empty)
    assertTrue(online.await(15, TimeUnit.SECONDS))
    val id = UUID.randomUUID()
    connection.placeOrder(id, Originator("other", OrderSource.Other), Instant.now, BrokerAccount(None, None), "ACC2", "GBPUSD",
      PlaceParameters(BigDecimal(2), Side.Sell, OrderType.Limit(BigDecimal("1.3")), OrderDuration.Day), new OrderListener {
        override def orderUpdated(orderId: UUID, order: eu.milaren.broker.client.model.OrderState, receiveNanos: Option[Long]): Unit =
          if (order.status == OrderStatus.Working) working.countDown()
        override def modificationRejected(orderId: UUID, n: UUID, c: UUID, t: EventTimestamp, r: ErrorInfo, rn: Option[Long]): Unit = ()
        override def orderRemoved(orderId: UUID, receiveNanos: Option[Long]): Unit = ()
      })
    assertTrue(working.await(15, TimeUnit.SECONDS))
    id
  }
}

object SwingClientTest {
  /**
   * Started once for the class with port 0, and the port it reports builds the URL. EURUSD at 1.1
   * is the fill price the market order tests expect.
   */
  private val gateway = BrokerGateway.start(0, Map("EURUSD" -> BigDecimal("1.1"), "GBPUSD" -> BigDecimal("1.27")))
  private val url = s"tcp://localhost:${gateway.port}"
  /**
   * Lazy, so this second manager starts only when the subscribe test first uses it.
   */
  private lazy val otherManager = ConnectionManager.start(Environment("swing-test"))

  @AfterAll def stop(): Unit = gateway.stop()
}
