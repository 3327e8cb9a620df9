/*
 * Holds the listener registrations for each order and fans out order events. The default listener
 * is called first every time, then the listeners registered for that order id. The Guava
 * HashMultimap stores a listener registered twice for the same order only once.
 */
package eu.milaren.broker.client.impl

import java.util.UUID

import com.google.common.collect.HashMultimap
import eu.milaren.broker.client.OrderListener

import scala.collection.JavaConverters._

private[impl] class OrderListeners(defaultListener: OrderListener) {
  private val subscribersById: HashMultimap[UUID, OrderListener] =
    HashMultimap.create()

  def add(orderId: UUID, listener: OrderListener): Unit =
    subscribersById.put(orderId, listener)

  def addAll(orderId: UUID, listeners: Set[OrderListener]): Unit =
      subscribersById.putAll(orderId, listeners.asJava)

  def removeOrder(orderId: UUID): Unit =
    subscribersById.removeAll(orderId)

  def keys = subscribersById.keySet().iterator().asScala

  /**
   * Helpers.safely logs any exception from a listener and goes on to the next one. The filter
   * keeps the default listener from being called twice if it was also registered.
   */
  def notifySubscribers(orderId: UUID)(fn: OrderListener => Unit): Unit = {
    Helpers.safely(fn(defaultListener))
    for {
      subscriber <- subscribersById.get(orderId).iterator().asScala
      if subscriber != defaultListener
    } {
      Helpers.safely(fn(subscriber))
    }
  }

  /**
   * Returns a copied snapshot, so later add or remove calls don't change it.
   */
  def asMap: Map[UUID, Set[OrderListener]] =
    subscribersById.asMap().asScala.view
      .map { case (id, listeners) => id -> listeners.asScala.toSet }
      .toMap

  def clear() = subscribersById.clear()
}
