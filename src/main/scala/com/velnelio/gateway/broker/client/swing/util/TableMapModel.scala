/*
 * Swing table model over a sorted map from key to an optional value, keyed by the given
 * comparator. Column 0 shows the key; other columns come from the subclass, or show "---" while a
 * key has no value yet. Add, update and remove change the map and then fire the matching row event
 * at the position the map reports.
 */
package com.velnelio.gateway.broker.client.swing.util

import javax.swing.table.AbstractTableModel
import java.util.Comparator
import com.velnelio.commons.utils.collections.PositioningMap

abstract class TableMapModel[K <: AnyRef, V <: AnyRef](ordering: Comparator[K]) extends AbstractTableModel {
  protected val rows = PositioningMap[K, Option[V]]()(ordering)
  protected val columnNames: Seq[String]

  protected def getColumnValueForRow(v: V, rowIndex: Int, columnIndex: Int): AnyRef

  override def getColumnName(column: Int) =
    columnNames(column)

  override def getRowCount() =
    rows.size

  override def getColumnCount() =
    columnNames.size

  /**
   * Column 0 needs no value, so rows added by add(key) alone still show their key.
   */
  override def getValueAt(rowIndex: Int, columnIndex: Int) =
    if (columnIndex == 0) {
      rows.idAt(rowIndex).get
    } else {
      rows.itemAt(rowIndex).get match {
        case None =>
          "---"
        case Some(v) =>
          getColumnValueForRow(v, rowIndex, columnIndex)
      }
    }

  /**
   * Each mutator checks membership first, so adding a duplicate key or updating or removing a
   * missing one does nothing and fires no event.
   */
  def remove(key: K) =
    if (rows.contains(key)) {
      val row = rows.remove(key)

      fireTableRowsDeleted(row, row)
    }

  def add(key: K) =
    if (!rows.contains(key)) {
      val row = rows.add(key, None)

      fireTableRowsInserted(row, row)
    }

  def add(key: K, v: V) =
    if (!rows.contains(key)) {
      val row = rows.add(key, Some(v))

      fireTableRowsInserted(row, row)
    }

  def update(key: K, update: V) =
    if (rows.contains(key)) {
      val row = rows.update(key, Some(update))

      fireTableRowsUpdated(row, row)
    }

  /**
   * Yields None for a row whose value has not been set, even though the row exists.
   */
  def get(pos: Int): Option[(K, V)] =
    for (key <- rows.idAt(pos);
         mayBeVal <- rows.itemAt(pos);
         v <- mayBeVal)
    yield (key, v)

  def keys: Iterator[K] =
    for ((k, _) <- rows.elements)
    yield k

  def get(key: K): Option[V] =
    rows.itemWithId(key).get
}
