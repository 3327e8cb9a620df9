/*
 * Models the order types a broker order can carry as an immutable sealed hierarchy, with a Kind
 * tag for each type that is used for parsing and matching. Every variant implements the same
 * price-editing operations (replace, transform, extract, set distance). A variant lacking a given
 * price returns itself unchanged, so callers can apply an edit to any order type without checking
 * which one it is first. Unknown and Market act as their own Kind, while each case class pairs
 * with a same-named companion object that serves as its Kind. The mixins LimitLike and StopLike
 * expose shared price fields, which the helpers at the end read by pattern match.
 */
package eu.milaren.broker.model

sealed trait OrderType {
  def kind: OrderType.Kind

  /**
    * Copy an [[OrderType]] with fields present in the original substituted with parameter
    * values if they're defined in those.
    */
  def withPrices(newLimitPrice: Option[BigDecimal], newStopPrice: Option[BigDecimal]): OrderType
  /**
   * Applies each function only to a price the variant actually holds. For example, StopLimit(10,
   * 9) transformed with doubling for both prices becomes StopLimit(20, 18), while Market is
   * returned untouched.
   */
  def transformPrices(transformLimitPrice: BigDecimal => BigDecimal,
                      transformStopPrice: BigDecimal => BigDecimal): OrderType
  /**
   * Returns the (limit, stop) pair, with None wherever the variant has no such price. TrailingStop
   * passes through its own optional stop.
   */
  def unapplyPrices: (Option[BigDecimal], Option[BigDecimal])

  /**
   * Only TrailingStop changes here; every other variant returns itself.
   */
  def withPriceDistance(newPriceDistance: Option[BigDecimal]): OrderType
}

object OrderType {
  /**
   * Only these exact uppercase names parse; any other spelling yields None. "UNKNOWN" gives
   * Some(Unknown), which is distinct from a failed parse.
   */
  def parse(from: String): Option[Kind] = PartialFunction.condOpt(from) {
    case "UNKNOWN" => Unknown
    case "MARKET" => Market
    case "LIMIT" => Limit
    case "STOP" => Stop
    case "STOP_LIMIT" => StopLimit
    case "TWAP" => Twap
    case "TRAILING_STOP" => TrailingStop
    case "ICEBERG" => Iceberg
  }

  trait LimitLike {
    def limitPrice: BigDecimal
  }

  trait StopLike {
    def stopPrice: BigDecimal
  }

  trait Splittable {
    def partQuantity: BigDecimal
    def interval: Long
  }

  /**
   * Identifies a variant regardless of its field values. matches tests whether a given order type
   * belongs to this kind.
   */
  sealed trait Kind {
    def matches(orderType: OrderType): Boolean
  }

  /**
   * Serves as both an order type and its own Kind. Because it is a singleton, matches can use
   * plain equality.
   */
  case object Unknown extends OrderType with Kind {
    def kind: this.type = this
    def matches(orderType: OrderType): Boolean = orderType == this
    def withPrices(newLimitPrice: Option[BigDecimal], newStopPrice: Option[BigDecimal]): this.type = this
    def transformPrices(transformLimitPrice: BigDecimal => BigDecimal,
                        transformStopPrice: BigDecimal => BigDecimal): this.type = this
    def unapplyPrices: (Option[BigDecimal], Option[BigDecimal]) = (None, None)

    def withPriceDistance(newPriceDistance: Option[BigDecimal]): this.type = this
  }

  case object Market extends OrderType with Kind {
    def kind: this.type = this
    def matches(orderType: OrderType): Boolean = orderType == this
    def withPrices(newLimitPrice: Option[BigDecimal], newStopPrice: Option[BigDecimal]): this.type = this
    def transformPrices(transformLimitPrice: BigDecimal => BigDecimal,
                        transformStopPrice: BigDecimal => BigDecimal): this.type = this
    def unapplyPrices: (Option[BigDecimal], Option[BigDecimal]) = (None, None)

    def withPriceDistance(newPriceDistance: Option[BigDecimal]): this.type = this
  }

