/*
 * Turns a symbol's JSON schedule into a list of UTC intervals, one per entry, each with a feed
 * flag and a session date. Times are epoch seconds scaled to milliseconds. Entries give only start
 * times, so each end is the following entry's start, and the last ends at the schedule's stop. An
 * IntervalParser may map each raw entry and its BaseInterval to a richer type; the default returns
 * the BaseInterval unchanged.
 */
package eu.milaren.symboldb

import com.google.gson._
import org.joda.time._
import org.joda.time.format.ISODateTimeFormat
import scala.collection.JavaConversions._
case class BaseInterval(feed: Boolean, sessionDate: LocalDate, period: Interval)

object ScheduleParser {
  type IntervalParser[T] = (JsonObject, BaseInterval) => T
  private val baseIntervalParser: IntervalParser[BaseInterval] = { (entry, baseInterval) => baseInterval }
  def scheduleParser[T](intervalParser: IntervalParser[T] = baseIntervalParser) = { (value: JsonObject) =>
    value.get("schedule") match {
      case schedule: JsonObject =>
        val stop = new DateTime(schedule.getAsJsonPrimitive("stop").getAsLong() * 1000, DateTimeZone.UTC)
        val intervals = schedule.getAsJsonArray("intervals")
        parseIntervals(intervals, stop)(intervalParser)
      // A missing key makes get return null, which is reported apart from a present value that is
      // not an object.
      case null => throw new IllegalArgumentException("Schedule not defined")
      case other => throw new IllegalArgumentException(s"Invalid symbol schedule: $other")
    }
  }

  // Walks the intervals from last to first; each interval ends where the following one starts.
  private def parseIntervals[T](items: JsonArray, endTime: DateTime)(intervalParser: IntervalParser[T]): Seq[T] = {
    // Example: starts 100 and 200 with stop 300 give the spans 100–200 and 200–300. Prepending
    // restores array order, and Joda's Interval throws if a start is later than the end it is
    // given.
    val (intervals, _) = (0 until items.size).reverseIterator.map(items.get).foldLeft((Vector.empty[T], endTime)) {
      case ((acc, prevEnd), elem) =>
        val baseInterval = parseBaseInterval(elem.getAsJsonObject, prevEnd)
        val interval = intervalParser(elem.getAsJsonObject, baseInterval)
        (interval +: acc, baseInterval.period.getStart)
    }
    intervals
  }

  private def parseBaseInterval(entry: JsonObject, prevEnd: DateTime) = {
    val feed = entry.getAsJsonPrimitive("feed").getAsBoolean
    val sessionDate = parseLocalDate(entry.getAsJsonPrimitive("sessionDate").getAsString)
    val start = new DateTime(entry.getAsJsonPrimitive("start").getAsLong * 1000, DateTimeZone.UTC)
    BaseInterval(feed, sessionDate, new Interval(start, prevEnd))
  }
  private def parseLocalDate(s: String) = ISODateTimeFormat.localDateParser.parseLocalDate(s)
}
