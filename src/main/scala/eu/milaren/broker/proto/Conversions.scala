/*
 * Translates between the broker domain model and the protobuf message classes of this package, in
 * both directions. Most converters are implicit, so with Conversions._ imported a model value can
 * be passed where a proto value is expected and the other way round. Plain enums go through
 * private EnumMapper tables. Types that carry data, such as durations, order types and statuses,
 * are built by pattern matching and set only the fields their case uses. Optional model fields
 * become null on the proto side and come back as None. Some converters call others: a status
 * embeds an error, an originator embeds a source, and decimals and UUIDs go through the commons
 * helpers.
 */
package eu.milaren.broker.proto

import java.net.InetAddress

import io.protostuff.ByteString
import eu.milaren.broker.model
import eu.milaren.broker.model.{ErrorCode, ErrorGroup, MacAddress}
import eu.milaren.broker.model.OrderDuration.{GoodTillTime, Unknown}
import eu.milaren.broker.model.OrderType.{Iceberg, TrailingStop, Twap}
import eu.milaren.commons.protobuf.Decimal
import org.joda.time.{Instant, ReadableInstant}

import scala.collection.JavaConverters._
import eu.milaren.commons.protobuf.Conversions._

/**
 * Overloaded implicits such as convertUUID share a name and are told apart only by parameter type,
 * so each name gives one conversion in each direction.
 */
object Conversions {
  /**
   * Pairs each model error group with its proto group; errorToProto looks pairs up with toProto
   * and errorFromProto with toModel.
   */
  private val errorGroupMapper = new EnumMapper[ErrorGroup, ErrorInfo.Group](
    ErrorGroup.Other -> ErrorInfo.Group.GROUP_OTHER,
    ErrorGroup.Counterparty -> ErrorInfo.Group.COUNTERPARTY,
    ErrorGroup.MilarenGeneral -> ErrorInfo.Group.MILAREN_GENERAL,
    ErrorGroup.MilarenOrderCheck -> ErrorInfo.Group.MILAREN_ORDER_CHECK,
    ErrorGroup.MilarenRiskCheck -> ErrorInfo.Group.MILAREN_RISK_CHECK,
  )

