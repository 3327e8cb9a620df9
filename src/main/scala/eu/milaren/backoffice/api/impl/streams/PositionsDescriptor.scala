/*
 * Turns position and fx_position stream messages into SetPosition requests to a cache actor,
 * stamping each value with the current time, and hands the actor's PositionData reply back as the
 * stream's data. handleMessage reads the account, asset, legal entity and value, then asks the
 * cache, and withCache narrows the untyped reply. finalizeSnapshot asks the cache to save a
 * snapshot and then finalizes the returned data with the current time. A nested JMX bean reads
 * positions per account or totals per legal entity, and can force a snapshot or clear the cache.
 */
package eu.milaren.backoffice.api.impl.streams

import java.util.concurrent.TimeUnit

import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import com.google.gson.JsonObject
import com.typesafe.scalalogging.StrictLogging
import com.udojava.jmx.wrapper.{JMXBean, JMXBeanOperation, JMXBeanParameter}
import eu.milaren.backoffice.api.impl.Utils.{AssetInterner, RichJsonObject, StringInterner, intern}
import eu.milaren.backoffice.api.impl._
import eu.milaren.backoffice.api.impl.cache.CacheActor
import eu.milaren.backoffice.api.impl.cache.CacheActor.Cleanup
import eu.milaren.backoffice.api.impl.cache.impl.PositionCacheActor.SetPosition
import eu.milaren.backoffice.api.model.Asset.{Currency, OptionGroup, Symbol}
import eu.milaren.backoffice.api.model.{Asset, InstrumentGroup, Timestamped}
import eu.milaren.backoffice.api.model.risk.PositionData

import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future}
import scala.math.BigDecimal

private[impl] class PositionsDescriptor(optionGroupRepository: InstrumentGroup.OptionGroupRepository) extends DataStreamDescriptor[PositionData] with StrictLogging {
  implicit private val t: Timeout = Timeout(Duration(10, TimeUnit.SECONDS))

  override def path: String = "api/v2.0/streams/positions"

  override def id: String = "positions"

  override def emptyData: PositionData = PositionData.empty

  /**
   * It is read afresh on each call and is protected, so a subclass can supply its own clock for
   * both message stamps and snapshot finalization.
   */
  protected def currentTimestamp: Long = Timestamped.currentTimestamp

  override def handleMessage(
      cacheStorage: ActorRef,
      currentData: PositionData,
      messageType: String,
      message: JsonObject
  )(implicit ec: ExecutionContext): Future[PositionData] = {
    logger.trace(s"Position message was recieved ${message.toString}")

    val account: String = intern(message.string("accountId"))
    // The message type picks the asset kind: position takes symbolId as a Symbol, and fx_position
    // takes currency as a Currency.
    val asset: Asset = intern(messageType match {
      case "position" => Symbol(intern(message.string("symbolId")))
      case "fx_position" => Currency(intern(message.string("currency")))
    })
    val legalEntity: String = intern(message.string("legalEntity"))

    val position: BigDecimal = message.decimal("value")
    // Timestamped.canonical wraps the decimal value with the time of handling, and the option
    // group repository travels with the request to the cache actor.
    withCache(cacheStorage ? SetPosition(legalEntity, account, asset, optionGroupRepository, Timestamped.canonical(position, currentTimestamp)))
  }

  /**
   * A reply other than PositionData becomes a failed future naming that reply. The 10-second ask
   * timeout also surfaces here as a failure.
   */
  private def withCache[T](f: Future[T])(implicit ec: ExecutionContext): Future[PositionData] = {
    f.flatMap {
      case positions: PositionData =>
        Future successful positions
      case unsupported =>
        Future failed new Exception(s"Unsupported response $unsupported")
    }
  }

  override def finalizeSnapshot(cacheStorage: ActorRef, data: PositionData)(implicit ec: ExecutionContext): Future[PositionData] = {
    // finalizeSnapshot runs on the cache's reply only when that reply is PositionData. A
    // mismatched reply fails before the map is reached.
    withCache(cacheStorage ? CacheActor.SaveSnapshot).map(_.finalizeSnapshot(currentTimestamp))
  }

  @JMXBean
  class Exposer(cacheStorage: ActorRef, handler: StreamHandler[PositionData]) extends JmxExposer(handler) {

    @JMXBeanOperation
    def queryCurrencyPosition(@JMXBeanParameter(name = "account") account: String, @JMXBeanParameter(name = "currency") currency: String): String = queryData(_.positionFor(account, Currency(currency)).value.toString)

    @JMXBeanOperation
    def querySymbolPosition(@JMXBeanParameter(name = "account") account: String, @JMXBeanParameter(name = "symbol") symbol: String): String = queryData(_.positionFor(account, Symbol(symbol)).value.toString)

    @JMXBeanOperation
    def queryOptionGroupPosition(@JMXBeanParameter(name = "account") account: String, @JMXBeanParameter(name = "optionGroupId") optionGroupId: String): String = queryData(_.positionFor(account, OptionGroup(optionGroupId)).value.toString)

    /**
     * The totals are keyed by legal entity, while the queries above take an account.
     */
    @JMXBeanOperation
    def queryTotalCurrencyPosition(@JMXBeanParameter(name = "legalEntity") legalEntity: String, @JMXBeanParameter(name = "currency") currency: String): String = queryData(_.totalPositionFor(legalEntity, Currency(currency)).value.toString)

    @JMXBeanOperation
    def queryTotalSymbolPosition(@JMXBeanParameter(name = "legalEntity") legalEntity: String, @JMXBeanParameter(name = "symbol") symbol: String): String = queryData(_.totalPositionFor(legalEntity, Symbol(symbol)).value.toString)

    @JMXBeanOperation
    def forceSnapshot: Unit = cacheStorage ! CacheActor.ForceSnapshot

    @JMXBeanOperation
    def dropCache: Unit = cacheStorage ! Cleanup
  }

  override def jmxExposer(cacheStorage: ActorRef, handler: StreamHandler[PositionData]) = new Exposer(cacheStorage, handler)
}
