/*
 * A Swing window that tracks broker orders across several connections and lets the user place and
 * subscribe to orders on whichever connection is active. The constructor opens the first
 * connection, records it in connectionModel and connections, and marks it active. Each connection
 * gets its own listeners, which post work to invokeLater and update orderModel rows keyed by
 * (address, orderId), plus any OrderWindow open for that key. The upper table lists connections,
 * and double-clicking one makes it the target for placing and subscribing. The lower table lists
 * orders: double-click opens or reuses a detail window, and Delete or Backspace drops terminated
 * orders.
 */
package com.velnelio.gateway.broker.client.swing

import java.awt.event._
import java.awt.{FlowLayout, BorderLayout, Frame}
import java.util.UUID
import javax.swing._
import javax.swing.table.TableCellRenderer

import com.velnelio.commons.utils.text.PrettyPrinting._
import com.velnelio.gateway.broker.client.swing.util.Textbox.Validation
import com.velnelio.gateway.broker.client.swing.util.{FrameHelpers, TableMapModel, invokeLater, showErrorFrame}
import eu.milaren.broker.client.ConnectionListener.ConnectionState
import eu.milaren.broker.client.{Connection, ConnectionListener, ConnectionManager, OrderListener}
import eu.milaren.broker.client.model.OrderState
import eu.milaren.broker.model.{ErrorInfo, EventTimestamp, OrderStatus}
import net.java.dev.designgridlayout.DesignGridLayout
import org.jdesktop.swingx.JXStatusBar.Constraint
import org.jdesktop.swingx.JXStatusBar.Constraint.ResizeBehavior
import org.jdesktop.swingx.table.TableColumnModelExt
import org.jdesktop.swingx.{JXStatusBar, JXTable}
import org.joda.time.Instant

import scala.collection.mutable

class OrderTracker(connectionManager: ConnectionManager, address: String) extends JFrame {

  import OrderTracker._

  /**
   * Starts as null and is assigned in the constructor before placeDialog or any button can read
   * it.
   */
  private var activeConnection: ActiveConnection = _

  private object connectionModel extends TableMapModel[String, ConnectionInfo](String.CASE_INSENSITIVE_ORDER) {
    override protected val columnNames = Seq("Connection", "State")

    override protected def getColumnValueForRow(v: ConnectionInfo, rowIndex: Int, columnIndex: Int): AnyRef = columnIndex match {
      // A connection whose state has not been reported yet (None) is shown as Disconnected.
      case 1 => v.connectionState.getOrElse(ConnectionState.Disconnected)
    }
  }

  private object orderModel extends TableMapModel[(String, UUID), OrderInfo](implicitly[Ordering[(String, UUID)]]) {
    override protected val columnNames = Seq("Order ID", "Symbol", "Side", "Modification ID", "Status", "Last update", "Connection")

    override protected def getColumnValueForRow(v: OrderInfo, rowIndex: Int, columnIndex: Int): AnyRef = columnIndex match {
      case 1 => v.orderState.instrument
      case 2 => v.orderState.side
      case 3 => v.orderState.modificationIds.head
      // Rejected statuses collapse to the bare word "Rejected", so the payload is not shown in the
      // table; every other status goes through String.valueOf.
      case 4 => v.orderState.status match {
        case OrderStatus.Rejected(_) => "Rejected"
        case status => String.valueOf(status)
      }
      case 5 => pp"${v.orderState.lastUpdate.localTime}"
      case 6 => v.address
    }

    /**
     * Column 0 shows only the UUID half of the (address, id) key; the address is shown separately
     * in column 6.
     */
    override def getValueAt(rowIndex: Int, columnIndex: Int): AnyRef = columnIndex match {
      case 0 => rows.idAt(rowIndex) match {
        case Some((_, id)) => id
      }
      case _ => super.getValueAt(rowIndex, columnIndex)
    }
  }

  /**
   * Keyed exactly like orderModel, so listener updates and removals reach the matching open
   * window. Entries leave through a window's onClose or through orderRemoved.
   */
  private val orderWindows = mutable.Map.empty[(String, UUID), OrderWindow]
  /**
   * Address to live Connection. It is read when opening order windows and when activating a
   * connection, and checked to stop the same address being connected twice.
   */
  private val connections = mutable.Map.empty[String, Connection]

