/*
 * Keeps a cache of permission levels keyed by user and account, held as AccountPermissionData in a
 * CacheActor. The state changes only through events: SetPermission records one level, and any
 * other event is logged and leaves the state unchanged. Props are built in two steps, with the
 * config fixing the persistence mode before the remaining arguments are supplied.
 */
package eu.milaren.backoffice.api.impl.cache.impl

import akka.actor.{ActorRef, Props}
import akka.persistence.Recovery
import com.typesafe.config.Config
import eu.milaren.backoffice.api.impl.cache.CacheActor.Evt
import eu.milaren.backoffice.api.impl.cache._
import eu.milaren.backoffice.api.model.permissions.{AccountPermissionData, AccountPermissionLevel}
import eu.milaren.monitor.client.Indicator

object AccountPermissionsCacheActor {

  /**
   * Event that records one level for a single user and account pair.
   */
  case class SetPermission(user: String, account: String, permission: AccountPermissionLevel) extends Evt

  /**
   * Curried so the config can be applied once, leaving a function of the id, supervisor, indicator
   * and recovery.
   */
  def props(config: Config)(id: String,
                            supervisor: ActorRef,
                            cacheIndicator: Option[Indicator],
                            recovery: Recovery): Props =
    Props(new AccountPermissionsCacheActor(id, supervisor, PersistenceMode.fromConfig(config),
      cacheIndicator, recovery))
}

class AccountPermissionsCacheActor(override val id: String,
                                   override val supervisor: ActorRef,
                                   override val persistenceMode: PersistenceMode,
                                   override val cacheIndicator: Option[Indicator],
                                   override val recoveryStrategy: Recovery)
  extends CacheActor[AccountPermissionData] {

  /**
   * Both state and lastState start from AccountPermissionData.empty.
   */
  override var state: AccountPermissionData = AccountPermissionData.empty

  override var lastState: AccountPermissionData = AccountPermissionData.empty

  /**
   * An unmatched event is not treated as an error; s is returned as it is.
   */
  override protected def updateState(s: AccountPermissionData, event: Evt): AccountPermissionData = event match {
    case AccountPermissionsCacheActor.SetPermission(user, account, permission) =>
      s.setPermission(user, account, permission)
    case _ =>
      logger.warn(s"Unmatched message $event")
      s
  }
}