  /**
   * Error codes are translated only through these pairs, in both directions, so a new ErrorCode or
   * proto Code is added here as a pair.
   */
  private val errorCodeMapper = new EnumMapper[ErrorCode, ErrorInfo.Code](
    ErrorCode.Other -> ErrorInfo.Code.CODE_OTHER,
    ErrorCode.BrokerOffline -> ErrorInfo.Code.BROKER_OFFLINE,
    ErrorCode.OrderMissingAtGateway -> ErrorInfo.Code.ORDER_MISSING_AT_GW,
    ErrorCode.Maintenance -> ErrorInfo.Code.MAINTENANCE,
    ErrorCode.TimeOutOfSync -> ErrorInfo.Code.TIME_OUT_OF_SYNC,
    ErrorCode.InvalidInstrument -> ErrorInfo.Code.INVALID_INSTRUMENT,
    ErrorCode.InvalidAccount -> ErrorInfo.Code.INVALID_ACCOUNT,
    ErrorCode.UnsupportedOrderType -> ErrorInfo.Code.UNSUPPORTED_ORDER_TYPE,
    ErrorCode.UnsupportedDuration -> ErrorInfo.Code.UNSUPPORTED_DURATION,
    ErrorCode.InvalidQuantity -> ErrorInfo.Code.INVALID_QUANTITY,
    ErrorCode.InvalidLotSize -> ErrorInfo.Code.INVALID_LOT_SIZE,
    ErrorCode.InvalidPrice -> ErrorInfo.Code.INVALID_PRICE,
    ErrorCode.NoMatchingRoutes -> ErrorInfo.Code.NO_MATCHING_ROUTES,
    ErrorCode.DataMissing -> ErrorInfo.Code.DATA_MISSING,
    ErrorCode.InsufficientPermissions -> ErrorInfo.Code.INSUFFICIENT_PERMISSIONS,
    ErrorCode.ShortingNotAllowed -> ErrorInfo.Code.SHORTING_NOT_ALLOWED,
    ErrorCode.CloseOnlyOrders -> ErrorInfo.Code.CLOSE_ONLY_ORDERS,
    ErrorCode.ManualLimitBreach -> ErrorInfo.Code.MANUAL_LIMIT_BREACH,
    ErrorCode.InsufficientFreeMoney -> ErrorInfo.Code.INSUFFICIENT_FREE_MONEY,
    ErrorCode.TooManyActiveOrders -> ErrorInfo.Code.TOO_MANY_ACTIVE_ORDERS,
    ErrorCode.QuantityOutsideLimits -> ErrorInfo.Code.QUANTITY_OUTSIDE_LIMITS,
    ErrorCode.PriceOutsideLimits -> ErrorInfo.Code.PRICE_OUTSIDE_LIMITS,
    ErrorCode.TradingTemporarilyUnavailable -> ErrorInfo.Code.TRADING_TEMPORARILY_UNAVAILABLE,
    ErrorCode.OrderTypeTemporarilyUnavailable -> ErrorInfo.Code.ORDER_TYPE_TEMPORARILY_UNAVAILABLE,
    ErrorCode.OrderDurationTemporarilyUnavailable -> ErrorInfo.Code.ORDER_DURATION_TEMPORARILY_UNAVAILABLE,
    ErrorCode.MarketClosed -> ErrorInfo.Code.MARKET_CLOSED,
    ErrorCode.UnableToModify -> ErrorInfo.Code.UNABLE_TO_MODIFY,
    ErrorCode.UnsupportedModificationAction -> ErrorInfo.Code.UNSUPPORTED_MODIFICATION_ACTION,
    ErrorCode.PrerequisiteFailed -> ErrorInfo.Code.PREREQUISITE_FAILED,
    ErrorCode.DuplicateOrderId -> ErrorInfo.Code.DUPLICATE_ORDER_ID,
    ErrorCode.RateLimitExceeded -> ErrorInfo.Code.RATE_LIMIT_EXCEEDED,
    ErrorCode.InstrumentExpired -> ErrorInfo.Code.INSTRUMENT_EXPIRED,
    ErrorCode.InvalidStopPrice -> ErrorInfo.Code.INVALID_STOP_PRICE,
    ErrorCode.BreachedCpLimits -> ErrorInfo.Code.BREACHED_CP_LIMITS,
  )

  /**
   * Model-to-proto pairs for order origins, used by sourceToProto and sourceFromProto.
   */
  private val orderSourceMapper = new EnumMapper[model.OrderSource, OrderSource.Type](
    model.OrderSource.Other -> OrderSource.Type.OTHER,
    model.OrderSource.ATP -> OrderSource.Type.ATP,
    model.OrderSource.FIX -> OrderSource.Type.FIX,
    model.OrderSource.Robots -> OrderSource.Type.ROBOTS,
    model.OrderSource.Counter -> OrderSource.Type.COUNTER,
    model.OrderSource.Excel -> OrderSource.Type.EXCEL,
    model.OrderSource.Web -> OrderSource.Type.WEB,
    model.OrderSource.Mobile -> OrderSource.Type.MOBILE,
    model.OrderSource.Http -> OrderSource.Type.HTTP,
  )

  /**
   * Buy and Sell are the only pairs, used by sideToProto and sideFromProto.
   */
  private val sideMapper = new EnumMapper[model.Side, Side](
    model.Side.Buy -> Side.BUY,
    model.Side.Sell -> Side.SELL,
  )

  /**
   * Delegates to the commons uuidToProto and uuidFromProto helpers for the byte encoding.
   */
  implicit def convertUUID(uuid: java.util.UUID): ByteString = uuidToProto(uuid)
  implicit def convertUUID(uuid: ByteString): java.util.UUID = uuidFromProto(uuid)
  /**
   * None becomes a null ByteString, and a null ByteString comes back as None, so an absent id
   * survives the round trip.
   */
  implicit def convertOptUUID(uuid: Option[java.util.UUID]): ByteString = uuid.map(uuidToProto).orNull
  implicit def convertOptUUID(uuid: ByteString): Option[java.util.UUID] = Option(uuid).map(uuidFromProto)

