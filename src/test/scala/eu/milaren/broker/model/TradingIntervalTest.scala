/*
 * Parses a trading schedule from JSON and checks the resulting intervals and what each one allows
 * for a given order type and duration.
 */
package eu.milaren.broker.model

import com.google.gson.JsonParser
import eu.milaren.broker.model.TradingInterval._
import org.joda.time.{DateTimeZone, Interval, LocalDate}
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TradingIntervalTest {
  @Test def parseAndAllows(): Unit = {
    // Each interval runs from its start to the next start, and the last one runs to the schedule
    // stop. Seconds become UTC milliseconds, so 1700000000 becomes 1700000000000. DISABLED entries
    // are dropped, so MARKET, which lists only DISABLED, is absent from the map.
    val intervals = TradingInterval.parse(JsonParser.parseString(
      """{"schedule": {"stop": 1700010000, "intervals": [
        |  {"feed": false, "sessionDate": "2023-11-14", "start": 1700000000, "type": "OFFLINE"},
        |  {"feed": true, "sessionDate": "2023-11-14", "start": 1700003600, "type": "MAIN_SESSION", "availableOrderDurationTypes":
        |    {"LIMIT": ["DAY", "GOOD_TILL_TIME", "DISABLED"], "MARKET": ["DISABLED"], "STOP": ["DAY"]}}]}}""".stripMargin).getAsJsonObject)
    val date = new LocalDate(2023, 11, 14)
    assertEquals(Seq(
      TradingInterval(new Interval(1700000000000L, 1700003600000L, DateTimeZone.UTC), date, offline = true, mainSession = false, Map.empty),
      TradingInterval(new Interval(1700003600000L, 1700010000000L, DateTimeZone.UTC), date, offline = false, mainSession = true,
        Map(OrderType.Limit -> Set(OrderDuration.Day, OrderDuration.GoodTillTime), OrderType.Stop -> Set(OrderDuration.Day)))
    ), intervals)
    val main = intervals(1)
    // Limit allows both type and duration; Stop is allowed but not with GoodTillCancel; Market is
    // not listed at all.
    assertEquals(OrderTypeAndDurationAllowance, main.allows(OrderType.Limit, OrderDuration.GoodTillTime))
    assertEquals(OrderTypeAllowance, main.allows(OrderType.Stop, OrderDuration.GoodTillCancel))
    assertEquals(NoneAllowance, main.allows(OrderType.Market, OrderDuration.Day))
  }
}