  private val statusLabel: JLabel = new JLabel("Connecting...")

  /**
   * Visits every connection row and sets active to true only on the row matching address. That
   * flag drives the inverted colours in connectionTable, and the matching row also updates the
   * status label.
   */
  private def setActiveConnection(address: String, connection: Connection): Unit = {
    connectionModel.keys.foreach { id =>
      connectionModel.get(id).foreach { info =>
        val same = id == address
        connectionModel.update(id, info.copy(active = same))
        if (same) {
          statusLabel.setText(s"Active connection: [$address]")
        }
        activeConnection = ActiveConnection(address, connection)
      }
    }
  }

  activeConnection = ActiveConnection(address, createConnection(address))
  connectionModel.add(activeConnection.address, ConnectionInfo(None, active = true))
  connections(activeConnection.address) = activeConnection.connection
  // Needs the entry added above first, since setActiveConnection only visits keys already in
  // connectionModel and sets the status label from them.
  setActiveConnection(activeConnection.address, activeConnection.connection)

  /**
   * The row is added under the current active address before placing. The per-order listener is
   * OrderListener.Empty, so updates for the row arrive through the orderListener passed to connect
   * in createConnection.
   */
  private val placeDialog = new PlaceDialog({ (originator, milarenAccount, orderId, brokerAccount, instrument, placeParameters) =>
    orderModel.add((activeConnection.address, orderId))
    activeConnection.connection.placeOrder(orderId, originator, Instant.now, brokerAccount, milarenAccount, instrument, placeParameters, OrderListener.Empty)
  })

  // Runs when the JVM exits, including through EXIT_ON_CLOSE on this frame.
  Runtime.getRuntime.addShutdownHook(new Thread(new Runnable {
    override def run(): Unit = connectionManager.shutdown()
  }))

  /**
   * Both listeners capture this address, so every event they receive updates rows keyed by it.
   * Their work is wrapped in invokeLater, so the table models and windows are only touched on the
   * Swing event thread.
   */
  private def createConnection(address: String): Connection = {
    val orderListener = new OrderListener {
      override def orderUpdated(orderId: UUID, order: OrderState, receiveNanos: Option[Long]): Unit = invokeLater {
        // The row is replaced with a fresh OrderInfo rather than mutated, and an open window for
        // the same key is refreshed with the same state.
        orderModel.update((address, orderId), new OrderInfo(address, order))
        orderWindows.get((address, orderId)).foreach(_.update(order))
      }

      override def modificationRejected(orderId: UUID, newModificationId: UUID, currentModificationId: UUID, time: EventTimestamp, reject: ErrorInfo, receiveNanos: Option[Long]): Unit = invokeLater {
        val msg =
          pp"<b>Milaren time</b>: ${time.localTime}<br>" +
          pp"<b>Counterparty time</b>: ${time.counterpartyTime}<br>" +
          s"<b>Group</b>: ${reject.group}<br>" +
          s"<b>Code</b>: ${reject.code}<br>" +
          s"<b>Client message</b>: ${reject.clientMessage}<br>" +
          s"<b>Internal message</b>: ${reject.internalMessage}"
        // A null parent leaves the error frame unattached to the tracker window.
        showErrorFrame(null, "Modification reject", reject.internalMessage, msg)
      }

      override def orderRemoved(orderId: UUID, receiveNanos: Option[Long]): Unit = invokeLater {
        orderModel.remove((address, orderId))
        // remove returns the window if one was open, which is then closed.
        orderWindows.remove((address, orderId)).foreach(_.close())
      }
    }
    val connectionListener = new ConnectionListener {
      // State changes for an address not present in connectionModel are dropped, because only
      // existing rows are updated.
      override def connectionStateChanged(address: String, state: ConnectionState): Unit = invokeLater {
        connectionModel.get(address).foreach { info =>
          connectionModel.update(address, info.copy(connectionState = Some(state)))
        }
      }
    }
    connectionManager.connect(address, connectionListener, orderListener)
  }