  /**
   * The commons helper takes a java.math.BigDecimal, hence the unwrap through underlying.
   */
  implicit def convertDecimal(decimal: BigDecimal): Decimal = decimalToProto(decimal.underlying)
  implicit def convertDecimal(decimal: Decimal): BigDecimal = decimalFromProto(decimal)
  /**
   * decimal.get is a Scala BigDecimal and becomes a Decimal through the implicit convertDecimal
   * above; None yields null.
   */
  implicit def convertOptDecimal(decimal: Option[BigDecimal]): Decimal = if (decimal.isDefined) decimal.get else null
  /**
   * Wrapping in Some applies the implicit Decimal-to-BigDecimal conversion above, so a non-null
   * message becomes Some of a Scala BigDecimal.
   */
  implicit def convertOptDecimal(decimal: Decimal): Option[BigDecimal] = if (decimal == null) None else Some(decimal)

  /**
   * Each case builds a fresh message. GoodTillTime is the only case with data: its expiration is
   * stored as epoch millis in gttTimestamp, so an expiration 1500 ms after the epoch is written as
   * 1500.
   */
  implicit def durationToProto(duration: model.OrderDuration): OrderDuration = {
    duration match {
      case Unknown ⇒ new OrderDuration().setType(OrderDuration.Type.UNKNOWN)
      case model.OrderDuration.Day ⇒ new OrderDuration().setType(OrderDuration.Type.DAY)
      case model.OrderDuration.ImmediateOrCancel ⇒ new OrderDuration().setType(OrderDuration.Type.IMMEDIATE_OR_CANCEL)
      case model.OrderDuration.FillOrKill ⇒ new OrderDuration().setType(OrderDuration.Type.FILL_OR_KILL)
      case model.OrderDuration.GoodTillCancel ⇒ new OrderDuration().setType(OrderDuration.Type.GOOD_TILL_CANCEL)
      case model.OrderDuration.AtTheOpening ⇒ new OrderDuration().setType(OrderDuration.Type.AT_THE_OPENING)
      case model.OrderDuration.AtTheClose ⇒ new OrderDuration().setType(OrderDuration.Type.AT_THE_CLOSE)
      case t: model.OrderDuration.GoodTillTime ⇒ new OrderDuration().setType(OrderDuration.Type.GOOD_TILL_TIME)
        .setGttTimestamp(t.expiration.getMillis)
    }
  }

  /**
   * GOOD_TILL_TIME rebuilds the expiry from gttTimestamp, so 1500 reads back as new Instant(1500).
   * The match has no default, so a Type outside these cases throws a MatchError.
   */
  implicit def durationFromProto(duration: OrderDuration): model.OrderDuration = {
    duration.getType match {
      case OrderDuration.Type.UNKNOWN ⇒ Unknown
      case OrderDuration.Type.DAY ⇒ model.OrderDuration.Day
      case OrderDuration.Type.IMMEDIATE_OR_CANCEL ⇒ model.OrderDuration.ImmediateOrCancel
      case OrderDuration.Type.FILL_OR_KILL ⇒ model.OrderDuration.FillOrKill
      case OrderDuration.Type.GOOD_TILL_CANCEL ⇒ model.OrderDuration.GoodTillCancel
      case OrderDuration.Type.AT_THE_OPENING ⇒ model.OrderDuration.AtTheOpening
      case OrderDuration.Type.AT_THE_CLOSE ⇒ model.OrderDuration.AtTheClose
      case OrderDuration.Type.GOOD_TILL_TIME ⇒ GoodTillTime(new Instant(duration.getGttTimestamp))

    }
  }

