/*
 * Keeps per-user ATP permission flags as cache state that is rebuilt by folding events. Each Set
 * event carries a user and a boolean, and updateState applies it to the current AtpPermissionData.
 * The companion object defines these events, and its props builds the actor with the persistence
 * mode taken from configuration.
 */
package eu.milaren.backoffice.api.impl.cache.impl

import akka.actor.{ActorRef, Props}
import akka.persistence.Recovery
import com.typesafe.config.Config
import eu.milaren.backoffice.api.impl.cache.CacheActor.Evt
import eu.milaren.backoffice.api.impl.cache.{CacheActor, PersistenceMode}
import eu.milaren.backoffice.api.model.permissions.AtpPermissionData
import eu.milaren.monitor.client.Indicator

class AtpPermissionsCacheActor(val id: String, val supervisor: ActorRef,
                               val persistenceMode: PersistenceMode,
                               val cacheIndicator: Option[Indicator],
                               val recoveryStrategy: Recovery)
  extends CacheActor[AtpPermissionData] {

  import AtpPermissionsCacheActor._

  /**
   * Both the current and the last state start empty until events are applied.
   */
  override var state: AtpPermissionData = AtpPermissionData.empty

  override var lastState: AtpPermissionData = AtpPermissionData.empty

  /**
   * Returns the result of the matching setter on s, so the caller decides where the new value is
   * stored.
   */
  override protected def updateState(s: AtpPermissionData, event: Evt): AtpPermissionData =
    event match {
      case SetChooseBrokerAccount(user, permission) => s.setChooseBrokerAccount(user, permission)
      case SetViewOtherUserTrades(user, permission) => s.setViewOtherUserTrades(user, permission)
      case SetUseMAM(user, permission) => s.setUseMAM(user, permission)
      case SetUseAccountReport(user, permission) => s.setUseAccountReport(user, permission)
      case SetViewTestOptions(user, permission) => s.setViewTestOptions(user, permission)
      // Events of any other type are only logged, and s comes back unchanged.
      case x =>
        logger.warn(s"Unmatched message $x")
        s
    }
}

object AtpPermissionsCacheActor {

  case class SetChooseBrokerAccount(user: String, permission: Boolean) extends Evt

  case class SetViewOtherUserTrades(user: String, permission: Boolean) extends Evt

  case class SetUseMAM(user: String, permission: Boolean) extends Evt

  case class SetUseAccountReport(user: String, permission: Boolean) extends Evt

  case class SetViewTestOptions(user: String, permission: Boolean) extends Evt

  /**
   * Config sits in its own parameter list, so props(config) can be fixed once and applied later to
   * each id, supervisor, indicator and recovery.
   */
  def props(config: Config)(id: String, supervisor: ActorRef, cacheIndicator: Option[Indicator], recovery: Recovery): Props =
    Props(new AtpPermissionsCacheActor(id, supervisor,
      PersistenceMode.fromConfig(config), cacheIndicator, recovery))
}
