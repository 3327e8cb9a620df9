/*
 * Feeds ScheduleParser hand-built symbol JSON: symbol wraps a schedule fragment, interval builds
 * one raw interval and at turns epoch seconds into UTC DateTime values. Each interval must end
 * where the next one starts, and the last must end at the schedule's stop. A missing schedule, or
 * one that is malformed, out of order or past its stop, must raise IllegalArgumentException.
 */
package eu.milaren.symboldb

import com.google.gson.{JsonObject, JsonParser}
import org.joda.time.{DateTime, DateTimeZone, LocalDate}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ScheduleParserTest {
  private def symbol(schedule: String) = JsonParser.parseString(s"""{"name": "a"$schedule}""").getAsJsonObject
  private def at(seconds: Long) = new DateTime(seconds * 1000, DateTimeZone.UTC)
  private def interval(start: Long, date: String = "2026-01-02", feed: Boolean = true) =
    s"""{"feed": $feed, "sessionDate": "$date", "start": $start, "type": "T$start"}"""

  @Test
  def eachIntervalEndsWhereTheNextStartsAndTheLastAtStop(): Unit = {
    // The starts 0, 100 and 100 with stop 300 give the periods 0–100, 100–100 and 100–300. The
    // middle period has zero length and is still kept.
    val json = symbol(s""", "schedule": {"stop": 300, "intervals": [${interval(0, "2026-01-01", feed = false)}, ${interval(100)}, ${interval(100)}]}""")
    val intervals = ScheduleParser.scheduleParser()(json)
    assertEquals(Seq((at(0), at(100)), (at(100), at(100)), (at(100), at(300))), intervals.map(i => (i.period.getStart, i.period.getEnd)))
    assertEquals(Seq(false, true, true), intervals.map(_.feed))
    assertEquals(new LocalDate(2026, 1, 1), intervals.head.sessionDate)
    // the interval parser gets each raw interval with its base interval
    val types = ScheduleParser.scheduleParser((raw: JsonObject, base: BaseInterval) => (raw.get("type").getAsString, base.period.getEnd))(json)
    assertEquals(Seq(("T0", at(100)), ("T100", at(100)), ("T100", at(300))), types)
  }

  @Test
  def aMissingOrInvalidScheduleIsRejected(): Unit = {
    // These are rejected in turn: no schedule, null, a string, starts going from 200 down to 100,
    // and a start of 400 after the stop of 300.
    for (schedule <- Seq("", """, "schedule": null""", """, "schedule": "weekdays"""",
      s""", "schedule": {"stop": 300, "intervals": [${interval(200)}, ${interval(100)}]}""",
      s""", "schedule": {"stop": 300, "intervals": [${interval(400)}]}"""))
      assertThrows(classOf[IllegalArgumentException], () => ScheduleParser.scheduleParser()(symbol(schedule)))
  }
}
