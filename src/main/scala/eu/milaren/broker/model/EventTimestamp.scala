/*
 * Records an event's local time and, when known, the counterparty's time for it.
 */
package eu.milaren.broker.model

import org.joda.time.{ReadableInstant, Instant}

case class EventTimestamp(localTime: Instant, counterpartyTime: Option[Instant]) extends Serializable

object EventTimestamp {
  /**
   * Leaves counterpartyTime as None.
   */
  def local(time: ReadableInstant) = EventTimestamp(time.toInstant, None)
  /**
   * Converts both arguments with toInstant and always wraps the counterparty time in Some.
   */
  def counterparty(localTime: ReadableInstant, counterpartyTime: ReadableInstant) =
    EventTimestamp(localTime.toInstant, Some(counterpartyTime.toInstant))
}
