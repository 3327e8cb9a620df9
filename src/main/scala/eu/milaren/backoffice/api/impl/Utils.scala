/*
 * Helpers for the API client: a compact duration formatter, interners for assets and strings,
 * required and optional field readers on Gson objects, and operations on immutable two-level maps
 * that return new maps instead of changing their input.
 */
package eu.milaren.backoffice.api.impl

import com.google.common.collect.{Interner, Interners}
import com.google.gson.{JsonNull, JsonObject, JsonPrimitive}
import eu.milaren.backoffice.api.model.Asset
import org.joda.time.Duration
import org.joda.time.format.PeriodFormatterBuilder

import scala.language.implicitConversions

private[api] object Utils {

  /**
   * Zero fields are skipped unless every field is zero. Duration.toPeriod fills only hours and
   * smaller fields, so durationToString(90061001) prints "25h 1m 1s 1ms" and 0 prints "0ms".
   */
  private val DurationFormat = new PeriodFormatterBuilder()
    .appendDays().appendSuffix("d ")
    .appendHours().appendSuffix("h ")
    .appendMinutes().appendSuffix("m ")
    .appendSeconds().appendSuffix("s ")
    .appendMillis().appendSuffix("ms")
    .toFormatter

  /**
   * Equal assets passed through intern share one instance, and the weak references let unused
   * entries be collected.
   */
  implicit val AssetInterner: Interner[Asset] = Interners.newWeakInterner[Asset]()

  /**
   * Delegates to the JVM string pool; it is picked up implicitly by intern.
   */
  implicit val StringInterner: Interner[String] = new Interner[String] {
    def intern(sample: String): String = sample.intern()
  }

  def durationToString(millis: Long): String = {
    DurationFormat.print(new Duration(millis).toPeriod)
  }

  final implicit class RichJsonObject(val obj: JsonObject) extends AnyVal {
    def optDecimal(key: String): Option[BigDecimal] =
      obj.get(key) match {
        // A missing key and a JSON null both give None, while an object or array value matches no
        // case and throws MatchError.
        case null | _: JsonNull => None
        case v: JsonPrimitive => Some(BigDecimal(v.getAsBigDecimal))
      }

    /**
     * A value that is not a primitive, including JSON null, fails inside getAsJsonPrimitive with a
     * cast error instead of this message.
     */
    private def requiredPrimitive(obj: JsonObject, key: String): JsonPrimitive = {
      val v = obj.getAsJsonPrimitive(key)
      if(v == null) throw new IllegalArgumentException(s"Unable to find key $key in $obj")
      v
    }

    def string(key: String): String = requiredPrimitive(obj, key).getAsString()
    def boolean(key: String): Boolean = requiredPrimitive(obj, key).getAsBoolean()
    def decimal(key: String): BigDecimal = BigDecimal(requiredPrimitive(obj, key).getAsBigDecimal)
  }

  def intern[A](value: A)(implicit interner: Interner[A]): A = interner.intern(value)

  /**
   * Example: mmapAddV(Map(1 -> Map("a" -> x)), 1, "a", y) gives (Map(1 -> Map("a" -> y)),
   * Some(x)).
   */
  def mmapAddV[A, B, C](mmap: Map[A, Map[B, C]], k1: A, k2: B, value: C):
    (Map[A, Map[B, C]], Option[C]) = {
    val oldInner = mmap.getOrElse(k1, Map.empty)
    val oldValue = oldInner.get(k2)
    val newInner = oldInner.updated(k2, value)
    val newMap = mmap.updated(k1, newInner)
    (newMap, oldValue)
  }

  def mmapAdd[A, B, C](mmap: Map[A, Map[B, C]], k1: A, k2: B, value: C):
    Map[A, Map[B, C]] = {
    val newInner = mmap.getOrElse(k1, Map.empty).updated(k2, value)
    mmap.updated(k1, newInner)
  }

  /**
   * Removing the last inner key also drops the outer key, so no empty inner maps remain; removing
   * absent keys leaves the contents unchanged.
   */
  def mmapRemove[A, B, C](mmap: Map[A, Map[B, C]], k1: A, k2: B):
    Map[A, Map[B, C]] = {
    val newInner = mmap.getOrElse(k1, Map.empty) - k2
    if(newInner.isEmpty) {
      mmap - k1
    } else {
      mmap.updated(k1, newInner)
    }
  }

  /**
   * Gives None when either the outer or the inner key is missing.
   */
  def mmapGet[A, B, C](mmap: Map[A, Map[B, C]], k1: A, k2: B): Option[C] = {
    mmap.get(k1).flatMap(_.get(k2))
  }
}
