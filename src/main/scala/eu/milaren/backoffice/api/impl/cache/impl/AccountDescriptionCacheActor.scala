/*
 * Keeps account descriptions as actor state, keyed by user and account, and changes them only
 * through two events: setting a description and removing one. The companion builds Props with the
 * persistence mode read from config. updateState applies each event to the given data and returns
 * the result.
 */
package eu.milaren.backoffice.api.impl.cache.impl

import akka.actor.{ActorRef, Props}
import akka.persistence.Recovery
import com.typesafe.config.Config
import eu.milaren.backoffice.api.impl.cache.{CacheActor, PersistenceMode}
import CacheActor.Evt
import eu.milaren.backoffice.api.model.AccountDescriptionData
import eu.milaren.monitor.client.Indicator

object AccountDescriptionCacheActor {
  /**
   * Curried so that config can be bound once and the other parameters supplied for each cache
   * instance; the persistence mode is read from config on every call.
   */
  def props(config: Config)(id: String, supervisor: ActorRef, cacheIndicator: Option[Indicator], recovery: Recovery) =
    Props(
      new AccountDescriptionCacheActor(
        id,
        supervisor,
        PersistenceMode.fromConfig(config),
        cacheIndicator,
        recovery
      )
    )
  case class SetDescriptionFor(user: String, account: String, description: String) extends Evt
  case class RemoveDescriptionFor(user: String, account: String) extends Evt
}

class AccountDescriptionCacheActor(
  val id: String,
  val supervisor: ActorRef,
  val persistenceMode: PersistenceMode,
  val cacheIndicator: Option[Indicator],
  val recoveryStrategy: Recovery
) extends CacheActor[AccountDescriptionData] {
  import AccountDescriptionCacheActor._

  override var state       = AccountDescriptionData.empty
  override var lastState   = AccountDescriptionData.empty
  override protected def updateState(s: AccountDescriptionData, event: Evt) = event match {
    case SetDescriptionFor(user, account, description) =>
      s.setDescriptionFor(user, account, description)

    case RemoveDescriptionFor(user, account) =>
      s.removeDescriptionFor(user, account)

    // Any other event is logged and the state is returned unchanged, so an unknown event does not
    // fail the actor.
    case x =>
      logger.warn(s"Unmatched message $x")
      s
  }
}
