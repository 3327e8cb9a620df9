/*
 * Read-only text field whose contents can be selected and copied; later focus selects all text,
 * while the first focus it receives is passed on.
 */
package com.velnelio.gateway.broker.client.swing.util

import javax.swing._
import java.awt.event._

class CopyableLabel(text: String) extends JTextField {
  def this() = {
    this("")
  }

  setText(text)
  setEditable(false)
  addFocusListener(new FocusAdapter {
    private var firstActivation = true

    override def focusGained(e: FocusEvent) =
      // Passing the first focus on keeps the label from taking the window's initial focus.
      if (firstActivation) {
        firstActivation = false
        transferFocus()
      } else if (getSelectedText == null && getText.nonEmpty) {
        setSelectionStart(0)
        setSelectionEnd(getText.length)
      }
  })
}
