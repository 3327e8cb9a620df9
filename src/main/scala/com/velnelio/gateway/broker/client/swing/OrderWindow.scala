/*
 * Shows one order in a Swing frame and lets the user send changes to it through the connection.
 * Each OrderState passed to show or update is stored in currentState and copied into read-only
 * labels and a fills table. The Replace, Cancel and Change OCO group buttons each build a new
 * modal dialog. The dialog reads its defaults from currentState at that moment and calls
 * connection.modify with the edited values. show is meant to come first, because it also sets the
 * ID label, sizes the frame and makes it visible; later states only need update. Both close() and
 * a user-initiated window close reach onClose, and the closing flag stops the callback from
 * running twice.
 */
package com.velnelio.gateway.broker.client.swing

import java.awt.event.{ActionEvent, WindowAdapter, WindowEvent}
import java.util.UUID
import java.util.UUID.randomUUID

import com.velnelio.commons.utils.text.PrettyPrinting._
import com.velnelio.gateway.broker.client.swing.util.Textbox.Validation
import com.velnelio.gateway.broker.client.swing.util._
import eu.milaren.broker.client.model.{Fill, ModificationAction, OrderState}
import eu.milaren.broker.client.model.ModificationAction.{Cancel, ChangeOcoGroup}
import eu.milaren.broker.client.{Connection, OrderListener}
import eu.milaren.broker.model.OrderDuration.{GoodTillCancel, GoodTillTime}
import eu.milaren.broker.model.OrderStatus.Rejected
import eu.milaren.broker.model.OrderType._
import eu.milaren.broker.model.{OrderSource, Originator}
import javax.swing.table.AbstractTableModel
import javax.swing.{AbstractAction, JButton, JCheckBox, JDialog, JFrame, JLabel, JScrollPane, JTextField, WindowConstants}
import net.java.dev.designgridlayout.DesignGridLayout
import org.joda.time.Instant
import org.jdesktop.swingx.JXTable

import scala.language.implicitConversions

class OrderWindow(connection: Connection, address: String, orderId: UUID, onClose: () => Unit) extends JFrame with FrameHelpers {
  private val id = new CopyableLabel
  private val currentModId = new CopyableLabel
  private val prevModId = new CopyableLabel
  private val orderType = new JLabel
  private val side = new JLabel
  private val quantity = new CopyableLabel
  private val price = new CopyableLabel
  private val stopPrice = new CopyableLabel
  private val exchangeOrderId = new CopyableLabel
  private val counterpartyOrderId = new CopyableLabel
  private val status = new JLabel
  private val totalFillQuantity = new CopyableLabel
  private val averagePrice = new CopyableLabel
  private val orderDuration = new CopyableLabel
  private val lastUpdate = new CopyableLabel
  private val lastBrokerUpdate = new CopyableLabel
  private val errorGroup = new CopyableLabel
  private val errorCode = new CopyableLabel
  private val clientErrorMessage = new CopyableLabel
  private val internalErrorMessage = new CopyableLabel
  private val usernameLabel = new CopyableLabel
  private val source = new JLabel
  private val account = new CopyableLabel
  private val brokerAccountName = new CopyableLabel
  private val brokerClientId = new CopyableLabel
  private val instrument = new CopyableLabel
  private val placeTime = new CopyableLabel
  private val ocoGroup = new CopyableLabel
  private val ifDoneParentId = new CopyableLabel
  private val clientTag = new CopyableLabel
  private val partQuantity = new CopyableLabel
  private val interval = new CopyableLabel
  private val priceDistance = new CopyableLabel

  /**
   * Lets layout rows take plain strings as captions: grid("ID:") receives a new JLabel built from
   * that text.
   */
  private implicit def label(text: String): JLabel = new JLabel(text)

  /**
   * Stays None until the first update. The current* helpers below return None until then, so
   * dialogs opened before any state start with empty fields.
   */
  private var currentState: Option[OrderState] = None

  /**
   * Table model for the fills list. update replaces the whole row sequence and fires a full data
   * change, so the JXTable rereads every row instead of merging changes.
   */
  private object fills extends AbstractTableModel {
    private val columns = Seq("#", "Quantity", "Price", "Time", "Broker time")
    private var values = Seq.empty[Fill]

