/*
 * Models order durations as a sealed family in which each duration reports its kind, and each kind
 * can test whether a given duration belongs to it. Parameterless durations are singletons that
 * serve as their own kind. GoodTillTime carries an expiration instant, and its companion object
 * acts as the kind. The parse method maps uppercase names to kinds.
 */
package eu.milaren.broker.model

import org.joda.time.{Instant, ReadableInstant}

sealed trait OrderDuration {
  def kind: OrderDuration.Kind
}

object OrderDuration {
  /**
   * Returns None for any unlisted string, lowercase spellings included; "GOOD_TILL_TIME" yields
   * the companion kind, since no expiration is available here.
   */
  def parse(from: String): Option[OrderDuration.Kind] = {
    PartialFunction.condOpt(from) {
      case "UNKNOWN" => OrderDuration.Unknown
      case "DAY" => OrderDuration.Day
      case "GOOD_TILL_CANCEL" => OrderDuration.GoodTillCancel
      case "GOOD_TILL_TIME" => OrderDuration.GoodTillTime
      case "IMMEDIATE_OR_CANCEL" => OrderDuration.ImmediateOrCancel
      case "FILL_OR_KILL" => OrderDuration.FillOrKill
      case "AT_THE_OPENING" => OrderDuration.AtTheOpening
      case "AT_THE_CLOSE" => OrderDuration.AtTheClose
    }
  }

  // A duration without parameters is its own kind.
  sealed trait Parameterless extends OrderDuration with Kind {
    override def kind: this.type = this

    /**
     * Matches only this same singleton, so a null duration gives false.
     */
    override def matches(duration: OrderDuration) = duration != null && duration == this
  }

  case object Unknown extends Parameterless

  case object Day extends Parameterless

  case object ImmediateOrCancel extends Parameterless

  case object FillOrKill extends Parameterless

  case object GoodTillCancel extends Parameterless

  case class GoodTillTime(expiration: Instant) extends OrderDuration {
    override def kind = GoodTillTime
  }

  object GoodTillTime extends Kind {
    /**
     * Converts any ReadableInstant, such as a DateTime, to an Instant before building the case
     * class.
     */
    def apply(expiration: ReadableInstant): GoodTillTime = GoodTillTime(expiration.toInstant)

    /**
     * Matches any GoodTillTime whatever its expiration.
     */
    override def matches(duration: OrderDuration) = duration.isInstanceOf[GoodTillTime]
  }

  case object AtTheOpening extends Parameterless

  case object AtTheClose extends Parameterless

  sealed trait Kind {
    def matches(duration: OrderDuration): Boolean
  }
}
