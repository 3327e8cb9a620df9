/*
 * Builds a two-way mapping between a Java enum's constants and lower snake_case strings, derived
 * from each constant's name when the mapper is constructed. The constructor block fills both maps
 * together and rejects names that collide, so write and read afterwards are only lookups.
 */
package eu.milaren.broker.json.spray

import java.util

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

class EnumMapper[T <: Enum[T] : ClassTag] {
  private val toDbMap = new util.EnumMap[T, String](implicitly[ClassTag[T]].runtimeClass.asInstanceOf[Class[T]]).asScala
  private val fromDbMap = new util.HashMap[String, T].asScala

  {
    val enumValues = implicitly[ClassTag[T]].runtimeClass.getEnumConstants.asInstanceOf[Array[T]]

    enumValues.foreach { value: T =>
      // For example, ManualCancel splits into Manual and Cancel, giving manual_cancel.
      val dbName = EnumMapper.splitCase(value.name()).map(_.toLowerCase).mkString("_")

      // Two constants yielding the same string make construction fail with
      // IllegalArgumentException.
      require(!fromDbMap.contains(dbName),
        s"Mapping for $value ($dbName) conflicts with ${fromDbMap.get(dbName)}")

      toDbMap.put(value, dbName)
      fromDbMap.put(dbName, value)
    }
  }

  def write(value: T): String = {
    toDbMap(value)
  }

  def read(value: String): T ={
    // An unknown string throws rather than returning null.
    fromDbMap.getOrElse(value, throw new IllegalArgumentException(s"No mapping for enum constant $value"))
  }

  def stringValues: Set[String] = fromDbMap.keySet.toSet
}

object EnumMapper {
  private def splitCase(word: String) = word.split(CaseBoundary)

  // Splits camel case between a lower and an upper letter, and before the last capital of an acronym
  private val CaseBoundary = "(?<=[a-z])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])"
}