    override def getColumnName(column: Int): String = columns(column)

    /**
     * Column 0 is a 1-based row number, so row index 0 shows "1". Amounts use toPlainString, so a
     * value such as 1E+3 is shown as 1000. Column 3 shows the local time of the fill and column 4
     * the counterparty time.
     */
    def getValueAt(rowIndex: Int, columnIndex: Int): AnyRef = {
      val fill = values(rowIndex)
      columnIndex match {
        case 0 => (rowIndex + 1).toString
        case 1 => fill.quantity.bigDecimal.toPlainString
        case 2 => fill.price.bigDecimal.toPlainString
        case 3 => pp"${fill.time.localTime}"
        case 4 => pp"${fill.time.counterpartyTime}"
      }
    }

    def getColumnCount(): Int = columns.size

    def getRowCount(): Int = values.size

    def update(fills: Seq[Fill]): Unit = {
      values = fills
      fireTableDataChanged()
    }
  }

  /**
   * Returns the limit price for any order type that is LimitLike, and None for every other type or
   * when no state has arrived yet.
   */
  private def currentLimitPrice = currentState.flatMap { state =>
    state.orderType match {
      case l: LimitLike => Some(l.limitPrice)
      case _ => None
    }
  }

  /**
   * StopLike types always carry a stop price. For TrailingStop the stop price is itself optional
   * and is passed through unchanged.
   */
  private def currentStopPrice = currentState.flatMap { state =>
    state.orderType match {
      case s: StopLike => Some(s.stopPrice)
      case s: TrailingStop => s.stopPrice
      case _ => None
    }
  }

  /**
   * Only Splittable order types have a part quantity.
   */
  private def currentPartQuantity = currentState.flatMap { state =>
    state.orderType match {
      case s: Splittable => Some(s.partQuantity)
      case _ => None
    }
  }

  private def currentInterval = currentState.flatMap { state =>
    state.orderType match {
      case s: Twap => Some(s.interval)
      case _ => None
    }
  }

  private def currentPriceDistance = currentState.flatMap { state =>
    state.orderType match {
      case s: TrailingStop => Some(s.priceDistance)
      case _ => None
    }
  }

  private def currentClientTag = currentState.flatMap { _.clientTag }

  /**
   * Reused when building the Originator of a modification, so the order's recorded MAC address
   * goes with every change sent from the dialogs.
   */
  private def currentMacAddress = currentState.flatMap { _.originator.macAddress }

  /**
   * Sets the ID once, then fills every label through update before pack. This lets the frame size
   * itself to the real text; setLocationRelativeTo(null) then centres it on screen.
   */
  def show(statusUpdate: OrderState): Unit = {
    id.setText(orderId.toString)
    update(statusUpdate)
    pack()
    setLocationRelativeTo(null)
    setVisible(true)
  }

