/*
 * Converts strings, Joda timestamps, enums, decimals and UUIDs into spray-json values through
 * implicit conversions, and reads them back through JsValue extension methods. Enum constants are
 * written and read in the same snake_case form, so both directions go through enumName. A missing
 * Option becomes JsNull. The typed readers throw IllegalArgumentException when the JSON kind is
 * wrong.
 */
package eu.milaren.gateway.client.commons.cli

import java.util.UUID
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import scala.language.implicitConversions
import spray.json.{JsNull, JsObject, JsString, JsValue, _}
import spray.json.DefaultJsonProtocol._

object JsonHelpers {
  /**
   * Splits between a lowercase and an uppercase letter, and before the last capital of an acronym
   * that precedes a lowercase letter, so "HTTPServerError" becomes "HTTP", "Server", "Error" and
   * then "http_server_error".
   */
  private val CaseBoundary = "(?<=[a-z])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])"

  implicit def stringToJs(value: String): JsValue = value.toJson
  implicit def datetimeToJs(value: DateTime): JsValue = {
    // Always prints in UTC, with milliseconds and a "Z" offset, whatever zone the DateTime
    // carries.
    ISODateTimeFormat.dateTime().withZoneUTC().print(value).toJson
  }
  implicit def enumToJs[E <: Enum[E]](value: E): JsValue = {
    enumName(value).toJson
  }

  implicit def optStringToJs(value: Option[String]): JsValue = value.map(JsString(_)).getOrElse(JsNull)
  implicit def optDatetimeToJs(value: Option[DateTime]): JsValue = value.map(datetimeToJs).getOrElse(JsNull)

  implicit def decimalToJs(value: BigDecimal): JsValue = value.toJson
  implicit def optDecimalToJs(value: Option[BigDecimal]): JsValue = value.map(decimalToJs).getOrElse(JsNull)

  implicit def uuidToJson(value: UUID): JsValue = value.toString.toJson

  private def splitCase(word: String): Array[String] =
    word.split(CaseBoundary)

  def enumName[E <: Enum[E]](value: E): String = {
    splitCase(value.name()).map(_.toLowerCase).mkString("_")
  }

  object JsOpt {
    /**
     * Treats an absent field and an explicit JsNull the same way, so both fail to match.
     */
    def unapply(from: Option[JsValue]): Option[JsValue] = {
      from.flatMap {
        case JsNull => None
        case x: JsValue => Some(x)
      }
    }
  }

  implicit class JsObjExt(val value: JsObject) extends AnyVal {
    def value(key: String): JsValue = {
      // Throws NoSuchElementException when the key is absent, because it uses Map.apply.
      value.fields(key)
    }
    def opt(key: String): Option[JsValue] = {
      value.fields.get(key).filterNot(_ == JsNull)
    }
  }

  implicit class JsValueExt(val value: JsValue) extends AnyVal {
    private def expected(kind: String) =
      throw new IllegalArgumentException(s"Expected $kind, got $value")

    def timestamp: DateTime = value match {
      case JsString(v) => ISODateTimeFormat.dateTimeParser().parseDateTime(v)
      case _ => expected("timestamp")
    }

    def string: String = value match {
      case JsString(v) => v
      case _ => expected("string")
    }

    def array: Vector[JsValue] = value match {
      case JsArray(elements) => elements
      case _ => expected("array")
    }

    def uuid: UUID = UUID.fromString(string)

    def decimal: BigDecimal = value match {
      case JsNumber(v) => v
      case _ => expected("decimal")
    }

    /** Finds the enum constant whose snake-case name equals the string value. */
    def enum[E <: Enum[E]: Manifest]: E = {
      val constName = string
      val cls = implicitly[Manifest[E]].runtimeClass.asInstanceOf[Class[E]]
      // Scans every constant and compares snake_case names; if none match, it throws with the
      // enum's simple class name.
      cls.getEnumConstants.find(enumName(_) == constName) getOrElse expected(cls.getSimpleName)
    }

    def boolean: Boolean = value match {
      case JsBoolean(v) => v
      case _ => expected("boolean")
    }

    def obj: JsObject = value match {
      case v: JsObject => v
      case _ => expected("object")
    }
  }

  object JsUuid {
    def unapply(from: JsValue): Option[UUID] = {
      from match {
        // A string that is not a valid UUID throws instead of falling through to None.
        case JsString(id) => Some(UUID.fromString(id))
        case _ => None
      }
    }
  }
}
