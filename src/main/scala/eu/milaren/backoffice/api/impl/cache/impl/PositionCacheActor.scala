/*
 * Holds position data in an actor built on CacheActor, folding each SetPosition event into the
 * current PositionData through updateState. Any other event type is logged and leaves the state as
 * it was. The companion builds Props and reads the persistence mode from configuration.
 */
package eu.milaren.backoffice.api.impl.cache.impl

import akka.actor.{ActorRef, Props}
import akka.persistence.Recovery
import com.typesafe.config.Config
import eu.milaren.backoffice.api.impl.cache.{CacheActor, PersistenceMode}
import eu.milaren.backoffice.api.impl.cache.CacheActor.Evt
import eu.milaren.backoffice.api.model.{Asset, Timestamped}
import eu.milaren.backoffice.api.model.InstrumentGroup.OptionGroupRepository
import eu.milaren.backoffice.api.model.risk.PositionData
import eu.milaren.monitor.client.Indicator

class PositionCacheActor(val id: String,
                         val supervisor: ActorRef,
                         val persistenceMode: PersistenceMode,
                         val cacheIndicator: Option[Indicator],
                         val recoveryStrategy: Recovery)
  extends CacheActor[PositionData] {

  import PositionCacheActor._

  /**
   * Both state and lastState start from PositionData.empty, so a cache with nothing recovered
   * holds no positions.
   */
  override var state: PositionData = PositionData.empty
  override var lastState: PositionData = PositionData.empty

  override protected def updateState(s: PositionData, event: Evt) = event match {
    case SetPosition(legalEntity, account, asset, optionGroupProvider, position) =>
      s.setPosition(legalEntity, account, asset, optionGroupProvider, position)
    // Unknown events return s unchanged rather than failing, so replaying them leaves the data
    // intact.
    case x =>
      logger.warn(s"Unmatched message $x")
      s
  }
}

object PositionCacheActor {
  /**
   * One timestamped amount keyed by legal entity, account and asset; the option group repository
   * is passed straight to setPosition.
   */
  case class SetPosition(legalEntity: String,
                         account: String,
                         asset: Asset,
                         optionGroupProvider: OptionGroupRepository,
                         position: Timestamped[BigDecimal]) extends Evt

  /**
   * Curried so config can be applied once, leaving a factory that takes the remaining per-actor
   * arguments.
   */
  def props(config: Config)
           (id: String, supervisor: ActorRef, cacheIndicator: Option[Indicator], recovery: Recovery) =
    Props(new PositionCacheActor(id, supervisor, PersistenceMode.fromConfig(config), cacheIndicator, recovery))
}
