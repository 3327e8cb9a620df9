/*
 * Caches market-data feed permissions, holding per-group defaults and per-user entries, in an
 * actor built on the shared CacheActor base. Each event case class in the companion is applied to
 * a FeedPermissionData value by updateState, which returns the next state. The companion's props
 * reads the persistence mode from configuration and takes the other constructor values per actor.
 */
package eu.milaren.backoffice.api.impl.cache.impl

import akka.actor._
import akka.persistence._
import com.typesafe.config.Config
import eu.milaren.backoffice.api.impl.cache._
import eu.milaren.backoffice.api.model.permissions.MarketDataPermissionLevel.MarketDataPermissionLevel
import eu.milaren.backoffice.api.model.permissions.FeedPermissionData
import eu.milaren.monitor.client.Indicator

class FeedPermissionsCacheActor(val id: String, val supervisor: ActorRef, val persistenceMode: PersistenceMode, val cacheIndicator: Option[Indicator], val recoveryStrategy: Recovery)
  extends CacheActor[FeedPermissionData] {

  import eu.milaren.backoffice.api.impl.cache.impl.FeedPermissionsCacheActor._

  /**
   * Both values start empty, so a new actor holds no defaults and no user entries until events are
   * applied.
   */
  override var state: FeedPermissionData = FeedPermissionData.empty
  override var lastState: FeedPermissionData = FeedPermissionData.empty

  override protected def updateState(s: FeedPermissionData, event: CacheActor.Evt): FeedPermissionData = event match {
    case SetDefaultPermission(marketDataGroup, feedPermission) => s.setDefaultPermission(marketDataGroup, feedPermission)

    case RemoveDefaultPermission(marketDataGroup) => s.removeDefaultPermission(marketDataGroup)

    // The event carries the user ID last, but FeedPermissionData takes it first, so the fields are
    // reordered here.
    case SetUserPermission(marketDataGroup, feedPermission, userId) => s.setUserPermission(userId, marketDataGroup, feedPermission)

    case RemoveUserPermission(marketDataGroup, userId) => s.removeUserPermission(userId, marketDataGroup)

    // Any other event is logged and the state is returned unchanged.
    case m => logger.warn(s"Unmatched message $m")
      s

  }

}

object FeedPermissionsCacheActor {

  case class SetDefaultPermission(marketDataGroup: String, feedPermission: MarketDataPermissionLevel) extends CacheActor.Evt

  case class SetUserPermission(marketDataGroup: String, feedPermission: MarketDataPermissionLevel, userId: String) extends CacheActor.Evt

  case class RemoveDefaultPermission(marketDataGroup: String) extends CacheActor.Evt

  case class RemoveUserPermission(marketDataGroup: String, userId: String) extends CacheActor.Evt

  /**
   * Curried, so binding the config once gives a factory that takes the remaining per-actor
   * arguments.
   */
  def props(config: Config)(id: String, supervisor: ActorRef, cacheIndicator: Option[Indicator], recovery: Recovery): Props =
    Props(new FeedPermissionsCacheActor(id, supervisor, PersistenceMode.fromConfig(config), cacheIndicator, recovery))

}