  /**
   * withPrices ignores newStopPrice, so Limit(100).withPrices(None, Some(95)) stays Limit(100).
   */
  case class Limit(limitPrice: BigDecimal) extends OrderType with LimitLike {
    def kind = Limit
    def withPrices(newLimitPrice: Option[BigDecimal], newStopPrice: Option[BigDecimal]): Limit =
      copy(limitPrice = newLimitPrice.getOrElse(limitPrice))
    def transformPrices(transformLimitPrice: BigDecimal => BigDecimal,
                        transformStopPrice: BigDecimal => BigDecimal): Limit =
      copy(limitPrice = transformLimitPrice(limitPrice))
    override def unapplyPrices: (Option[BigDecimal], Option[BigDecimal]) = (Some(limitPrice), None)

    def withPriceDistance(newPriceDistance: Option[BigDecimal]): Limit = this
  }
  case object Limit extends Kind {
    /**
     * Uses a type test, so a Limit with any price matches.
     */
    def matches(orderType: OrderType): Boolean = orderType.isInstanceOf[Limit]
  }

  case class Stop(stopPrice: BigDecimal) extends OrderType with StopLike {
    def kind: Stop.type = Stop
    def withPrices(newLimitPrice: Option[BigDecimal], newStopPrice: Option[BigDecimal]): Stop =
      copy(stopPrice = newStopPrice.getOrElse(stopPrice))
    def transformPrices(transformLimitPrice: BigDecimal => BigDecimal,
                        transformStopPrice: BigDecimal => BigDecimal): Stop =
      copy(stopPrice = transformStopPrice(stopPrice))
    override def unapplyPrices: (Option[BigDecimal], Option[BigDecimal]) = (None, Some(stopPrice))

    def withPriceDistance(newPriceDistance: Option[BigDecimal]): Stop = this
  }
  case object Stop extends Kind {
    def matches(orderType: OrderType): Boolean = orderType.isInstanceOf[Stop]
  }

  /**
   * Mixes in both LimitLike and StopLike, so the limitPrice and stopPrice helpers both return Some
   * for it.
   */
  case class StopLimit(limitPrice: BigDecimal, stopPrice: BigDecimal) extends OrderType with LimitLike with StopLike {
    def kind: StopLimit.type = StopLimit
    def withPrices(newLimitPrice: Option[BigDecimal], newStopPrice: Option[BigDecimal]): StopLimit =
      copy(limitPrice = newLimitPrice.getOrElse(limitPrice), stopPrice = newStopPrice.getOrElse(stopPrice))
    def transformPrices(transformLimitPrice: BigDecimal => BigDecimal,
                        transformStopPrice: BigDecimal => BigDecimal): StopLimit =
      copy(limitPrice = transformLimitPrice(limitPrice), stopPrice = transformStopPrice(stopPrice))
    override def unapplyPrices: (Option[BigDecimal], Option[BigDecimal]) = (Some(limitPrice), Some(stopPrice))

    def withPriceDistance(newPriceDistance: Option[BigDecimal]): StopLimit = this
  }
  case object StopLimit extends Kind {
    def matches(orderType: OrderType): Boolean = orderType.isInstanceOf[StopLimit]
  }

  /**
   * Holds no prices, so every price edit is a no-op and unapplyPrices gives (None, None).
   */
  case class Twap(partQuantity: BigDecimal, interval: Long) extends OrderType with Splittable {
    def kind: Twap.type  = Twap
    def withPrices(newLimitPrice: Option[BigDecimal], newStopPrice: Option[BigDecimal]): Twap = this
    def transformPrices(transformLimitPrice: BigDecimal => BigDecimal,
                        transformStopPrice: BigDecimal => BigDecimal): Twap = this
    override def unapplyPrices: (Option[BigDecimal], Option[BigDecimal]) = (None, None)

    def withPriceDistance(newPriceDistance: Option[BigDecimal]): Twap = this
  }
  case object Twap extends Kind {
    def matches(orderType: OrderType): Boolean = orderType.isInstanceOf[Twap]
  }

