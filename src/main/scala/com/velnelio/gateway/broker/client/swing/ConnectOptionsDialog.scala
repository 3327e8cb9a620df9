/*
 * Shows a small window where the user types a broker address and turns it into a URI string before
 * passing it on. The field text goes through Validation, then parseAddress. That step accepts a
 * full tcp URI with a port, or turns a bare host into a broker URI. The Connect action is enabled
 * only while parsing succeeds, and it hands the window and URI to dialogAction. Closing the window
 * or pressing Escape either exits the process or just disposes of the window, depending on
 * exitOnClose.
 */
package com.velnelio.gateway.broker.client.swing

import java.awt.event.ActionEvent
import java.net.URI
import javax.swing.WindowConstants._
import javax.swing.{AbstractAction, JFrame, JLabel, JTextField}

import com.velnelio.gateway.broker.client.swing.util.FrameHelpers
import eu.milaren.broker.client.ConnectionManager
import net.java.dev.designgridlayout.DesignGridLayout

class ConnectOptionsDialog(connectionManager: ConnectionManager, dialogAction: (JFrame, String) => Unit, exitOnClose: Boolean = true)
  extends JFrame with FrameHelpers {
  setTitle("Connection details")

  import com.velnelio.gateway.broker.client.swing.util.Textbox._

  private val address = new JTextField(20)
  address.setText("name.env.example")

  private def oldStyleURL(addr: String) =
    try {
      val uri = new URI(addr)
      if ("tcp" == uri.getScheme && uri.getPort > 0)
        Some(uri.toASCIIString)
      else None
    } catch {
      case ex: Exception => None
    }

  // a bare address without scheme and port becomes a broker URI
  private def newStyleURL(addr: String) =
    try {
      val uri = new URI(addr)
      // Any scheme or port means the text was meant as a full URI, so only tcp URIs handled above
      // are accepted.
      if (uri.getScheme != null || uri.getPort != -1)
        None
      else
        Some(new URI("broker", addr, null, null).toASCIIString)
    } catch {
      case ex: Exception => None
    }

  private def parseAddress(addr: String) =
    oldStyleURL(addr)
      .orElse(newStyleURL(addr))

  if (exitOnClose) setDefaultCloseOperation(EXIT_ON_CLOSE)
  else setDefaultCloseOperation(DISPOSE_ON_CLOSE)

  {
    def connectOptions = {
      val validation = new Validation
      validation.getRequiredText(address, "") flatMap parseAddress
    }

    val connectAction = new AbstractAction("Connect") {
      // Starts enabled only if the prefilled address parses; the document listener below then
      // follows each edit.
      setEnabled(connectOptions.isDefined)

      override def actionPerformed(e: ActionEvent) =
        connectOptions.foreach({ addr =>
          dialogAction(ConnectOptionsDialog.this, addr)
        })

    }

    // Runs the same check on every edit, keeping the button in step with the field.
    List(address).foreach(onChange(_)(connectAction.setEnabled(connectOptions.isDefined)))

    val layout = new DesignGridLayout(getContentPane)

    layout.row().grid(new JLabel("Address:")).add(address)
    layout.emptyRow()
    layout.row().right().add(defaultButton(connectAction))

    // Matches the close operation chosen above, so Escape and the window's close button behave
    // alike.
    onEscape {
      if (exitOnClose) System.exit(0)
      else {
        setVisible(false)
        dispose()
      }
    }

    pack()
    setLocationRelativeTo(null)
  }
}