  /**
   * Each variant sets only the fields it carries on a new OrderType: Limit sets just limitPrice,
   * while StopLimit sets both limitPrice and stopPrice. Twap and Iceberg store partQuantity as
   * chunkSize and interval as placeInterval.
   */
  implicit def orderTypeToProto(orderType: model.OrderType): OrderType = {
    orderType match {
      case model.OrderType.Unknown ⇒ new OrderType().setType(OrderType.Type.UNKNOWN)
      case model.OrderType.Market ⇒ new OrderType().setType(OrderType.Type.MARKET)
      case t: model.OrderType.Limit ⇒ new OrderType().setType(OrderType.Type.LIMIT).setLimitPrice(t.limitPrice)
      case t: model.OrderType.Stop ⇒ new OrderType().setType(OrderType.Type.STOP).setStopPrice(t.stopPrice)
      case t: model.OrderType.StopLimit ⇒ new OrderType().setType(OrderType.Type.STOP_LIMIT)
        .setLimitPrice(t.limitPrice)
        .setStopPrice(t.stopPrice)
      case t: model.OrderType.Twap ⇒ new OrderType().setType(OrderType.Type.TWAP)
        .setChunkSize(t.partQuantity)
        .setPlaceInterval(t.interval)
      case t: model.OrderType.TrailingStop ⇒ new OrderType().setType(OrderType.Type.TRAILING_STOP)
        .setPriceDistance(t.priceDistance)
        .setStopPrice(t.stopPrice)
      case t: model.OrderType.Iceberg ⇒ new OrderType().setType(OrderType.Type.ICEBERG)
        .setLimitPrice(t.limitPrice)
        .setChunkSize(t.partQuantity)
        .setPlaceInterval(t.interval)

    }
  }

  /**
   * For each type it reads the same fields that orderTypeToProto writes for that type, and passes
   * them to the model constructors.
   */
  implicit def orderTypeFromProto(orderType: OrderType): model.OrderType = {
    orderType.getType match {
      case OrderType.Type.UNKNOWN => model.OrderType.Unknown
      case OrderType.Type.MARKET => model.OrderType.Market
      case OrderType.Type.LIMIT => model.OrderType.Limit(
        orderType.getLimitPrice
      )
      case OrderType.Type.STOP => model.OrderType.Stop(orderType.getStopPrice)
      case OrderType.Type.STOP_LIMIT => model.OrderType.StopLimit(orderType.getLimitPrice, orderType.getStopPrice)
      case OrderType.Type.TWAP => Twap(orderType.getChunkSize, orderType.getPlaceInterval)
      case OrderType.Type.TRAILING_STOP => TrailingStop(orderType.getPriceDistance, orderType.getStopPrice)
      case OrderType.Type.ICEBERG => Iceberg(orderType.getLimitPrice, orderType.getChunkSize, orderType.getPlaceInterval)
    }
  }

  /**
   * Maps only the bare type tag to the model kind, using the companion objects as kinds, so no
   * prices or chunk data are involved.
   */
  implicit def orderTypeKindFromProto(orderType: OrderType.Type): model.OrderType.Kind = {
    orderType match {
      case OrderType.Type.UNKNOWN => model.OrderType.Unknown
      case OrderType.Type.MARKET => model.OrderType.Market
      case OrderType.Type.LIMIT => model.OrderType.Limit
      case OrderType.Type.STOP => model.OrderType.Stop
      case OrderType.Type.STOP_LIMIT => model.OrderType.StopLimit
      case OrderType.Type.TWAP => model.OrderType.Twap
      case OrderType.Type.TRAILING_STOP => model.OrderType.TrailingStop
      case OrderType.Type.ICEBERG => model.OrderType.Iceberg
    }
  }

  /**
   * Reverse of orderTypeKindFromProto: each companion object kind maps to its proto tag.
   */
  implicit def orderTypeKindToProto(orderType: model.OrderType.Kind): OrderType.Type = {
    orderType match {
      case model.OrderType.Unknown ⇒ OrderType.Type.UNKNOWN
      case model.OrderType.Market ⇒ OrderType.Type.MARKET
      case model.OrderType.Limit ⇒ OrderType.Type.LIMIT
      case model.OrderType.Stop ⇒ OrderType.Type.STOP
      case model.OrderType.StopLimit ⇒ OrderType.Type.STOP_LIMIT
      case model.OrderType.Twap ⇒ OrderType.Type.TWAP
      case model.OrderType.TrailingStop ⇒ OrderType.Type.TRAILING_STOP
      case model.OrderType.Iceberg ⇒ OrderType.Type.ICEBERG
    }
  }

