/*
 * Converts UUIDs, timestamps, dates, enums and network addresses to JSON strings and back for
 * spray-json, and writes options as a value or null. Most formats reuse StringBasedFormat with a
 * parse and a print function, and the date formats take their Joda-Time ISO parser and printers
 * from the companion object.
 */
package eu.milaren.broker.json.spray

import java.net.InetAddress
import java.util.UUID

import com.google.common.net.InetAddresses
import eu.milaren.broker.model.MacAddress
import org.joda.time.format.ISODateTimeFormat
import org.joda.time.{LocalDate, Instant}
import spray.json._
import spray.json.DefaultJsonProtocol._

trait CommonFormats {
  /**
   * read first requires a JSON string, so a number or object fails in convertTo before parse runs,
   * and errors thrown by parse propagate unchanged.
   */
  abstract class StringBasedFormat[T](parse: String => T, print: T => String) extends JsonFormat[T] {
    override def read(json: JsValue): T = {
      parse(json.convertTo[String])
    }
    override def write(obj: T): JsValue = {
      print(obj).toJson
    }
  }

  implicit object UUIDFormat extends StringBasedFormat[UUID](UUID.fromString, _.toString)

  implicit object TimestampFormat
    extends StringBasedFormat[Instant](
      CommonFormats.dateTimeParser.parseDateTime(_).toInstant,
      CommonFormats.dateTimeFormatter.print)

  implicit object LocalDateFormat
    extends StringBasedFormat[LocalDate](
      CommonFormats.dateTimeParser.parseLocalDate,
      CommonFormats.dateFormatter.print)

  /**
   * Applies to any Enum type that has an EnumMapper in implicit scope, such as those in
   * BrokerEnumMapperInstances.
   */
  implicit def enumMapperFormat[T <: Enum[T] : EnumMapper] = new JsonFormat[T] {
    private val mapper = implicitly[EnumMapper[T]]
    override def write(obj: T) = mapper.write(obj).toJson
    override def read(json: JsValue) = mapper.read(json.convertTo[String])
  }

  implicit object InetAddressFormat
    extends StringBasedFormat[InetAddress](InetAddresses.forString, _.getHostAddress)

  implicit object MacAddressFormat
    extends StringBasedFormat[MacAddress](MacAddress.forString, _.toString)

  /**
   * There is only a writer: None is written as JsNull, and no Option reader is defined here.
   */
  implicit def optionWriter[T :JsonWriter] = new JsonWriter[Option[T]] {
    override def write(obj: Option[T]) = obj.map(_.toJson).getOrElse(JsNull)
  }

  // Format for a value without fields: always reads back the given instance
  def singleton[A](value: A) = jsonFormat0(() => value)
}

object CommonFormats extends CommonFormats {
  val dateTimeFormatter = ISODateTimeFormat.dateTime()
  val dateTimeParser = ISODateTimeFormat.dateOptionalTimeParser()
  val dateFormatter = ISODateTimeFormat.date().withZoneUTC()
}
