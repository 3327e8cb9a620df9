/*
 * Bridges Java-facing helpers and Scala code by adapting a Parser into a plain function and
 * converting collections with JavaConverters, which wrap the source collection.
 */
package eu.milaren.symboldb.jhelpers

import scala.collection.JavaConverters._

import eu.milaren.symboldb.Restriction

import com.google.gson.JsonObject

private[jhelpers] object Util {
  /**
   * The returned closure forwards both arguments unchanged to parser.parse.
   */
  def convertParser[T](parser: Parser[T]): (String, JsonObject) => T = {
    (id: String, value: JsonObject) =>
      parser.parse(id, value)
  }

  def restrictions(from: java.util.List[eu.milaren.symboldb.Restriction]): Seq[Restriction] = {
    // The resulting Seq is a live view over the Java list.
    from.asScala
  }

  def convertMap[T](from: Map[String, Either[String, T]]): java.util.Map[String, Either[String, T]] = {
    from.asJava
  }

  def convertSet[T](from: Set[String]): java.util.Set[String] = {
    from.asJava
  }
}
