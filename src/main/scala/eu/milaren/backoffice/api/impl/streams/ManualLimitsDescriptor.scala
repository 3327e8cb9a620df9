/*
 * Turns manual-limit stream messages into commands for a cache actor and exposes the cached limits
 * over JMX. handleMessage picks the asset kind from the message type, reads optional negative and
 * positive limits and a mode, then asks the actor to set account or default limits. The actor's
 * reply becomes the new stream data. finalizeSnapshot asks the same actor to save a snapshot.
 * Exposer reads the current data through queryData and sends snapshot and cleanup messages to that
 * actor. Every ask shares the ten-second implicit timeout at the bottom of the object.
 */
package eu.milaren.backoffice.api.impl.streams

import java.util.concurrent.TimeUnit.SECONDS

import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import com.google.gson.JsonObject
import com.typesafe.scalalogging.StrictLogging
import com.udojava.jmx.wrapper.{JMXBean, JMXBeanOperation, JMXBeanParameter}
import eu.milaren.backoffice.api.impl.Utils.{AssetInterner, RichJsonObject, StringInterner, intern}
import eu.milaren.backoffice.api.impl.cache.CacheActor.{Cleanup, ForceSnapshot, SaveSnapshot}
import eu.milaren.backoffice.api.impl.cache.impl.ManualLimitsCacheActor.{SetDefaultLimits, SetLimits}
import eu.milaren.backoffice.api.impl.{DataStreamDescriptor, JmxExposer, StreamHandler}
import eu.milaren.backoffice.api.model.Asset
import eu.milaren.backoffice.api.model.risk.{ManualLimitData, ManualLimits}
import eu.milaren.backoffice.api.model.risk.ManualLimitData.{Mode, Strict, UpperCap}

import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future}

private[impl] object ManualLimitsDescriptor
  extends DataStreamDescriptor[ManualLimitData]
    with StrictLogging {

  override def path: String = "api/v2.0/streams/limits"

  override def id: String = "manual limits"

  override def emptyData: ManualLimitData = ManualLimitData.empty

  override def handleMessage(cacheStorage: ActorRef,
                             currentData: ManualLimitData,
                             messageType: String,
                             message: JsonObject)
                            (implicit ec: ExecutionContext): Future[ManualLimitData] = {
    logger.trace(s"Manual limits message was received $message")

    messageType match {
      // Any other message type goes to the last case, which returns currentData unchanged and
      // never contacts the actor.
      case "limit" | "fx_limit" | "option_group_limit" |
           "default_limit" | "default_fx_limit" | "default_option_group_limit" =>

        val asset: Asset = messageType match {
          case "limit" | "default_limit" =>
            Asset.Symbol(intern(message.string("symbolId")))

          case "fx_limit" | "default_fx_limit" =>
            Asset.Currency(intern(message.string("currency")))

          case "option_group_limit" | "default_option_group_limit" =>
            Asset.OptionGroup(intern(message.string("optionGroupId")))
        }
        // Both the id string and the built Asset go through intern before being placed in the
        // command.
        val internedAsset = intern(asset)

        // Each side is optional and passed to the actor as an Option, so one side can be set while
        // the other is left empty.
        val negativeLimit = message.optDecimal("negativeLim")
        val positiveLimit = message.optDecimal("positiveLim")

        val mode: Mode =
          // The comparison is exact and case-sensitive: only "upper_cap" gives UpperCap, while
          // "strict", "UPPER_CAP" or any other value gives Strict.
          if (message.string("mode") == "upper_cap") {
            UpperCap
          } else {
            Strict
          }

        // Account-level types also read accountId and send SetLimits. Default types send
        // SetDefaultLimits without an account.
        messageType match {
          case "limit" | "fx_limit" | "option_group_limit" =>
            val account = intern(message.string("accountId"))
            withCache(cacheStorage ? SetLimits(account, internedAsset, negativeLimit, positiveLimit, mode))

          case "default_limit" | "default_fx_limit" | "default_option_group_limit" =>
            withCache(cacheStorage ? SetDefaultLimits(internedAsset, negativeLimit, positiveLimit, mode))
        }

      case _ =>
        Future.successful(currentData)
    }
  }

  override def finalizeSnapshot(cacheStorage: ActorRef, data: ManualLimitData)
                               (implicit ec: ExecutionContext): Future[ManualLimitData] =
    withCache(cacheStorage ? SaveSnapshot)

  /**
   * ask yields an untyped future. A ManualLimitData reply passes through, and any other reply
   * fails the future with that reply in the message. An ask timeout is already a failure, so it
   * skips the flatMap and propagates unchanged.
   */
  private def withCache[T](f: Future[T])(implicit ec: ExecutionContext) =
    f flatMap {
      case x: ManualLimitData =>
        Future.successful(x)

      case x =>
        Future.failed(new Exception(s"Unsupported response $x"))
    }

  @JMXBean
  class Exposer(cacheStorage: ActorRef, handler: StreamHandler[ManualLimitData])
    extends JmxExposer[ManualLimitData](handler) {

    private def printLimit(limit: Option[BigDecimal]): String =
      // toPlainString avoids exponent notation: a limit stored as 1E+3 prints as "1000", and None
      // prints "no limit".
      limit.map(_.bigDecimal.toPlainString).getOrElse("no limit")

    private def queryLimits(fn: ManualLimitData => ManualLimits): String = {
      queryData { data =>
        fn(data) match {
          // When both sides are None, the output is "No limits" whatever the mode. When only one
          // side is None, that side prints as "no limit".
          case ManualLimits(None, None, _) =>
            "No limits"

          case ManualLimits(negative, positive, mode) =>
            s"Negative: ${printLimit(negative)}, " +
            s"Positive: ${printLimit(positive)}, " +
            s"Mode: $mode"
        }
      }
    }

    @JMXBeanOperation
    def queryCurrencyLimits(@JMXBeanParameter(name = "account") account: String,
                            @JMXBeanParameter(name = "currency") currency: String): String =
      queryLimits(_.limitsFor(account, Asset.Currency(currency)))

    @JMXBeanOperation
    def querySymbolLimits(@JMXBeanParameter(name = "account") account: String,
                          @JMXBeanParameter(name = "symbol") symbol: String): String =
      queryLimits(_.limitsFor(account, Asset.Symbol(symbol)))

    @JMXBeanOperation
    def queryOptionGroupLimits(@JMXBeanParameter(name = "account") account: String,
                               @JMXBeanParameter(name = "optionGroupId") optionGroupId: String): String =
      queryLimits(_.limitsFor(account, Asset.OptionGroup(optionGroupId)))

    /**
     * Both operations use tell, so they return as soon as the message is sent and report nothing
     * about the result.
     */
    @JMXBeanOperation
    def forceSnapshot: Unit =
      cacheStorage ! ForceSnapshot

    @JMXBeanOperation
    def dropCache: Unit =
      cacheStorage ! Cleanup
  }

  override def jmxExposer(cacheStorage: ActorRef, handler: StreamHandler[ManualLimitData]): Exposer =
    new Exposer(cacheStorage, handler)

  /**
   * This is the implicit timeout picked up by every ask in this object. If the actor does not
   * reply within ten seconds, the future fails.
   */
  private implicit val t: Timeout = Timeout(Duration.create(10, SECONDS))
}
