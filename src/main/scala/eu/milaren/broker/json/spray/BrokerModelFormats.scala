/*
 * Provides spray-json formats for the broker model types, so they can be read from and written to
 * JSON by mixing in the trait or importing from its companion object. Plain case classes use
 * generated product formats. Originator and ErrorInfo use hand-written readers and writers. The
 * order type, duration, status and state-flag sum types are built with TypedFormat, which
 * registers one sub-format per variant under a string key. Timestamp, address and enum formats
 * come from the two imported helper objects.
 */
package eu.milaren.broker.json.spray

import org.joda.time.Instant
import spray.json._
import spray.json.DefaultJsonProtocol._
import eu.milaren.broker.model._

trait BrokerModelFormats {

  import CommonFormats._
  import BrokerEnumMapperInstances._

  /**
   * The JSON keys "local" and "counterparty" map to the apply parameters in order. The first gets
   * the plain TimestampFormat and the second an optional one, so only the counterparty time may be
   * null.
   */
  implicit val eventTimestampFormat = jsonFormat(EventTimestamp.apply, "local", "counterparty")(TimestampFormat, optionFormat(TimestampFormat))

  implicit val brokerAccountFormat = jsonFormat2(BrokerAccount)

  /**
   * JSON keys differ from the field names: module, tag, address and macAddress use "sourceModule",
   * "sourceTag", "sourceAddress" and "sourceHardwareAddress".
   */
  implicit object OriginatorFormat extends JsonFormat[Originator] {
    def read(json: JsValue): Originator = {
      val obj = json.asJsObject
      obj.getFields("username", "source") match {
        case Seq(username, source) =>
          Originator(
            username = username.convertTo[String],
            source = source.convertTo[OrderSource],
            module = obj.fields.getOrElse("sourceModule", JsNull).convertTo[Option[String]],
            tag = obj.fields.getOrElse("sourceTag", JsNull).convertTo[Option[String]],
            address = obj.fields.getOrElse("sourceAddress", JsNull).convertTo(optionFormat(InetAddressFormat)),
            macAddress = obj.fields.getOrElse("sourceHardwareAddress", JsNull).convertTo(optionFormat(MacAddressFormat)))
        // getFields returns only the keys that are present, so input lacking username or source
        // lands here.
        case _ => deserializationError(s"Originator expected")
      }
    }

    /**
     * All six keys are always written, and None options become JsNull, which read turns back into
     * None.
     */
    def write(obj: Originator) = JsObject(
      "username" -> obj.username.toJson,
      "source" -> obj.source.toJson,
      "sourceAddress" -> obj.address.toJson(optionFormat(InetAddressFormat)),
      "sourceHardwareAddress" -> obj.macAddress.toJson(optionFormat(MacAddressFormat)),
      "sourceModule" -> obj.module.toJson,
      "sourceTag" -> obj.tag.toJson
    )
  }

  /**
   * Variants without data use singleton, and those with parameters use generated product formats.
   * The string keys are the external names, so changing one changes the JSON.
   */
  implicit val OrderTypeFormat = TypedFormat.of[OrderType]("type")
    .register("unknown", singleton(OrderType.Unknown))
    .register("market", singleton(OrderType.Market))
    .register("limit", jsonFormat1(OrderType.Limit.apply))
    .register("stop", jsonFormat1(OrderType.Stop.apply))
    .register("stop_limit", jsonFormat2(OrderType.StopLimit.apply))
    .register("twap", jsonFormat2(OrderType.Twap.apply))
    .register("trailing_stop", jsonFormat2(OrderType.TrailingStop.apply))
    .register("iceberg", jsonFormat3(OrderType.Iceberg.apply))

  implicit val OrderDurationFormat = TypedFormat.of[OrderDuration]("duration")
    .register("unknown", singleton(OrderDuration.Unknown))
    .register("day", singleton(OrderDuration.Day))
    .register("fill_or_kill", singleton(OrderDuration.FillOrKill))
    .register("immediate_or_cancel", singleton(OrderDuration.ImmediateOrCancel))
    .register("good_till_cancel", singleton(OrderDuration.GoodTillCancel))
    .register("good_till_time", jsonFormat((expiration: Instant) => new OrderDuration.GoodTillTime(expiration), "gttExpiration")(TimestampFormat))
    .register("at_the_opening", singleton(OrderDuration.AtTheOpening))
    .register("at_the_close", singleton(OrderDuration.AtTheClose))

  implicit object ErrorInfoFormat extends RootJsonFormat[ErrorInfo] {
    /**
     * All four keys are required, and any missing one falls through to the error case.
     */
    override def read(json: JsValue): ErrorInfo = json.asJsObject.getFields("group", "code", "clientMessage", "internalMessage") match {
      case Seq(group, code, clientMsg, internalMsg) =>
        ErrorInfo(
          group = group.convertTo[ErrorGroup],
          code = code.convertTo[ErrorCode],
          clientMessage = clientMsg.convertTo[java.lang.String],
          internalMessage = internalMsg.convertTo[java.lang.String]
        )
      case _ => deserializationError(s"Expected ErrorInfo")
    }

    override def write(obj: ErrorInfo) = JsObject(
      "group" -> obj.group.toJson,
      "code" -> obj.code.toJson,
      "clientMessage" -> obj.clientMessage.toJson,
      "internalMessage" -> obj.internalMessage.toJson
    )
  }

  implicit val OrderStatusFormat = TypedFormat.of[OrderStatus]("status")
    .register("created", singleton(OrderStatus.Created))
    .register("accepted", singleton(OrderStatus.Accepted))
    .register("placing", singleton(OrderStatus.Placing))
    .register("working", singleton(OrderStatus.Working))
    .register("cancelled", singleton(OrderStatus.Cancelled))
    .register("pending", singleton(OrderStatus.Pending))
    .register("filled", singleton(OrderStatus.Filled))
    .register("rejected", jsonFormat1(OrderStatus.Rejected))

  implicit val orderStateFlag = TypedFormat.of[OrderStateFlag]("orderStateFlag")
    .register("manual_cancel", singleton(OrderStateFlag.ManualCancel))
}

/**
 * Lets callers import BrokerModelFormats._ instead of mixing in the trait.
 */
object BrokerModelFormats extends BrokerModelFormats
