/*
 * Immutable tree keyed by path segments in which each non-root node holds every instrument stored
 * at or below it. The root node keeps no instruments of its own. Add and remove return new trees,
 * and removal prunes nodes left empty.
 */
package eu.milaren.backoffice.api.impl

import scala.math.Ordering.Implicits._

private[api] case class InstrumentTree(children: Map[String, InstrumentTree],
                                       instruments: Set[String],
                                       root: Boolean
                                      ) {
  /**
   * Each node along the path records the instrument: adding "X" at Seq("a","b") to root puts X in
   * node a and node a/b, not in root.
   */
  def addInstrument(path: Seq[String], instrument: String): InstrumentTree = {
    val updatedChildren = path match {
      case key +: restPath =>
        val updatedChild =
          children.getOrElse(key, InstrumentTree.empty).addInstrument(restPath, instrument)
        children.updated(key, updatedChild)
      case _ => children
    }
    copy(children = updatedChildren, instruments = if (root) instruments else instruments + instrument)
  }

  /**
   * Path segments with no child leave the tree unchanged.
   */
  def removeInstrument(path: Seq[String], instrument: String): InstrumentTree = {
    val updatedChildren = path match {
      case key +: restPath =>
        children.get(key) match {
          case None => children
          case Some(child) =>
            val updatedChild = child.removeInstrument(restPath, instrument)
            if (updatedChild.isEmpty) {
              children - key
            } else {
              children.updated(key, updatedChild)
            }
        }
      case _ => children
    }
    copy(children = updatedChildren, instruments = if (root) instruments else instruments - instrument)
  }

  /**
   * Unknown segments fall back to the empty tree, giving an empty set instead of failing.
   */
  def instrumentsAt(path: Seq[String]): Set[String] = {
    if (path.isEmpty) {
      instruments
    } else {
      children.getOrElse(path.head, InstrumentTree.empty).instrumentsAt(path.tail)
    }
  }

  def isEmpty: Boolean = children.isEmpty && instruments.isEmpty
}

private[api] object InstrumentTree {
  val empty = InstrumentTree(Map.empty, Set.empty, root = false)
  val root = InstrumentTree(Map.empty, Set.empty, root = true)

  private val lengthOrdering = Ordering.by[Vector[String], Int](_.length)
  private val elementOrdering = implicitly[Ordering[Vector[String]]]

  /**
    * Orders paths so that any prefix always goes before its extension.
    */
  val prefixOrdering: Ordering[Vector[String]] = (x: Vector[String], y: Vector[String]) => {
    // Shorter paths sort first, and equal lengths compare element by element, so Vector(b)
    // precedes Vector(a,c).
    lengthOrdering.compare(x, y) match {
      case 0 => elementOrdering.compare(x, y)
      case x => x
    }
  }

  /**
   * Vector(a,b,c) yields a/b/c, then a/b, then a; an empty path yields nothing.
   */
  def pathsToRoot(path: Vector[String]): Iterator[Vector[String]] = {
    Iterator.iterate(path)(_.dropRight(1)).takeWhile(_.nonEmpty)
  }
}
