/*
 * Keeps a cache of cross-rate data as an actor whose state changes only through two events,
 * setting or removing a currency's rate. The companion's curried props takes the config first and
 * the actor's identity, supervisor, indicator and recovery later. The class applies each event to
 * the current state in updateState.
 */
package eu.milaren.backoffice.api.impl.cache.impl

import akka.actor.{ActorRef, Props}
import akka.persistence.Recovery
import com.typesafe.config.Config
import eu.milaren.backoffice.api.impl.cache.impl.CrossrateStreamCacheActor.{RemoveRate, SetRate}
import eu.milaren.backoffice.api.impl.cache.{CacheActor, PersistenceMode}
import eu.milaren.backoffice.api.model.CrossRateData
import eu.milaren.monitor.client.Indicator

object CrossrateStreamCacheActor {
  case class SetRate(currency: String, rate: BigDecimal) extends CacheActor.Evt
  case class RemoveRate(currency: String) extends CacheActor.Evt

  /**
   * Props takes its creator by name, so the persistence mode is read from the config each time an
   * actor is created.
   */
  def props(config: Config)(
    id: String,
    supervisor: ActorRef,
    cacheIndicator: Option[Indicator],
    recovery: Recovery
  ): Props =
    Props(
      new CrossrateStreamCacheActor(
        id = id,
        supervisor = supervisor,
        persistenceMode = PersistenceMode.fromConfig(config),
        cacheIndicator = cacheIndicator,
        recoveryStrategy = recovery
      )
    )
}

class CrossrateStreamCacheActor(
  val id: String,
  val supervisor: ActorRef,
  val persistenceMode: PersistenceMode,
  val cacheIndicator: Option[Indicator],
  val recoveryStrategy: Recovery
) extends CacheActor[CrossRateData] {
  /**
   * Both the state and the last state start empty.
   */
  override var state: CrossRateData = CrossRateData.empty
  override var lastState: CrossRateData = CrossRateData.empty

  override protected def updateState(s: CrossRateData, event: CacheActor.Evt): CrossRateData = event match {
    case SetRate(currency, rate) =>
      s.setRate(currency, rate)

    case RemoveRate(currency) =>
      s.removeRate(currency)

    // Any other event is logged and the state is returned unchanged, so a foreign event leaves the
    // cache intact.
    case unknownEvent =>
      logger.warn(s"Unmatched message $unknownEvent")
      s
  }
}
