/*
 * Mixin for Swing windows; the self-type requires a RootPaneContainer so both helpers can reach
 * the root pane. They bind Escape anywhere in the window and set the default Enter button.
 */
package com.velnelio.gateway.broker.client.swing.util

import java.awt.event.{ActionEvent, ActionListener, KeyEvent}
import javax.swing._

trait FrameHelpers {
  self: RootPaneContainer =>
  def onEscape(action: => Unit): Unit = {
    self.getRootPane.registerKeyboardAction(new ActionListener {
      def actionPerformed(e: ActionEvent) = action
    }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
  }

  def defaultButton(action: Action): JButton = {
    val button = new JButton(action)
    self.getRootPane.setDefaultButton(button)
    button
  }
}
