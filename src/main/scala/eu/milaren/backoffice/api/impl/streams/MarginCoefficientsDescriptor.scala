/*
 * Turns margin coefficient messages from a stream into requests to a cache actor and hands the
 * actor's reply back as the stream's current MarginCoefficientData. handleMessage parses one
 * message into an asset and its optional values and asks the cache with SetCoefficients. withCache
 * then narrows the untyped reply, and finalizeSnapshot asks the same actor to save a snapshot in
 * the same way. A nested JMX bean lets operators read the coefficients for one asset, force a
 * snapshot or clear the cache.
 */
package eu.milaren.backoffice.api.impl.streams

import java.util.concurrent.TimeUnit

import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import com.velnelio.commons.utils.text.PrettyPrinting.PP
import com.google.gson.JsonObject
import com.typesafe.scalalogging.StrictLogging
import com.udojava.jmx.wrapper.{JMXBean, JMXBeanOperation, JMXBeanParameter}
import eu.milaren.backoffice.api.impl.Utils.{AssetInterner, RichJsonObject, intern}
import eu.milaren.backoffice.api.impl._
import eu.milaren.backoffice.api.impl.cache.CacheActor
import eu.milaren.backoffice.api.impl.cache.CacheActor.Cleanup
import eu.milaren.backoffice.api.impl.cache.impl.MarginCoefficientsCacheActor.SetCoefficients
import eu.milaren.backoffice.api.model.Asset.{Currency, Symbol}
import eu.milaren.backoffice.api.model.risk._
import eu.milaren.backoffice.api.model.Asset

import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future}

private[impl] object MarginCoefficientsDescriptor extends DataStreamDescriptor[MarginCoefficientData] with StrictLogging {
  /**
   * Every ask below fails with a timeout if the cache actor has not replied within 10 seconds.
   */
  implicit private val t: Timeout = Timeout(Duration(10, TimeUnit.SECONDS))

  override def path: String = "api/v2.0/streams/margin_coefficients"

  override def id: String = "margin coefficients"

  override def emptyData = MarginCoefficientData.empty

  override def handleMessage(
      cacheStorage: ActorRef,
      currentData: MarginCoefficientData,
      messageType: String,
      message: JsonObject
  )(implicit ec: ExecutionContext): Future[MarginCoefficientData] = {
    logger.trace(s"Margin coefficients message was received ${message.toString}")

    messageType match {
      case "margin_coeff" =>
        // A symbolId wins over currency: a message carrying both becomes a Symbol, and only a
        // message without symbolId is read as a Currency.
        val asset: Asset = if (message.has("symbolId")) {
          Symbol(message.string("symbolId").intern)
        } else {
          Currency(message.string("currency").intern)
        }
        val negative = message.optDecimal("neg")
        val positive = message.optDecimal("pos")
        val price = message.optDecimal("price")
        // Gson returns null for an absent key, so a missing usePortfolioMargin flag reads as false
        // instead of failing.
        val usePortfolioMargin = Option(message.get("usePortfolioMargin")).exists(_.getAsBoolean)
        withCache(cacheStorage ? SetCoefficients(intern(asset), negative, positive, price, usePortfolioMargin))
    }
  }

  /**
   * The ask pattern yields Future[Any]. Any reply that is not MarginCoefficientData becomes a
   * failed future whose message includes that reply.
   */
  private def withCache[T](f: Future[T])(implicit ec: ExecutionContext): Future[MarginCoefficientData] = {
    f.flatMap {
      case coefficients: MarginCoefficientData =>
        Future successful coefficients
      case unsupported =>
        Future failed new Exception(s"Unsupported response $unsupported")
    }
  }

  override def finalizeSnapshot(cacheStorage: ActorRef, data: MarginCoefficientData)(
      implicit ec: ExecutionContext
  ): Future[MarginCoefficientData] = {
    withCache(cacheStorage ? CacheActor.SaveSnapshot)
  }

  @JMXBean
  class Exposer(cacheStorage: ActorRef, handler: StreamHandler[MarginCoefficientData])
      extends JmxExposer(handler) {

    @JMXBeanOperation
    def queryCurrencyCoefficients(@JMXBeanParameter(name = "currency") currency: String): String = {
      queryData { data =>
        pp"${data.coefficientsFor(Asset.Currency(currency))}"
      }
    }

    @JMXBeanOperation
    def queryInstrumentCoefficients(@JMXBeanParameter(name = "symbol") symbol: String): String = {
      queryData { data =>
        pp"${data.coefficientsFor(Asset.Symbol(symbol))}"
      }
    }

    /**
     * Both operations send without waiting for a reply, so they return before the cache actor has
     * acted.
     */
    @JMXBeanOperation
    def forceSnapshot: Unit = cacheStorage ! CacheActor.ForceSnapshot

    @JMXBeanOperation
    def dropCache: Unit = cacheStorage ! Cleanup
  }
  override def jmxExposer(cacheStorage: ActorRef, handler: StreamHandler[MarginCoefficientData]) = new Exposer(cacheStorage, handler)
}
