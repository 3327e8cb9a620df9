/*
 * Combo box typed to its item type. Items can be listed explicitly or taken from all constants of
 * an enum class found through its ClassTag.
 */
package com.velnelio.gateway.broker.client.swing.util

import javax.swing._
import scala.collection.JavaConverters._
import scala.reflect.ClassTag

class Selector[A <: AnyRef](of: Seq[A]) extends JComboBox[AnyRef](of.toArray[AnyRef]) {
  def get: A = getSelectedItem.asInstanceOf[A]

  def set(value: A): Unit = setSelectedItem(value)
}

object Selector {
  def of[A <: AnyRef](items: A*) = new Selector[A](items)

  def of[E <: Enum[E] : ClassTag]: Selector[E] = {
    // The cast is needed because runtimeClass is untyped, while EnumSet.allOf wants a Class of the
    // enum.
    val erasure = implicitly[ClassTag[E]].runtimeClass.asInstanceOf[Class[E]]

    new Selector[E](java.util.EnumSet.allOf(erasure).asScala.toSeq)
  }
}