  private def showWatchDialog(): Unit = {
    val watchDialog: JFrame = new JFrame with FrameHelpers {

      val id = new JTextField(30)

      setTitle("Watch order")
      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE)

      {
        val layout = new DesignGridLayout(getContentPane)
        layout.row().grid(new JLabel("IDs:")).add(id)
        layout.emptyRow()
        layout.row().right().add(defaultButton(new AbstractAction("Watch") {
          override def actionPerformed(e: ActionEvent): Unit = {
            val validation = new Validation()
            // maybeUUIDs is only dereferenced inside ifOk, which runs when both the required and
            // the UUID-format checks passed.
            val maybeUUIDs = validation.getRequiredUuids(id, "IDs required", "IDs must be UUIDs")
            validation.ifOk {
              // toSet drops repeated IDs, so each order is added and subscribed once on the active
              // connection.
              maybeUUIDs.get.toSet[UUID].foreach { id =>
                orderModel.add((activeConnection.address, id))
                activeConnection.connection.subscribe(id, OrderListener.Empty)
              }
              // The dialog closes only on success; on a validation failure it stays open for
              // correction.
              setVisible(false)
              dispose()
            }
          }
        }))
      }

      // Escape discards the input without subscribing.
      onEscape {
        setVisible(false)
        dispose()
      }
    }
    watchDialog.pack()
    watchDialog.setLocationRelativeTo(null)
    watchDialog.setVisible(true)
  }

  setTitle("Broker client")

  {
    // Modification ID starts hidden but can be re-shown through the column control.
    val orderTable = new JXTable(orderModel) {
      setColumnControlVisible(true)
      private val model: TableColumnModelExt = getColumnModel.asInstanceOf[TableColumnModelExt]
      model.getColumnExt("Modification ID").setVisible(false)
    }
    // Newest updates appear first.
    orderTable.setSortOrder("Last update", SortOrder.DESCENDING)
    // Double-click reuses an open window for the order if there is one. Otherwise it builds a new
    // window, provided the order's connection is still known; onClose unregisters it so the next
    // double-click builds a fresh one.
    orderTable.addMouseListener(new TableMouseAdapter(orderTable, { index =>
      for ((key @ (address, id), update) <- orderModel.get(index)) {
        orderWindows.get(key) match {
          case Some(window) => window.setVisible(true)
          case None =>
            connections.get(update.address).foreach { connection =>
              val window = new OrderWindow(connection, address, id, onClose = () => orderWindows.remove(key))
              orderWindows(key) = window
              window.show(update.orderState)
            }
        }
      }
    }))
    // Only terminated orders are removed from the table
    orderTable.addKeyListener(new TableKeyAdapter(orderTable, { indexes =>
      // Keys are collected first and removed afterwards, so removing rows does not shift the model
      // indexes still being read. Example: selecting model rows 2 and 5, where only row 5 is
      // terminated, removes just row 5's key.
      val orders = for {
        index <- indexes
        (key, update) <- orderModel.get(index)
        if update.orderState.isTerminated
      } yield key
      orders.foreach(orderModel.remove)
    }))

    val connectionTable = new JXTable(connectionModel) {
      // Renderer components are reused across cells, so colours are set in both branches. The
      // active row swaps foreground and background; the other rows get the table defaults back.
      override def prepareRenderer(renderer: TableCellRenderer, row: Int, column: Int): java.awt.Component = {
        val component = super.prepareRenderer(renderer, row, column)
        val model = getModel.asInstanceOf[TableMapModel[String, ConnectionInfo]]
        // The view row can differ from the model row once the table is sorted, and model.get needs
        // the model index.
        val modelRow = convertRowIndexToModel(row)
        for ((_, info) <- model.get(modelRow)) {
          if (info.active) {
            component.setBackground(getForeground)
            component.setForeground(getBackground)
          } else {
            component.setBackground(getBackground)
            component.setForeground(getForeground)
          }
        }
        component
      }
    }
    connectionTable.setSortOrder("Connection", SortOrder.DESCENDING)
    // Double-click makes that connection active; an id with no entry in connections is ignored.
    connectionTable.addMouseListener(new TableMouseAdapter(connectionTable, { index =>
      for ((id, _) <- connectionModel.get(index)) {
        connections.get(id) match {
          case Some(connection) => setActiveConnection(id, connection)
          case None =>
        }
      }
    }))

    val topScrollPanel = new JScrollPane(connectionTable)
    val bottomScrollPanel = new JScrollPane(orderTable)

    val splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, topScrollPanel, bottomScrollPanel)
    splitPane.setOneTouchExpandable(true)
    // The connection table takes 20% of any extra height, and the order table takes the rest.
    splitPane.setResizeWeight(0.2)

    getContentPane.setLayout(new BorderLayout())
    getContentPane.add(splitPane, BorderLayout.CENTER)

    getContentPane.add(new JPanel {
      setLayout(new BorderLayout())
      add(new JPanel {
        setLayout(new FlowLayout(FlowLayout.LEFT))
        add(new JButton(new AbstractAction("Place new order") {
          override def actionPerformed(e: ActionEvent): Unit = {
            // The form is reset only when it is opened afresh. If it is already showing, it is
            // restored and brought forward with the entered values kept.
            if (!placeDialog.isVisible) {
              placeDialog.reset()
              placeDialog.setLocationRelativeTo(null)
              placeDialog.setVisible(true)
            } else {
              placeDialog.setState(Frame.NORMAL)
              placeDialog.toFront()
              placeDialog.requestFocus()
            }
          }
        }))
        add(new JButton(new AbstractAction("Subscribe") {
          override def actionPerformed(e: ActionEvent): Unit = {
            showWatchDialog()
          }
        }))
        add(new JButton(new AbstractAction("New connection") {
          override def actionPerformed(e: ActionEvent): Unit = {
            new ConnectOptionsDialog(connectionManager, { (dialog, address) =>
              // A duplicate address is ignored, but the dialog is disposed either way. The row is
              // added before createConnection so that early state changes find it.
              if (connections.get(address).isEmpty) {
                connectionModel.add(address, ConnectionInfo(None, active = false))
                connections(address) = createConnection(address)
              }
              dialog.dispose()
            }, exitOnClose = false).setVisible(true)
          }
        }))
      }, BorderLayout.NORTH)
      add(new JXStatusBar {
        add(statusLabel, new Constraint(ResizeBehavior.FILL))
      }, BorderLayout.SOUTH)
    }, BorderLayout.SOUTH)
  }

  setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE)
  setSize(700, 500)
}

