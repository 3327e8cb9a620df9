package com.velnelio.commons.utils.collections

import java.util.Comparator

/**
 * A map kept sorted by its keys that tells the row position of each change, for table models.
 */
class PositioningMap[K, V] private (ordering: Comparator[K]) {
  private val keys = new java.util.ArrayList[K]()
  private val values = new java.util.HashMap[K, V]()

  private def position(key: K): Int =
    java.util.Collections.binarySearch(keys, key, ordering)

  def size: Int = keys.size

  def idAt(i: Int): Option[K] =
    if (i >= 0 && i < keys.size) Some(keys.get(i)) else None

  def itemAt(i: Int): Option[V] =
    idAt(i).map(values.get)

  def contains(key: K): Boolean =
    values.containsKey(key)

  def itemWithId(key: K): Option[V] =
    if (contains(key)) Some(values.get(key)) else None

  /** Adds or replaces the value; the row of the key. */
  def add(key: K, value: V): Int = {
    val found = position(key)
    val row = if (found >= 0) found else -found - 1
    if (found < 0) keys.add(row, key)
    values.put(key, value)
    row
  }

  def update(key: K, value: V): Int =
    add(key, value)

  /** The row the key had, or -1 when absent. */
  def remove(key: K): Int = {
    val row = position(key)
    if (row >= 0) {
      keys.remove(row)
      values.remove(key)
    }
    row
  }

  def elements: Iterator[(K, V)] = {
    import scala.collection.JavaConverters._
    keys.asScala.iterator.map(k => k -> values.get(k))
  }
}

object PositioningMap {
  def apply[K, V]()(ordering: Comparator[K]): PositioningMap[K, V] =
    new PositioningMap[K, V](ordering)
}