  /**
   * Does not mix in StopLike, so the stopPrice helper returns None for it even when its stopPrice
   * is Some. Read its stop through unapplyPrices instead.
   */
  case class TrailingStop(priceDistance: BigDecimal, stopPrice: Option[BigDecimal]) extends OrderType {
    def kind: TrailingStop.type = TrailingStop

    def withPrices(newLimitPrice: Option[BigDecimal], newStopPrice: Option[BigDecimal]): TrailingStop =
      // A None argument keeps the current stop rather than clearing it, the same rule as getOrElse
      // but applied to an Option field.
      copy(stopPrice = if (newStopPrice.isDefined) newStopPrice else stopPrice)

    def transformPrices(transformLimitPrice: BigDecimal => BigDecimal,
                        transformStopPrice: BigDecimal => BigDecimal): TrailingStop =
      // The transform runs only when a stop is set; a None stop stays None.
      copy(stopPrice = stopPrice.map(transformStopPrice))

    override def unapplyPrices: (Option[BigDecimal], Option[BigDecimal]) = (None, stopPrice)

    def withPriceDistance(newPriceDistance: Option[BigDecimal]): TrailingStop =
      // TrailingStop(5, None).withPriceDistance(Some(3)) gives TrailingStop(3, None), while None
      // keeps the distance at 5.
      copy(priceDistance = newPriceDistance.getOrElse(priceDistance))
  }

  case object TrailingStop extends Kind {
    def matches(orderType: OrderType): Boolean = orderType.isInstanceOf[TrailingStop]
  }

  /**
   * The interval defaults to 500 when omitted. Price edits touch only limitPrice and leave
   * partQuantity and interval unchanged.
   */
  case class Iceberg(limitPrice: BigDecimal, partQuantity: BigDecimal, interval: Long = 500L)
      extends OrderType
      with LimitLike
      with Splittable {
    def kind: Iceberg.type = Iceberg
    def withPrices(newLimitPrice: Option[BigDecimal], newStopPrice: Option[BigDecimal]): Iceberg =
      copy(limitPrice = newLimitPrice.getOrElse(limitPrice))
    def transformPrices(transformLimitPrice: BigDecimal => BigDecimal,
                        transformStopPrice: BigDecimal => BigDecimal): Iceberg =
      copy(limitPrice = transformLimitPrice(limitPrice))
    override def unapplyPrices: (Option[BigDecimal], Option[BigDecimal]) = (Some(limitPrice), None)

    def withPriceDistance(newPriceDistance: Option[BigDecimal]): Iceberg = this
  }
  case object Iceberg extends Kind {
    def matches(orderType: OrderType): Boolean = orderType.isInstanceOf[Iceberg]
  }

  /**
   * Delegates to the variant's own method, and the result type is inferred as OrderType.
   */
  def transformPrices(orderType: OrderType,
                      transformLimitPrice: BigDecimal => BigDecimal,
                      transformStopPrice: BigDecimal => BigDecimal) =
    orderType.transformPrices(transformLimitPrice, transformStopPrice)

  /**
   * Yields Some for Limit, StopLimit and Iceberg, and None for every other variant.
   */
  def limitPrice(from: OrderType): Option[BigDecimal] = PartialFunction.condOpt(from) {
    case limitLike: LimitLike => limitLike.limitPrice
  }

  /**
   * Yields Some only for Stop and StopLimit.
   */
  def stopPrice(from: OrderType): Option[BigDecimal] = PartialFunction.condOpt(from) {
    case stopLike: StopLike => stopLike.stopPrice
  }
}