  /**
   * GoodTillTime here is the kind alone, without an expiration; use durationFromProto when the
   * timestamp is needed.
   */
  implicit def orderDurationKindFromProto(duration: OrderDuration.Type): model.OrderDuration.Kind = duration match {
    case OrderDuration.Type.UNKNOWN => model.OrderDuration.Unknown
    case OrderDuration.Type.DAY => model.OrderDuration.Day
    case OrderDuration.Type.IMMEDIATE_OR_CANCEL => model.OrderDuration.ImmediateOrCancel
    case OrderDuration.Type.FILL_OR_KILL => model.OrderDuration.FillOrKill
    case OrderDuration.Type.GOOD_TILL_CANCEL => model.OrderDuration.GoodTillCancel
    case OrderDuration.Type.AT_THE_OPENING => model.OrderDuration.AtTheOpening
    case OrderDuration.Type.AT_THE_CLOSE => model.OrderDuration.AtTheClose
    case OrderDuration.Type.GOOD_TILL_TIME => model.OrderDuration.GoodTillTime
  }

  /**
   * Reverse of orderDurationKindFromProto, again without any expiration.
   */
  implicit def orderDurationKindToProto(duration: model.OrderDuration.Kind): OrderDuration.Type = duration match {
    case model.OrderDuration.Unknown ⇒ OrderDuration.Type.UNKNOWN
    case model.OrderDuration.Day ⇒ OrderDuration.Type.DAY
    case model.OrderDuration.ImmediateOrCancel ⇒ OrderDuration.Type.IMMEDIATE_OR_CANCEL
    case model.OrderDuration.FillOrKill ⇒ OrderDuration.Type.FILL_OR_KILL
    case model.OrderDuration.GoodTillCancel ⇒ OrderDuration.Type.GOOD_TILL_CANCEL
    case model.OrderDuration.AtTheOpening ⇒ OrderDuration.Type.AT_THE_OPENING
    case model.OrderDuration.AtTheClose ⇒ OrderDuration.Type.AT_THE_CLOSE
    case model.OrderDuration.GoodTillTime ⇒ OrderDuration.Type.GOOD_TILL_TIME
  }

  /**
   * An absent name or clientId is written as null through orNull.
   */
  implicit def brokerInfoToProto(brokerInfo: model.BrokerAccount): BrokerAccount = {
    new BrokerAccount().setName(brokerInfo.name.orNull).setClientId(brokerInfo.clientId.orNull)
  }

  /**
   * Option wraps each getter, so a null name or clientId becomes None.
   */
  implicit def brokerInfoFromProto(brokerInfo: BrokerAccount): model.BrokerAccount = {
    model.BrokerAccount(Option(brokerInfo.getName), Option(brokerInfo.getClientId))
  }

  /**
   * Side translation delegates to sideMapper in each direction.
   */
  implicit def sideToProto(side: model.Side): Side = sideMapper.toProto(side)
  implicit def sideFromProto(side: Side): model.Side = sideMapper.toModel(side)

  /**
   * Both messages go into the proto constructor, and group and code are translated through their
   * mappers.
   */
  implicit def errorToProto(error: model.ErrorInfo): ErrorInfo = new ErrorInfo(error.clientMessage, error.internalMessage)
    .setGroup(errorGroupMapper.toProto(error.group))
    .setCode(errorCodeMapper.toProto(error.code))

  /**
   * Arguments are positional: group, code, client message, internal message.
   */
  implicit def errorFromProto(error: ErrorInfo): model.ErrorInfo = model.ErrorInfo(
    errorGroupMapper.toModel(error.getGroup),
    errorCodeMapper.toModel(error.getCode),
    error.getClientMessage,
    error.getInternalMessage,
  )

