/*
 * Keeps a cache of leverage rates: default rates per symbol type and per currency, per-symbol
 * leverage, and per-account rates. Each update event defined in the companion is handed to
 * updateState, which applies it to the given LeverageRateData through the matching
 * LeverageRateData method and returns the result. The companion's props fixes the config first and
 * leaves the per-actor arguments for later.
 */
package eu.milaren.backoffice.api.impl.cache.impl

import akka.actor.{ActorRef, Props}
import akka.persistence.Recovery
import com.typesafe.config.Config
import eu.milaren.backoffice.api.impl.cache.CacheActor.Evt
import eu.milaren.backoffice.api.impl.cache.impl.LeverageRatesCacheActor._
import eu.milaren.backoffice.api.impl.cache.{CacheActor, PersistenceMode}
import eu.milaren.backoffice.api.model.risk.LeverageRateData
import eu.milaren.monitor.client.Indicator

class LeverageRatesCacheActor(
  val id: String,
  val supervisor: ActorRef,
  val persistenceMode: PersistenceMode,
  val cacheIndicator: Option[Indicator],
  val recoveryStrategy: Recovery
) extends CacheActor[LeverageRateData] {
  /**
   * Both fields start from LeverageRateData.empty, so the cache holds no rates until an event is
   * applied.
   */
  override var state: LeverageRateData = LeverageRateData.empty
  override var lastState: LeverageRateData = LeverageRateData.empty

  /**
   * The result is built only from s and event and does not read the state fields; the caller
   * decides what to keep.
   */
  override protected def updateState(s: LeverageRateData, event: Evt): LeverageRateData = {
    event match {
      case SetDefaultRate(symbolType, rate, rateShort) =>
        s.setDefaultRate(symbolType, rate, rateShort)
      case SetDefaultCurrencyRate(currency, rate, rateShort) =>
        s.setDefaultCurrencyRate(currency, rate, rateShort)
      case SetSymbolLeverage(symbolId, symbolType, leverageRate, leverageRateShort) =>
        s.setSymbolLeverage(symbolId, symbolType, leverageRate, leverageRateShort)
      case RemoveSymbol(symbolId) =>
        s.removeSymbol(symbolId)
      case SetAccountRate(account, symbolType, rate, rateShort) =>
        s.setAccountRate(account, symbolType, rate, rateShort)
      case RemoveAccountRate(account, symbolType) =>
        s.removeAccountRate(account, symbolType)
      // Any other Evt is logged and s comes back unchanged, so an unknown event leaves the rates
      // intact.
      case _ =>
        logger.warn(s"Unmatched message $event")
        s
    }
  }
}

object LeverageRatesCacheActor {
  case class SetDefaultRate(symbolType: String, rate: BigDecimal, rateShort: Option[BigDecimal]) extends Evt
  case class SetDefaultCurrencyRate(currency: String, rate: BigDecimal, rateShort: Option[BigDecimal]) extends Evt
  /**
   * Both leverage values are optional here, while SetAccountRate requires both the long and the
   * short rate.
   */
  case class SetSymbolLeverage(symbolId: String, symbolType: String, leverageRate: Option[BigDecimal],
                               leverageRateShort: Option[BigDecimal]) extends Evt
  case class RemoveSymbol(symbolId: String) extends Evt
  case class SetAccountRate(account: String, symbolType: String, rate: BigDecimal, rateShort: BigDecimal) extends Evt
  case class RemoveAccountRate(account: String, symbolType: String) extends Evt

  /**
   * Props evaluates its creator by name, so PersistenceMode.fromConfig is read again each time an
   * actor is created from these Props.
   */
  def props(config: Config)(
    id: String,
    supervisor: ActorRef,
    cacheIndicator: Option[Indicator],
    recovery: Recovery
  ): Props = Props(
    new LeverageRatesCacheActor(id, supervisor, PersistenceMode.fromConfig(config), cacheIndicator, recovery)
  )
}