object OrderTracker {
  /**
   * Builds the tracker, which connects to address during construction, then centres it on screen
   * and shows it.
   */
  def show(connectionManager: ConnectionManager, address: String): Unit = {
    val tracker = new OrderTracker(connectionManager, address)
    tracker.setLocationRelativeTo(null)
    tracker.setVisible(true)
  }

  /**
   * A plain class rather than a case class, so two instances compare by reference.
   */
  private class OrderInfo(val address: String, val orderState: OrderState)
  private case class ConnectionInfo(connectionState: Option[ConnectionState], active: Boolean)
  case class ActiveConnection(address: String, connection: Connection)

  private class UUIDComparator extends java.util.Comparator[UUID] {
    override def compare(o1: UUID, o2: UUID): Int = o1.compareTo(o2)
  }

  /**
   * Acts only on double clicks. A -1 from getSelectedRow (nothing selected) or from the
   * view-to-model conversion skips the action; otherwise the action receives a model index.
   */
  private class TableMouseAdapter(val table: JXTable, val action: Int => Unit) extends MouseAdapter {
    override def mouseClicked(e: MouseEvent): Unit = {
      if (e.getClickCount == 2) {
        table.getSelectedRow match {
          case -1 =>
          case selectedRow =>
            table.convertRowIndexToModel(selectedRow) match {
              case -1 =>
              case modelIndex => action(modelIndex)
            }
        }
      }
    }
  }

  private class TableKeyAdapter(val table: JXTable, val action: Seq[Int] => Unit) extends KeyAdapter {
    override def keyReleased(e: KeyEvent): Unit = {
      e.getKeyCode match {
        case KeyEvent.VK_DELETE | KeyEvent.VK_BACK_SPACE =>
          // Each selected view row is converted to its model index, and rows that convert to -1
          // are dropped before the action runs.
          val selectedIndexes = table.getSelectedRows.map(row => (row, table.convertRowIndexToModel(row))).filter(_._2 != -1).map(_._2)
          action(selectedIndexes)
        case _ =>
      }
    }
  }

}