  /**
   * Rejected is the only status with data: its reason becomes a nested ErrorInfo set as
   * rejectReason. The other statuses carry only the type.
   */
  implicit def statusToProto(status: model.OrderStatus): OrderStatus = {
    status match {
      case model.OrderStatus.Created ⇒ new OrderStatus(OrderStatus.Type.CREATED)
      case model.OrderStatus.Accepted ⇒ new OrderStatus(OrderStatus.Type.ACCEPTED)
      case model.OrderStatus.Placing => new OrderStatus(OrderStatus.Type.PLACING)
      case model.OrderStatus.Working => new OrderStatus(OrderStatus.Type.WORKING)
      case model.OrderStatus.Filled => new OrderStatus(OrderStatus.Type.FILLED)
      case model.OrderStatus.Cancelled => new OrderStatus(OrderStatus.Type.CANCELLED)
      case model.OrderStatus.Pending => new OrderStatus(OrderStatus.Type.PENDING)
      case model.OrderStatus.Rejected(reason) => new OrderStatus(OrderStatus.Type.REJECTED)
        .setRejectReason(errorToProto(reason))
    }
  }

  /**
   * rejectReason is read only for REJECTED; the other types ignore it.
   */
  implicit def statusFromProto(status: OrderStatus): model.OrderStatus = {
    status.getType match {
      case OrderStatus.Type.CREATED ⇒ model.OrderStatus.Created
      case OrderStatus.Type.ACCEPTED ⇒ model.OrderStatus.Accepted
      case OrderStatus.Type.PLACING => model.OrderStatus.Placing
      case OrderStatus.Type.WORKING => model.OrderStatus.Working
      case OrderStatus.Type.FILLED => model.OrderStatus.Filled
      case OrderStatus.Type.CANCELLED => model.OrderStatus.Cancelled
      case OrderStatus.Type.PENDING => model.OrderStatus.Pending
      case OrderStatus.Type.REJECTED => model.OrderStatus.Rejected(errorFromProto(status.getRejectReason))
    }
  }

  /**
   * The proto OrderSource is a message wrapping the type enum, so the mapped enum is set on a new
   * message.
   */
  implicit def sourceToProto(source: model.OrderSource): OrderSource = {
    new OrderSource().setType(orderSourceMapper.toProto(source))
  }

  /**
   * Only the wrapped type is read and mapped back to the model source.
   */
  implicit def sourceFromProto(source: OrderSource): model.OrderSource = {
    orderSourceMapper.toModel(source.getType)
  }

  /**
   * Username and source are always written. Module and tag are written as null when absent, and
   * originatorFromProto reads null back as None.
   */
  implicit def originatorToProto(source: model.Originator): Originator = {
    val result = new Originator()
      .setUsername(source.username)
      .setSource(sourceToProto(source.source))
      .setModule(source.module.orNull)
      .setTag(source.tag.orNull)

    // An absent address leaves the field unset. A present one is stored as raw bytes from
    // InetAddress.getAddress, which gives 4 bytes for IPv4 and 16 for IPv6.
    source.address match {
      case None ⇒
      case Some(addr) ⇒
        result.setAddress(ByteString.copyFrom(addr.getAddress))
    }

    // The MAC address byte list is copied into a ByteString; an absent MAC leaves the field unset.
    source.macAddress match {
      case None ⇒
      case Some(MacAddress(address)) ⇒
        result.setMacAddress(ByteString.copyFrom(address.toArray))
    }

    result
  }

  /**
   * InetAddress.getByAddress rebuilds the address from the stored bytes and throws
   * UnknownHostException if their length is neither 4 nor 16. The MAC bytes come back as a List,
   * matching how originatorToProto reads them.
   */
  implicit def originatorFromProto(source: Originator): model.Originator = {
    model.Originator(
      username = source.getUsername,
      source = sourceFromProto(source.getSource),
      module = Option(source.getModule),
      tag = Option(source.getTag),
      address = if (source.getAddress == null) None else Some(InetAddress.getByAddress(source.getAddress.toByteArray)),
      macAddress = if (source.getMacAddress == null) None else Some(MacAddress(source.getMacAddress.toByteArray.toList)),
    )
  }

  /**
   * localTime is required, since it goes into the constructor as epoch millis. counterpartyTime is
   * set only when present.
   */
  implicit def eventTimestampToProto(source: model.EventTimestamp): EventTimestamp = {
    val result = new EventTimestamp(source.localTime.getMillis)

    source.counterpartyTime match {
      case None ⇒
      case Some(time) ⇒
        result.setCounterpartyTime(time.getMillis)
    }

    result
  }

