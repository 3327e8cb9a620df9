package com.velnelio.gateway.broker.client.swing

import java.awt.{Component, Container, Dialog, Frame, Window}
import javax.swing._

/**
 * Drives the real Swing classes on the event thread: finds windows by title and components by the
 * label in front of them, and waits for what the broker sends back.
 */
object SwingTesting {
  def onEdt[T](f: => T): T = {
    var result: Option[T] = None
    SwingUtilities.invokeAndWait(new Runnable { override def run(): Unit = result = Some(f) })
    result.get
  }

  /** For actions that open a modal dialog: they return only when it is closed. */
  def later(f: => Unit): Unit =
    SwingUtilities.invokeLater(new Runnable { override def run(): Unit = f })

  def await[T](what: String, seconds: Int = 15)(f: => Option[T]): T = {
    val deadline = System.currentTimeMillis + seconds * 1000
    var result = onEdt(f)
    while (result.isEmpty && System.currentTimeMillis < deadline) {
      Thread.sleep(50)
      result = onEdt(f)
    }
    result.getOrElse(throw new AssertionError(s"timed out waiting for $what"))
  }

  def awaitTrue(what: String)(cond: => Boolean): Unit = await(what)(Some(()).filter(_ => cond))

  private def title(w: Window) = w match {
    case f: Frame => f.getTitle
    case d: Dialog => d.getTitle
    case _ => ""
  }

  def window(name: String): Window =
    await(s"window '$name'")(Window.getWindows.find(w => w.isShowing && title(w) == name))

  def closeAll(): Unit = onEdt(Window.getWindows.foreach(_.dispose()))

  def components(c: Component): Seq[Component] = c +: (c match {
    case ct: Container => ct.getComponents.toSeq.flatMap(components)
    case _ => Nil
  })

  def button(in: Container, text: String): JButton =
    components(in).collectFirst { case b: JButton if b.getText == text => b }.get

  /** The component laid out right after the label `label`. */
  def field[T <: Component](in: Container, label: String): T =
    components(in).collectFirst {
      case l: JLabel if l.getText == label =>
        val siblings = l.getParent.getComponents
        siblings(siblings.indexOf(l) + 1).asInstanceOf[T]
    }.get

  def text(in: Container, label: String): String = field[Component](in, label) match {
    case t: javax.swing.text.JTextComponent => t.getText
    case l: JLabel => l.getText
  }

  /** Types into a text field or picks the item of a combo box shown as `value`. */
  def set(in: Container, label: String, value: String): Unit = field[Component](in, label) match {
    case t: JTextField => t.setText(value)
    case c: JComboBox[_] => c.setSelectedItem((0 until c.getItemCount).map(c.getItemAt).find(_.toString == value).get)
  }

  def table(in: Container, firstColumn: String): JTable =
    components(in).collectFirst { case t: JTable if t.getModel.getColumnName(0) == firstColumn => t }.get

  /** The model rows, each cell as text. */
  def rows(t: JTable): Seq[Seq[String]] =
    for (r <- 0 until t.getModel.getRowCount)
      yield for (c <- 0 until t.getModel.getColumnCount) yield String.valueOf(t.getModel.getValueAt(r, c))

  /** The message of the shown error dialog `name`, which is then closed. */
  def errorMessage(name: String): String = {
    val shown = window(name)
    onEdt {
      val pane = components(shown).collectFirst { case p: JOptionPane => p }.get
      val message = String.valueOf(pane.getMessage)
      pane.setValue(JOptionPane.OK_OPTION)
      message
    }
  }
}