  /**
   * Copies every field of the state into the labels and the fills table. modificationIds must be
   * non-empty, because its head is shown as the current ID; the second entry, if there is one, is
   * shown as the previous ID, and a blank otherwise.
   */
  def update(orderState: OrderState): Unit = {
    currentState = Some(orderState)
    currentModId.setText(orderState.modificationIds.head.toString)
    prevModId.setText(orderState.modificationIds.drop(1).headOption.map(_.toString).getOrElse(""))
    side.setText(orderState.side.toString)
    quantity.setText(orderState.quantity.bigDecimal.toPlainString)
    usernameLabel.setText(orderState.originator.username)
    source.setText(String.valueOf(orderState.originator.source))
    account.setText(orderState.milarenAccount)
    brokerAccountName.setText(orderState.brokerAccount.name.getOrElse(""))
    brokerClientId.setText(orderState.brokerAccount.clientId.getOrElse(""))
    instrument.setText(orderState.instrument)
    placeTime.setText(pp"${orderState.placeTime}")
    ocoGroup.setText(orderState.ocoGroup.map(_.toString).getOrElse(""))
    ifDoneParentId.setText(orderState.ifDoneParentId.map(_.toString).getOrElse(""))
    clientTag.setText(orderState.clientTag.getOrElse(""))
    // The guarded Stop case must stay above the plain Stop case, or emulated stops would be
    // labelled only "Stop".
    orderType.setText(orderState.orderType match {
      case Unknown => "Unknown"
      case Market => "Market"
      case _: Limit => "Limit"
      case _: Stop if orderState.emulationFlags.stop => "Stop (emulated)"
      case _: Stop => "Stop"
      case _: StopLimit => "Stop Limit"
      case _: Twap => "Twap"
      case _: Iceberg => "Iceberg"
      case _: TrailingStop => "Trailing Stop"
    })
    price.setText(currentLimitPrice.map(_.bigDecimal.toPlainString).getOrElse(""))
    stopPrice.setText(currentStopPrice.map(_.bigDecimal.toPlainString).getOrElse(""))
    exchangeOrderId.setText(orderState.exchangeOrderId.getOrElse(""))
    counterpartyOrderId.setText(orderState.currentCounterpartyId.getOrElse(""))
    partQuantity.setText(currentPartQuantity.map(_.bigDecimal.toPlainString).getOrElse(""))
    interval.setText(currentInterval.map(_.toString).getOrElse(""))
    priceDistance.setText(currentPriceDistance.map(_.bigDecimal.toPlainString).getOrElse(""))
    // Adds up the quantities of all fills, starting from zero, so an order with no fills shows 0.
    val totalQuantity = orderState.fills.foldLeft(BigDecimal(0)) { _ + _.quantity }
    totalFillQuantity.setText(totalQuantity.bigDecimal.toPlainString)
    // Without fills the average is left blank rather than dividing by a zero total. Otherwise it
    // is volume-weighted: fills of 2 at 10 and 3 at 20 give (20 + 60) / 5 = 16.
    if (orderState.fills.isEmpty) {
      averagePrice.setText("")
    } else {
      val totalValue =
        orderState.fills.foldLeft(BigDecimal(0)) {
          case (result, fill) => result + fill.price * fill.quantity
        }
      averagePrice.setText((totalValue / totalQuantity).bigDecimal.toPlainString)
    }
    // An emulated GoodTillCancel gets an "(emulated)" suffix, GoodTillTime shows its expiration,
    // and any other duration uses its toString.
    orderDuration.setText(orderState.duration match {
      case duration@GoodTillCancel if orderState.emulationFlags.goodTillCancel => s"$duration (emulated)"
      case goodTillTime: GoodTillTime => pp"GoodTillTime: ${goodTillTime.expiration}"
      case duration => duration.toString
    })
    lastUpdate.setText(pp"${orderState.lastUpdate.localTime}")
    lastBrokerUpdate.setText(pp"${orderState.lastUpdate.counterpartyTime}")
    // Only a Rejected status writes the four reject-detail labels. Nothing clears them afterwards,
    // so they keep the text of the last rejection seen.
    status.setText(orderState.status match {
      case Rejected(error) =>
        errorGroup.setText(String.valueOf(error.group))
        errorCode.setText(String.valueOf(error.code))
        clientErrorMessage.setText(error.clientMessage)
        internalErrorMessage.setText(error.internalMessage)
        "Rejected"
      case status => String.valueOf(status)
    })
    // The fills table is refreshed last, after all the labels.
    fills.update(orderState.fills)
  }

  // Set by close(), which runs onClose itself, so the windowClosed listener does not run it again.
  private var closing = false

  /**
   * Sets closing before dispose. Disposing fires windowClosed, and the flag makes that listener
   * skip onClose, which this method has already run.
   */
  def close(): Unit = {
    closing = true
    onClose()
    setVisible(false)
    dispose()
  }

