/*
 * Keeps cached margin figures per account as a CacheActor, supplying updateState, which turns the
 * current AccountMetricData and an Evt into the next state. The companion defines the one event
 * this cache understands and a props factory that reads the persistence mode from config.
 */
package eu.milaren.backoffice.api.impl.cache.impl

import akka.actor.{ActorRef, Props}
import akka.persistence.Recovery
import com.typesafe.config.Config
import eu.milaren.backoffice.api.impl.cache.CacheActor.Evt
import eu.milaren.backoffice.api.impl.cache.{CacheActor, PersistenceMode}
import eu.milaren.backoffice.api.model.{AccountMetricData, Timestamped}
import eu.milaren.monitor.client.Indicator

class AccountMetricsCacheActor(
  val id : String,
  val supervisor : ActorRef,
  val persistenceMode: PersistenceMode,
  val cacheIndicator : Option[Indicator],
  val recoveryStrategy : Recovery
) extends CacheActor[AccountMetricData] {
  import AccountMetricsCacheActor._

  /**
   * Both start from the empty value, so the state shows no metrics until the first SetMetricsFor
   * is applied.
   */
  override var state = AccountMetricData.empty
  override var lastState = AccountMetricData.empty

  override protected def updateState(s: AccountMetricData, event: Evt): AccountMetricData = event match {
    case SetMetricsFor(account, netAssetValue, requiredMargin, marginUtilization, freeMoney) =>
      s.setMetricsFor(account, netAssetValue, requiredMargin, marginUtilization, freeMoney)

    // Any other Evt is logged as a warning and returns s unchanged, so an unknown event does not
    // fail the update.
    case unmatched =>
      logger.warn(s"Unmatched message $unmatched")
      s
  }
}

object AccountMetricsCacheActor {
  /**
   * Each of the four figures carries its own timestamp, so one event may hold values of different
   * ages.
   */
  case class SetMetricsFor(account: String, 
                           netAssetValue: Timestamped[BigDecimal],
                           requiredMargin: Timestamped[BigDecimal],
                           marginUtilization: Timestamped[BigDecimal],
                           freeMoney : Timestamped[BigDecimal]) extends Evt
  
  /**
   * Curried so the config can be fixed once, leaving a function of the per-actor arguments;
   * because Props takes the constructor by name, the persistence mode is read again each time an
   * actor is created.
   */
  def props(config: Config)(id: String, supervisor : ActorRef, cacheIndicator: Option[Indicator], recovery: Recovery): Props =
    Props(new AccountMetricsCacheActor(id, supervisor,
      PersistenceMode.fromConfig(config),
      cacheIndicator,
      recovery
    ))
}
