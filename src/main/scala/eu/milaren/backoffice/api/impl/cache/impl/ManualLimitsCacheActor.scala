/*
 * Keeps manual limit data as the state of a cache actor built on CacheActor, with limits set per
 * account and asset, plus default limits per asset. Each SetLimits or SetDefaultLimits event is
 * folded into the current ManualLimitData by updateState, which hands the work to that data's own
 * setters. The companion's props builds the actor, reading the persistence mode from config.
 */
package eu.milaren.backoffice.api.impl.cache.impl

import akka.actor.{ActorRef, Props}
import com.typesafe.config.Config
import eu.milaren.backoffice.api.impl.cache.impl.ManualLimitsCacheActor._
import eu.milaren.backoffice.api.impl.cache.{CacheActor, PersistenceMode}
import eu.milaren.backoffice.api.model.Asset
import eu.milaren.backoffice.api.model.risk.ManualLimitData
import eu.milaren.backoffice.api.model.risk.ManualLimitData.Mode
import eu.milaren.monitor.client.Indicator

class ManualLimitsCacheActor(
    val id: String,
    val supervisor: ActorRef,
    val persistenceMode: PersistenceMode,
    val cacheIndicator: Option[Indicator],
    val recoveryStrategy: akka.persistence.Recovery
) extends CacheActor[ManualLimitData] {

  /**
   * Both the current and the last state begin as ManualLimitData.empty.
   */
  override var state     = ManualLimitData.empty
  override var lastState = ManualLimitData.empty

  /**
   * Returns the updated data for either limit event; any other event is logged as a warning and s
   * comes back unchanged.
   */
  override protected def updateState(s: ManualLimitData, event: CacheActor.Evt): ManualLimitData =
    event match {
      case SetLimits(account, asset, negative, positive, mode) => s.setLimits(account, asset, negative, positive, mode)
      case SetDefaultLimits(asset, negative, positive, mode)   => s.setDefaultLimits(asset, negative, positive, mode)
      case _ =>
        logger.warn(s"Unmatched message $event")
        s
    }
}

object ManualLimitsCacheActor {
  case class SetLimits(
      account: String,
      asset: Asset,
      negative: Option[BigDecimal],
      positive: Option[BigDecimal],
      mode: Mode
  ) extends CacheActor.Evt

  case class SetDefaultLimits(
      asset: Asset,
      negative: Option[BigDecimal],
      positive: Option[BigDecimal],
      mode: Mode
  ) extends CacheActor.Evt

  /**
   * Config comes first so a partly applied props can be passed on; PersistenceMode.fromConfig runs
   * each time an actor is created, because Props takes the constructor by name.
   */
  def props(config: Config)(
      id: String,
      supervisor: ActorRef,
      cacheIndicator: Option[Indicator],
      recovery: akka.persistence.Recovery
  ): Props =
    Props(new ManualLimitsCacheActor(id, supervisor, PersistenceMode.fromConfig(config), cacheIndicator, recovery))
}