  setTitle(s"Order $orderId @ $address")
  setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE)
  // Handles closing through the window decoration: DISPOSE_ON_CLOSE disposes the frame,
  // windowClosed fires with closing still false, and onClose runs here once.
  addWindowListener(new WindowAdapter {
    override def windowClosed(e: WindowEvent): Unit = {
      if (!closing) onClose()
    }
  })

  {
    // Each row holds up to three caption/value pairs. section (from FrameHelpers) inserts a titled
    // separator between the groups.
    val layout = new DesignGridLayout(getContentPane)
    layout.row().grid("ID:").add(id).grid("Current modification ID:").add(currentModId).grid("Previous modification ID:").add(prevModId)
    section(layout, "Place parameters")
    layout.row().grid("Username:").add(usernameLabel).grid("Source:").add(source).grid("Account:").add(account)
    layout.row().grid("Instrument:").add(instrument).grid("Broker account:").add(brokerAccountName).grid("Broker client ID:").add(brokerClientId)
    layout.row().grid("Duration:").add(orderDuration).grid("Side:").add(side).grid("Timestamp:").add(placeTime)
    layout.row().grid("OCO group:").add(ocoGroup).grid("If Done Parent ID:").add(ifDoneParentId).grid("Client tag:").add(clientTag)
    section(layout, "Current state")
    layout.row().grid("Exchange ID:").add(exchangeOrderId).grid("Counterparty ID:").add(counterpartyOrderId).grid()
    layout.row().grid("Order type:").add(orderType).grid("Limit price:").add(price).grid("Stop price:").add(stopPrice)
    layout.row().grid("Quantity:").add(quantity).grid("Total fill quantity:").add(totalFillQuantity).grid("Average price:").add(averagePrice)
    layout.row().grid("Price distance:").add(priceDistance).grid("Partial Quantity:").add(partQuantity).grid("Place interval:").add(interval)
    layout.row().grid("Status:").add(status).grid("Last update (gateway):").add(lastUpdate).grid("Last update (broker):").add(lastBrokerUpdate)
    section(layout, "Reject details")
    layout.row().grid("Error group:").add(errorGroup).grid("Error code:").add(errorCode).grid("Client message:").add(clientErrorMessage)
    layout.row().grid("Internal error").add(internalErrorMessage)
    section(layout, "Fills")
    // The fills table sits in a scroll pane sized to show ten rows.
    layout.row().grid().add(new JScrollPane(new JXTable(fills) {
      setVisibleRowCount(10)
    }))

    layout.emptyRow()
    // Every click builds a new dialog, so its defaults come from whatever state the frame holds at
    // that moment.
    layout.row().left().add(
      new JButton(new AbstractAction("Replace") {
        override def actionPerformed(e: ActionEvent): Unit = new ReplaceDialog().open()
      }),
      new JButton(new AbstractAction("Cancel") {
        override def actionPerformed(e: ActionEvent): Unit = new CancelDialog().open()
      }),
      new JButton(new AbstractAction("Change OCO group") {
        override def actionPerformed(e: ActionEvent): Unit = new ChangeOcoGroupDialog().open()
      })
    )
  }

  // Escape goes through close(), so onClose still runs exactly once.
  onEscape(close())

  /**
   * Template for the modification dialogs. Subclasses add their own fields through addFields and
   * turn them into a ModificationAction through action. Fields are set up when the dialog is
   * built: a fresh random UUID for the new modification ID, and the current modification ID and
   * username as defaults.
   */
  private abstract class ModifyDialog(operationType: String) extends JDialog(OrderWindow.this) with FrameHelpers {

    /**
     * Thirty-six columns fit the canonical text form of a UUID.
     */
    private val newModId = new JTextField(randomUUID.toString, 36)
    private val prevModId = new JTextField(currentState.map(_.currentModificationId.toString).getOrElse(""))
    private val usernameEditor = new JTextField(usernameLabel.getText)
    private val sourceEditor = Selector.of[OrderSource]

    protected def addFields(layout: DesignGridLayout): Unit
    protected def action(validation: Validation): Option[ModificationAction]

    /**
     * Builds the layout only when open is called, so subclass fields exist before addFields adds
     * them. Because the dialog is modal, setVisible blocks until it is disposed.
     */
    def open(): Unit = {
      setTitle(s"$operationType: $orderId")
      setModal(true)
      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE)
      val layout = new DesignGridLayout(getContentPane)
      layout.row().grid(new JLabel("Username:")).add(usernameEditor).grid(new JLabel("Source:")).add(sourceEditor)
      layout.row().grid(new JLabel("New modification ID:"), 2).add(newModId)
      layout.row().grid(new JLabel("Current modification ID:"), 2).add(prevModId)
      addFields(layout)
      layout.emptyRow()
      layout.row().right().add(defaultButton(new AbstractAction("OK") {
        override def actionPerformed(e: ActionEvent): Unit = {
          // All checks, including the subclass's through action(v), use the same Validation, and
          // the request is sent only inside v.ifOk.
          val v = new Validation()
          val username = v.getRequiredText(usernameEditor, "Username is required")
          val newId = v.getRequiredUuid(newModId, "New modification ID is required", "New modification ID must be an UUID")
          val prevId = v.getRequiredUuid(prevModId, "Current modification ID is required", "Previous modification ID must be an UUID")
          val modAction = action(v)
          v.ifOk {
            // If the subclass yields no action, nothing is sent, but the dialog is still closed.
            modAction.foreach { action =>
              // The originator takes the edited username and source but keeps the order's MAC
              // address. The timestamp is taken when OK is clicked.
              connection.modify(
                orderId,
                Originator(
                  username.get,
                  sourceEditor.get,
                  macAddress = currentMacAddress
                ),
                Instant.now(),
                newId.get,
                prevId.get,
                action,
                OrderListener.Empty
              )
            }
            dispose()
          }
        }
      }))
      // Escape only closes the dialog and never sends a modification.
      onEscape(dispose())
      pack()
      setLocationRelativeTo(null)
      setVisible(true)
    }
  }

  /**
   * Adds no fields and always yields a Cancel action.
   */
  private class CancelDialog extends ModifyDialog("Cancel") {
    protected def addFields(layout: DesignGridLayout): Unit = {
    }
    protected def action(validation: Validation) = Some(Cancel)
  }

  private class ChangeOcoGroupDialog extends ModifyDialog("Change OCO group") {
    /**
     * Prefilled with the order's current OCO group, or with a fresh random UUID when the order has
     * none.
     */
    private val ocoGroup = new JTextField(currentState.flatMap { _.ocoGroup }.getOrElse(UUID.randomUUID()).toString, 36)

    protected def addFields(layout: DesignGridLayout): Unit = {
      layout.row().grid(new JLabel("New OCO group:")).add(ocoGroup)
    }

    protected def action(validation: Validation) = {
      val newOcoGroup = validation.getUuid(ocoGroup, "OCO group must be a UUID")
      Some(ChangeOcoGroup(newOcoGroup))
    }
  }

  private class ReplaceDialog extends ModifyDialog("Replace") {

    /**
     * Tick this to send the allow-emulation flag of the Replace action as true.
     */
    private val emulation = new JCheckBox("Allow emulation")
    /**
     * These editors start from the current quantity, prices and client tag, so a replace changes
     * only what the user edits.
     */
    private val quantity = new JTextField(currentState.map(_.quantity.bigDecimal.toPlainString).getOrElse(""))
    private val price = new JTextField(currentLimitPrice.map(_.bigDecimal.toPlainString).getOrElse(""))
    private val stopPrice = new JTextField(currentStopPrice.map(_.bigDecimal.toPlainString).getOrElse(""))
    private val priceDistance = new JTextField(currentPriceDistance.map(_.bigDecimal.toPlainString).getOrElse(""))
    private val clientTag = new JTextField(currentClientTag.getOrElse(""))

    protected def addFields(layout: DesignGridLayout): Unit = {
      layout.row().grid(new JLabel("Quantity:")).add(quantity).grid().add(emulation)
      layout.row().grid(new JLabel("Price:")).add(price).grid(new JLabel("Stop price:")).add(stopPrice)
      layout.row().grid(new JLabel("Price distance:")).add(priceDistance)
      layout.row().grid(new JLabel("ClientTag:")).add(clientTag)
    }

    /**
     * Quantity is required. If getRequiredDecimal yields None, the whole result is None and the
     * optional price, stop price, distance and tag fields are never read. Otherwise those optional
     * values are passed into Replace as they are.
     */
    protected def action(validation: Validation): Option[ModificationAction] = {
      for {
        qty <- validation.getRequiredDecimal(quantity, "Quantity is required", "Quantity must be a number")
        priceValue = validation.getDecimal(price, "Price must be a number")
        stopPriceValue = validation.getDecimal(stopPrice, "Stop price must be a number")
        clientTagValue = validation.getText(clientTag)
        priceDistanceValue = validation.getDecimal(priceDistance, "Price distance must be a number")
      } yield ModificationAction.Replace(
        qty,
        priceValue,
        stopPriceValue,
        emulation.isSelected,
        priceDistanceValue,
        clientTagValue
      )
    }
  }
}