  /**
   * A null counterpartyTime becomes None; a present one is unboxed and wrapped in an Instant.
   */
  implicit def eventTimestampFromProto(source: EventTimestamp): model.EventTimestamp = {
    model.EventTimestamp(
      localTime = new Instant(source.getLocalTime.longValue),
      counterpartyTime = if (source.getCounterpartyTime == null) None else Some(new Instant(source.getCounterpartyTime.longValue)),
    )
  }

  /**
   * getMillis returns a Scala Long, which is boxed into java.lang.Long to match the nullable proto
   * field type.
   */
  implicit def instantToProto(source: ReadableInstant): java.lang.Long = {
    source.getMillis
  }

  /**
   * Calling longValue on a null source throws NullPointerException; optInstantFromProto is the
   * variant that accepts null.
   */
  implicit def instantFromProto(source: java.lang.Long): Instant = {
    new Instant(source.longValue)
  }

  /**
   * None is written as null, and Some is written as its epoch millis, boxed.
   */
  implicit def optInstantToProto(source: Option[ReadableInstant]): java.lang.Long = {
    source match {
      case None ⇒ null
      case Some(time) ⇒ time.getMillis
    }
  }

  /**
   * Null gives None; any other value, including 0, gives Some(Instant at those millis).
   */
  implicit def optInstantFromProto(source: java.lang.Long): Option[Instant] = {
    if(source == null) None else Some(new Instant(source.longValue))
  }

  /**
   * Produces only the three current proto values and never LEGACY.
   */
  implicit def scheduleBehaviorToProto(behavior: model.ScheduleBehavior): ScheduleBehavior = behavior match {
    case model.ScheduleBehavior.AlwaysPlace => ScheduleBehavior.ALWAYS_PLACE
    case model.ScheduleBehavior.Delay => ScheduleBehavior.DELAY
    case model.ScheduleBehavior.Reject => ScheduleBehavior.REJECT
  }

  /**
   * Not implicit, because it needs the extra canBeDelayed flag, which an implicit conversion could
   * not supply. For example, LEGACY with canBeDelayed false gives AlwaysPlace.
   */
  def scheduleBehaviorFromProto(behavior: ScheduleBehavior, canBeDelayed: Boolean): model.ScheduleBehavior = behavior match {
    case ScheduleBehavior.ALWAYS_PLACE => model.ScheduleBehavior.AlwaysPlace
    case ScheduleBehavior.DELAY => model.ScheduleBehavior.Delay
    case ScheduleBehavior.REJECT => model.ScheduleBehavior.Reject
    // legacy value: delay when allowed, otherwise place right away
    case ScheduleBehavior.LEGACY => if(canBeDelayed) model.ScheduleBehavior.Delay else model.ScheduleBehavior.AlwaysPlace
  }

  /**
   * Each model flag maps to one proto enum value, and the set is turned into a Java list.
   * ManualCancel is the only case matched, so any other model flag would throw a MatchError. List
   * order follows the set's iteration order.
   */
  implicit def orderStateFlagToProto(orderStateFlags: Set[model.OrderStateFlag]): OrderStateFlag = {
    val flags = orderStateFlags.map {
      case model.OrderStateFlag.ManualCancel => OrderStateFlag.StateFlag.MANUAL_CANCEL
    }.toList.asJava
    new OrderStateFlag().setStateFlagsList(flags)
  }

  /**
   * collect skips any proto flag not matched above instead of failing, and toSet merges
   * duplicates, so [MANUAL_CANCEL, MANUAL_CANCEL] becomes Set(ManualCancel).
   */
  implicit def orderStateFlagFromProto(orderStateFlag: OrderStateFlag): Set[model.OrderStateFlag] = {
    orderStateFlag.getStateFlagsList.asScala.collect {
      case OrderStateFlag.StateFlag.MANUAL_CANCEL => model.OrderStateFlag.ManualCancel
    }.toSet
  }
}
