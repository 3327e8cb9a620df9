/*
 * Holds per-account settings in an actor built on CacheActor, starting from an empty
 * AccountSettingData in both state and lastState. updateState folds each event into that value:
 * SetSettingsFor stores an account's legal entity, routing tags and three check flags, and
 * RemoveSettingsFor drops the account. The companion defines both events and a curried props
 * factory that reads the persistence mode from configuration first.
 */
package eu.milaren.backoffice.api.impl.cache.impl

import akka.actor.{ActorRef, Props}
import akka.persistence.Recovery
import com.typesafe.config.Config
import eu.milaren.backoffice.api.impl.cache.CacheActor.Evt
import eu.milaren.backoffice.api.impl.cache.{CacheActor, PersistenceMode}
import eu.milaren.backoffice.api.impl.cache.impl.AccountSettingsCacheActor.{RemoveSettingsFor, SetSettingsFor}
import eu.milaren.backoffice.api.model.AccountSettingData
import eu.milaren.monitor.client.Indicator

class AccountSettingsCacheActor(val id: String, val supervisor: ActorRef, val persistenceMode: PersistenceMode,
                                val cacheIndicator: Option[Indicator], val recoveryStrategy: Recovery)
  extends CacheActor[AccountSettingData] {

  override var state: AccountSettingData = AccountSettingData.empty
  override var lastState: AccountSettingData = AccountSettingData.empty

  /**
   * Returns a new value built from s and the event, passing fields by name so the three Boolean
   * flags can't be swapped by position.
   */
  override protected def updateState(s: AccountSettingData, event: Evt): AccountSettingData = event match {
    case SetSettingsFor(
      account,
      legalEntity,
      preorderMarginCheck,
      routingTags,
      navViolationCheck,
      strictOrderMarginPolicy
    ) =>
      s.setSettingsFor(
        account = account,
        legalEntity = legalEntity,
        preorderMarginCheck = preorderMarginCheck,
        routingTags = routingTags,
        navViolationCheck = navViolationCheck,
        strictOrderMarginPolicy = strictOrderMarginPolicy
      )
    case RemoveSettingsFor(account) => s.removeSettingsFor(account)
    // Any other event is only logged, and the state comes back unchanged rather than failing the
    // update.
    case _ =>
      logger.warn(s"Unmatched message $event")
      s
  }
}

object AccountSettingsCacheActor {

  case class SetSettingsFor(
    account: String,
    legalEntity: String,
    preorderMarginCheck: Boolean,
    routingTags: Set[String],
    navViolationCheck: Boolean,
    strictOrderMarginPolicy: Boolean
  ) extends Evt
  case class RemoveSettingsFor(account: String) extends Evt

  /**
   * Curried so the config can be applied once, leaving a function of id, supervisor, indicator and
   * recovery for each actor created.
   */
  def props(config: Config)
           (id: String, supervisor: ActorRef, cacheIndicator: Option[Indicator], recovery: Recovery): Props = {
    Props(new AccountSettingsCacheActor(id, supervisor, PersistenceMode.fromConfig(config), cacheIndicator, recovery))
  }
}
