/*
 * Feeds "margin_coeff" stream messages into a cache actor that keeps per-currency rates, and
 * returns the actor's updated CrossRateData as the stream's data. handleMessage sets or removes a
 * currency's rate depending on whether the "neg" decimal is present, asking the actor with a
 * 10-second timeout. withCache rejects any reply that isn't CrossRateData. The Exposer reads rates
 * and cross rates from the handler's data for JMX and sends snapshot and cleanup commands to the
 * same actor.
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
import eu.milaren.backoffice.api.impl.Utils.RichJsonObject
import eu.milaren.backoffice.api.impl._
import eu.milaren.backoffice.api.impl.cache.CacheActor.{Cleanup, ForceSnapshot, SaveSnapshot}
import eu.milaren.backoffice.api.impl.cache.impl.CrossrateStreamCacheActor.{RemoveRate, SetRate}
import eu.milaren.backoffice.api.model.CrossRateData

import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future}

private[impl] object CrossrateStreamDescriptor extends DataStreamDescriptor[CrossRateData] with StrictLogging {
  override def path = "api/v2.0/streams/margin_coefficients"
  override def id: String = "crossrates"
  override def emptyData: CrossRateData = CrossRateData.empty

  private implicit val t: Timeout = new Timeout(Duration.create(10, TimeUnit.SECONDS))

  override def handleMessage(cacheStorage: ActorRef, currentData: CrossRateData, messageType: String, message: JsonObject)(implicit ec: ExecutionContext): Future[CrossRateData] = {
    logger.trace(s"Crossrate message was received ${message.toString}")

    messageType match {
      case "margin_coeff" =>
        // Messages without a currency are ignored and the current data is kept unchanged.
        if (message has "currency") {
          val currency = message string "currency"
          // A missing rate removes the currency from the cache
          message optDecimal "neg" match {
            case Some(value) =>
              // E.g. currency "EUR" with neg 1.1 asks SetRate("EUR", 1.1); the currency string is
              // interned only on this path, not on removal.
              withCache(cacheStorage ? SetRate(currency.intern(), value))
            case None =>
              withCache(cacheStorage ? RemoveRate(currency))
          }
        } else {
          Future successful currentData
        }
    }
  }

  override def finalizeSnapshot(cacheStorage: ActorRef, data: CrossRateData)(implicit ec: ExecutionContext): Future[CrossRateData] =
    // The result is the data the actor replies with after saving; the data argument is not used.
    withCache(cacheStorage ? SaveSnapshot)

  // The cache actor replies with its updated data; anything else is a failure
  private def withCache[T](f: Future[T])(implicit ec: ExecutionContext): Future[CrossRateData] = {
    // The ask future is untyped, so the reply is matched at runtime and any other reply becomes a
    // failed future naming it.
    f flatMap {
      case data: CrossRateData => Future successful data
      case x => Future failed new Exception(s"Unsupported response $x")
    }
  }

  @JMXBean
  class Exposer(cacheStorage: ActorRef, handler: StreamHandler[CrossRateData]) extends JmxExposer[CrossRateData](handler) {
    @JMXBeanOperation
    def currencyRates() = queryData { data =>
      // Pretty-prints the whole currency-rate collection through the pp interpolator.
      pp"${data.currencyRates}"
    }

    @JMXBeanOperation
    def crossRate(@JMXBeanParameter(name = "from") from: String, @JMXBeanParameter(name = "to") to: String) = queryData { data =>
      // Computes the rate from one currency to the other out of the current data and pretty-prints
      // the result.
      pp"${data.crossRate(from, to)}"
    }

    @JMXBeanOperation
    def forceSnapshot: Unit = cacheStorage ! ForceSnapshot

    @JMXBeanOperation
    def dropCache: Unit = cacheStorage ! Cleanup
  }

  override def jmxExposer(cacheStorage: ActorRef, handler: StreamHandler[CrossRateData]): Exposer =
    new Exposer(cacheStorage, handler)
}
