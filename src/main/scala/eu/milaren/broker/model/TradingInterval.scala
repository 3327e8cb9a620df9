/*
 * Models a trading session interval read from a JSON schedule and reports which order type and
 * duration pairs it accepts. parse hands the JSON to a schedule parser built in the companion.
 * That parser is given a callback that builds a TradingInterval from a raw interval object and a
 * base interval supplying the period and session date.
 */
package eu.milaren.broker.model

import com.velnelio.commons.json.JSONHelpers._
import com.google.gson.JsonObject
import eu.milaren.symboldb.ScheduleParser
import org.joda.time.{Interval, LocalDate}

case class TradingInterval(
    interval: Interval,
    sessionDate: LocalDate,
    offline: Boolean,
    mainSession: Boolean,
    availableOrderTypesAndDurations: Map[OrderType.Kind, Set[OrderDuration.Kind]]
) {
  /**
   * Moves only the start by delay milliseconds and leaves the end alone, so a 09:00 start with
   * delay 60000 becomes 09:01; Joda rejects a start past the end.
   */
  def withStartOffset(delay: Long) = copy(
    interval = interval.withStartMillis(interval.getStartMillis + delay)
  )

  /**
   * A missing type gives NoneAllowance, a type without this duration gives OrderTypeAllowance, and
   * both present gives OrderTypeAndDurationAllowance.
   */
  def allows(orderType: OrderType.Kind, orderDuration: OrderDuration.Kind): TradingInterval.Allowance = {
    availableOrderTypesAndDurations.get(orderType) match {
      case Some(durations) =>
        if (durations.contains(orderDuration)) TradingInterval.OrderTypeAndDurationAllowance
        else TradingInterval.OrderTypeAllowance
      case None => TradingInterval.NoneAllowance
    }
  }
}

object TradingInterval {
  sealed trait Allowance
  case object NoneAllowance extends Allowance
  case object OrderTypeAllowance extends Allowance
  case object OrderTypeAndDurationAllowance extends Allowance

  private val intervalParser = ScheduleParser.scheduleParser[TradingInterval] { (rawInterval, baseInterval) =>
    // When the key is absent the map is empty, so allows answers NoneAllowance for every order
    // type.
    val typesAndDurations =
      rawInterval
        .opt("availableOrderDurationTypes", _.getAsJsonObject)
        .map(OrderTypesAndDurations.parse)
        .getOrElse(Map.empty)
    // the interval kind decides the offline and main session flags
    val intervalType = rawInterval.getAsString("type")
    // Any type other than these two strings leaves both flags false.
    TradingInterval(
      interval = baseInterval.period,
      sessionDate = baseInterval.sessionDate,
      offline = intervalType == "OFFLINE",
      mainSession = intervalType == "MAIN_SESSION",
      availableOrderTypesAndDurations = typesAndDurations
    )
  }

  def parse(json: JsonObject): Seq[TradingInterval] = intervalParser(json)
}
