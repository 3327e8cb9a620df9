/*
 * Swing helpers shared by the client: running code on the event thread, error dialogs, a UTC
 * timestamp parser used by Textbox validation, and section headers for DesignGridLayout forms.
 */
package com.velnelio.gateway.broker.client.swing

import java.awt.{Color, Component, Dimension}
import javax.swing.{JDialog, JOptionPane, SwingUtilities, JLabel, JSeparator}
import net.java.dev.designgridlayout.DesignGridLayout
import org.jdesktop.swingx.JXErrorPane
import org.jdesktop.swingx.error.ErrorInfo
import org.joda.time.format.DateTimeFormatterBuilder

package object util {

  def invokeLater(what: => Unit) =
    // Queues the block to run later on the Swing event dispatch thread.
    SwingUtilities.invokeLater( new Runnable{ override def run = what } )

  def showError(at: Component, title: String, message: String) =
    JOptionPane.showMessageDialog(at, message, title, JOptionPane.ERROR_MESSAGE)

  def showErrorFrame(at: Component, title: String, shortMessage: String, longMessage: String) = {
    val pane = new JXErrorPane
    pane.setErrorInfo(new ErrorInfo(title, shortMessage, longMessage, null, null, java.util.logging.Level.SEVERE, null))
    val dialog: JDialog = JXErrorPane.createDialog( at, pane )
    // Fixes the width at 600 and keeps the height the dialog computed for itself.
    dialog.setSize(new Dimension(600, dialog.getSize.getHeight.toInt))
    dialog.setLocationRelativeTo(at)
    dialog.setVisible(true)
  }

  // parses "yyyy-M-d H:m:s" with optional ".millis", in UTC
  val dateTimeParser = new DateTimeFormatterBuilder()
    .appendYear(4,4)
    .appendLiteral("-")
    .appendMonthOfYear(1)
    .appendLiteral("-")
    .appendDayOfMonth(1)
    .appendLiteral(" ")
    .appendHourOfDay(1)
    .appendLiteral(":")
    .appendMinuteOfHour(1)
    .appendLiteral(":")
    .appendSecondOfMinute(1)
    .appendOptional(new DateTimeFormatterBuilder().appendLiteral(".").appendMillisOfSecond(1).toParser)
    .toFormatter
    .withZoneUTC

  def section(layout: DesignGridLayout, name: String): Unit = {
    val label = new JLabel(name)
    label.setForeground(Color.BLUE)
    // Puts the blue label and a separator in one row, so the line follows the heading text.
    layout.row.grid(label).add(new JSeparator)
  }

}
