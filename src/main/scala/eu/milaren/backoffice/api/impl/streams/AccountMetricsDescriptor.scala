/*
 * Defines the account metrics data stream. Each incoming "metrics" JSON message is turned into
 * four decimal figures for one account, all stamped with one shared time, and sent to a cache
 * actor. The cache actor's reply becomes the new stream data. Every exchange with the cache uses
 * ask and then withCache, which accepts only an AccountMetricData reply. Snapshot finalization
 * follows the same ask-and-check path with SaveSnapshot. A nested JMX bean lets operators read one
 * account's metrics, force a snapshot or clear the cache.
 */
package eu.milaren.backoffice.api.impl.streams

import java.util.concurrent.TimeUnit
import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.Duration
import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import com.google.gson.JsonObject
import com.typesafe.scalalogging.StrictLogging
import com.udojava.jmx.wrapper._
import eu.milaren.backoffice.api.impl.Utils._
import eu.milaren.backoffice.api.impl._
import eu.milaren.backoffice.api.impl.cache.CacheActor.{Cleanup, ForceSnapshot, SaveSnapshot}
import eu.milaren.backoffice.api.impl.cache.impl.AccountMetricsCacheActor.SetMetricsFor
import eu.milaren.backoffice.api.model.{AccountMetricData, AccountMetrics, Timestamped}

private[impl] class AccountMetricsDescriptor extends DataStreamDescriptor[AccountMetricData] with StrictLogging {
  /**
   * Bounds every ask to the cache actor in this descriptor. A reply later than ten seconds fails
   * the returned future with Akka's AskTimeoutException instead of leaving it pending.
   */
  implicit private val t: Timeout = Timeout(Duration.create(10, TimeUnit.SECONDS))

  override def path = "api/v2.0/streams/metrics"

  override def id = "account metrics"

  override def emptyData = AccountMetricData.empty

  protected def currentTimestamp: Long = Timestamped.currentTimestamp

  override def handleMessage(cacheStorage: ActorRef,
                             currentData: AccountMetricData,
                             messageType: String,
                             message: JsonObject)(implicit ec: ExecutionContext) = {
    logger.trace(s"Account metrics message was received ${message.toString}")
    messageType match {
      case "metrics" =>
        val account = intern(message.string("accountId"))
        val nav = message.decimal("netAssetValue")
        val requiredMargin = message.decimal("requiredMargin")
        val marginUtilization = message.decimal("marginUtilization")
        val freeMoney = message.decimal("freeMoney")
        // Read once per message, so all four Timestamped values of one update carry the same
        // instant rather than four slightly different ones.
        val timestamp = currentTimestamp

        // The returned future holds whatever the cache actor replies after applying SetMetricsFor,
        // checked by withCache; currentData plays no part in building the result.
        withCache(
          cacheStorage ? SetMetricsFor(
            account,
            Timestamped.canonical(nav, timestamp),
            Timestamped.canonical(requiredMargin, timestamp),
            Timestamped.canonical(marginUtilization, timestamp),
            Timestamped.canonical(freeMoney, timestamp)))
    }
  }

  override def finalizeSnapshot(cacheStorage: ActorRef, data: AccountMetricData)(implicit ec: ExecutionContext) = {
    // Only the SaveSnapshot command is sent, and the data argument is not included. The finalized
    // data is the cache actor's reply, which must again be AccountMetricData.
    withCache(cacheStorage ? SaveSnapshot)
  }

  // The cache actor replies with the updated data
  private def withCache[T](f: Future[T])(implicit ec: ExecutionContext) = f flatMap {
    case m: AccountMetricData => Future successful m
    // Any other reply, for example a bare acknowledgement, becomes a failed future whose message
    // includes the reply's toString.
    case other                => Future failed new Exception(s"Unsupported response $other")
  }

  override def jmxExposer(cacheStorage: ActorRef, handler: StreamHandler[AccountMetricData]) =
    new Exposer(cacheStorage, handler)

  @JMXBean
  class Exposer(cacheStorage: ActorRef, handler: StreamHandler[AccountMetricData]) extends
    JmxExposer[AccountMetricData](handler) {

    @JMXBeanOperation
    def queryMetrics(
      @JMXBeanParameter(name = "account") account: String): String =
      queryData { data =>
        data metricsFor account match {
          // Destructures the account's metrics into one readable line for the JMX console; an
          // unknown account yields the fixed text "No metrics".
          case Some(AccountMetrics(nav, requiredMargin, marginUtilization, freeMoney)) =>
            s"NAV = $nav, required margin = $requiredMargin, margin utilization = $marginUtilization, free money = $freeMoney"
          case None =>
            "No metrics"
        }
      }

    /**
     * Uses tell, not ask, so the JMX call returns at once without waiting for the snapshot to be
     * taken or for any reply.
     */
    @JMXBeanOperation
    def forceSnapshot: Unit = cacheStorage ! ForceSnapshot

    @JMXBeanOperation
    def dropCache: Unit = cacheStorage ! Cleanup
  }
}
