/*
 * Turns leverage-rate stream messages into commands for a cache actor and returns the cache's
 * reply as the new leverage-rate data. handleMessage picks a command by message type and asks the
 * actor. withCache accepts only a LeverageRateData reply and fails the future for any other reply.
 * finalizeSnapshot asks the same actor to save a snapshot in the same way. A JMX bean reads
 * current data through the handler and sends snapshot and cleanup commands to the actor without
 * waiting for a reply.
 */
package eu.milaren.backoffice.api.impl.streams

import java.util.concurrent.TimeUnit

import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import com.google.gson.JsonObject
import com.typesafe.scalalogging.StrictLogging
import com.udojava.jmx.wrapper.{JMXBean, JMXBeanOperation, JMXBeanParameter}
import eu.milaren.backoffice.api.impl.Utils._
import eu.milaren.backoffice.api.impl.cache.CacheActor.{Cleanup, ForceSnapshot, SaveSnapshot}
import eu.milaren.backoffice.api.impl.cache.impl.LeverageRatesCacheActor.{RemoveAccountRate, RemoveSymbol, SetAccountRate, SetDefaultCurrencyRate, SetDefaultRate, SetSymbolLeverage}
import eu.milaren.backoffice.api.impl.{DataStreamDescriptor, JmxExposer, StreamHandler}
import eu.milaren.backoffice.api.model.Asset.{Currency, Symbol}
import eu.milaren.backoffice.api.model.risk.{LeverageRateData, LeverageRates}

import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future}

private[impl] object LeverageRatesDescriptor extends DataStreamDescriptor[LeverageRateData]
  with StrictLogging {

  def path: String = "api/v2.0/streams/leverage_rates"

  def id: String = "leverage rates"

  def emptyData: LeverageRateData = LeverageRateData.empty

  /**
   * currentData is not read: the result is whatever state the cache actor sends back. A message
   * type outside the five cases below throws a MatchError before any ask is sent.
   */
  def handleMessage(cacheStorage: ActorRef, currentData: LeverageRateData, messageType: String, message: JsonObject)
                   (implicit ec: ExecutionContext): Future[LeverageRateData] = {
    logger.trace(s"Laverage rate message was received ${message.toString}")

    messageType match {
      case "default_leverage_rate" =>
        withCache(cacheStorage ? SetDefaultRate(
          symbolType = intern(message.string("symbolType")),
          rate = message.decimal("rate"),
          rateShort = message.optDecimal("rateShort")
        ))
      case "default_currency_leverage_rate" =>
        withCache(cacheStorage ? SetDefaultCurrencyRate(
          currency = intern(message.string("currency")),
          rate = message.decimal("rate"),
          rateShort = message.optDecimal("rateShort")
        ))
      // Unlike the default rates, both the long and short rate are optional here.
      case "symbol_leverage" =>
        withCache(cacheStorage ? SetSymbolLeverage(
          symbolType = intern(message.string("symbolType")),
          leverageRate = message.optDecimal("rate"),
          leverageRateShort = message.optDecimal("rateShort"),
          symbolId = intern(message.string("symbolId"))
        ))
      // Unlike the other cases, symbolId is passed without intern.
      case "symbol_removed" =>
        withCache(cacheStorage ? RemoveSymbol(
          symbolId = message.string("symbolId")
        ))
      // For example, rate 5 with no rateShort gives (Some(5), None), which falls to the second
      // case and sends RemoveAccountRate.
      case "leverage_rate" =>
        (intern(message.string("accountId")),
          intern(message.string("symbolType")),
          (message.optDecimal("rate"), message.optDecimal("rateShort"))) match {

          case (account, symbolType, (Some(rate), Some(rateShort))) =>
            withCache(cacheStorage ? SetAccountRate(account, symbolType, rate, rateShort))
          // a missing long or short rate removes the account rate
          case (account, symbolType, _) =>
            withCache(cacheStorage ? RemoveAccountRate(account, symbolType))
        }
    }
  }

  /**
   * data is not used; the finished snapshot is taken from the actor's reply to SaveSnapshot.
   */
  override def finalizeSnapshot(cacheStorage: ActorRef, data: LeverageRateData)
                               (implicit ec: ExecutionContext): Future[LeverageRateData] = {
    withCache(cacheStorage ? SaveSnapshot)
  }

  /**
   * An ask reply is typed Any, so the match keeps only LeverageRateData and names any other reply
   * in the failure. An ask timeout fails f itself and passes through flatMap unchanged.
   */
  private def withCache[T](f: Future[T])(implicit ec: ExecutionContext): Future[LeverageRateData] = {
    f.flatMap {
      case value: LeverageRateData =>
        Future.successful(value)
      case other =>
        Future.failed(new Exception(s"Unsupported response $other"))
    }
  }

  @JMXBean
  class Exposer(cacheStorage: ActorRef, handler: StreamHandler[LeverageRateData])
    extends JmxExposer[LeverageRateData](handler) {

    @JMXBeanOperation
    def queryCurrencyRate(@JMXBeanParameter(name = "account") account: String,
                          @JMXBeanParameter(name = "currency") currency: String): String = {
      // The currency string is wrapped in Currency before lookup, and both rates are printed as
      // "Long: x, Short: y".
      queryData { data =>
        data.rateFor(account, Currency(currency)) match {
          case Some(LeverageRates(rate, rateShort)) => s"Long: $rate, Short: $rateShort"
          case None => "No leverage rates"
        }
      }
    }

    @JMXBeanOperation
    def queryLeverageRate(@JMXBeanParameter(name = "account") account: String,
                          @JMXBeanParameter(name = "symbol") symbol: String): String = {
      queryData { data =>
        data.rateFor(account, Symbol(symbol)) match {
          case Some(LeverageRates(rate, rateShort)) => s"Long: $rate, Short: $rateShort"
          case None => "No leverage rates"
        }
      }
    }

    /**
     * Uses tell rather than ask, so the call returns at once and the JMX caller sees no outcome.
     */
    @JMXBeanOperation
    def forceSnapshot: Unit = cacheStorage ! ForceSnapshot

    @JMXBeanOperation
    def dropCache: Unit = cacheStorage ! Cleanup
  }

  def jmxExposer(cacheStorage: ActorRef, handler: StreamHandler[LeverageRateData]) = new Exposer(cacheStorage, handler)

  /**
   * Implicit timeout for every ask above; a reply slower than ten seconds fails the future with an
   * AskTimeoutException.
   */
  private implicit val t: Timeout = new Timeout(Duration(10, TimeUnit.SECONDS))
}
