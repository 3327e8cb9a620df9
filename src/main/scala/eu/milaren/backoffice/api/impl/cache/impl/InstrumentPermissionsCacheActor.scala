/*
 * Holds instrument permission data (defaults, per-account and per-user rules, and numbered
 * permission sets) as the state of a CacheActor. Changes arrive as Evt case classes from the
 * companion object. updateState applies each one by calling the InstrumentPermissionData method of
 * the same shape and returning the new value. The actor starts with empty data built from the
 * option group repository. props reads the persistence mode from config and supplies the other
 * constructor arguments.
 */
package eu.milaren.backoffice.api.impl.cache.impl

import akka.actor.{ActorRef, Props}
import akka.persistence.Recovery
import com.typesafe.config.Config
import eu.milaren.backoffice.api.impl.cache.CacheActor.Evt
import eu.milaren.backoffice.api.impl.cache.{CacheActor, PersistenceMode}
import eu.milaren.backoffice.api.model.InstrumentGroup.OptionGroupRepository
import eu.milaren.backoffice.api.model.permissions.InstrumentPermissionData
import eu.milaren.monitor.client.Indicator

/**
 * Event vocabulary and factory for the permissions cache; every case class here extends Evt so
 * updateState can accept it.
 */
object InstrumentPermissionsCacheActor {

  // Default
  case class SetDefaultPermissions(symbol: String, path: Vector[String], public: Boolean, canView: Boolean, canTrade: Boolean, shortEnabled: Boolean) extends Evt
  /**
   * Removal is keyed by the same symbol and path pair as SetDefaultPermissions, without its flags.
   */
  case class RemoveDefaultPermission(symbol: String, path: Vector[String]) extends Evt

  // Account symbol/path permissions
  case class SetAccountSymbolPermission(account: String, symbol: String, canTrade: Boolean, shortEnabled: Boolean) extends Evt

  /**
   * Unlike the symbol variant, this carries forceShortEnabled, passed unchanged to
   * setAccountPathPermission.
   */
  case class SetAccountPathPermission(account: String, path: Vector[String], canTrade: Boolean, forceShortEnabled: Boolean) extends Evt

  /**
   * The id is the same number used as setId by the permission set entry events below, e.g.
   * SetAccountPermissionSet("A1", 7) points A1 at set 7.
   */
  case class SetAccountPermissionSet(account: String, id: Int) extends Evt

  case class RemoveAccountPermissionSet(account: String) extends Evt

  case class RemoveAccountSymbolPermission(account: String, symbol: String) extends Evt

  case class RemoveAccountPathPermission(account: String, path: Vector[String]) extends Evt

  // User symbol/path permissions
  case class SetUserSymbolPermission(user: String, symbol: String, canView: Boolean, canTrade: Boolean) extends Evt

  case class SetUserPathPermission(user: String, path: Vector[String], canView: Boolean, canTrade: Boolean) extends Evt

  case class RemoveUserSymbolPermission(user: String, symbol: String) extends Evt

  case class RemoveUserPathPermission(user: String, path: Vector[String]) extends Evt

  /**
   * User counterpart of SetAccountPermissionSet, naming the set by setId.
   */
  case class SetUserPermissionSet(user: String, setId: Int) extends Evt

  case class RemoveUserPermissionSet(user: String) extends Evt

  // Permission sets
  case class SetSymbolPermissionSetEntry(setId: Int, symbol: String, canView: Boolean, canTrade: Boolean, shortEnabled: Boolean) extends Evt

  /**
   * Path-keyed twin of SetSymbolPermissionSetEntry with the same three flags.
   */
  case class SetPathPermissionSetEntry(setId: Int, path: Vector[String], canView: Boolean, canTrade: Boolean, shortEnabled: Boolean) extends Evt

  case class RemoveSymbolFromPermissionSet(setId: Int, symbol: String) extends Evt

  case class RemovePathFromPermissionSet(setId: Int, path: Vector[String]) extends Evt

  /**
   * Two parameter lists: config and repository can be fixed first, and the resulting function
   * later takes id, supervisor, indicator and recovery to produce Props.
   */
  def props(config: Config, optionGroupRepository: OptionGroupRepository)
           (id:String, supervisor: ActorRef, cacheIndicator: Option[Indicator], recovery: Recovery): Props =
    // Props takes the constructor by name, so a fresh actor is built with the mode parsed from
    // config whenever Akka instantiates it.
    Props(new InstrumentPermissionsCacheActor(id, supervisor, PersistenceMode.fromConfig(config), cacheIndicator, optionGroupRepository, recovery))
}

class InstrumentPermissionsCacheActor(
                                       val id: String,
                                       val supervisor: ActorRef,
                                       val persistenceMode: PersistenceMode,
                                       val cacheIndicator: Option[Indicator],
                                       optionGroupRepository: OptionGroupRepository,
                                       val recoveryStrategy: Recovery
) extends CacheActor[InstrumentPermissionData] {

  import InstrumentPermissionsCacheActor._

  /**
   * state and lastState both begin as InstrumentPermissionData.create on the same repository.
   */
  override var state: InstrumentPermissionData = InstrumentPermissionData.create(optionGroupRepository)
  override var lastState: InstrumentPermissionData = InstrumentPermissionData.create(optionGroupRepository)

  /**
   * Pure step from old state and event to new state; it never assigns to state itself. For
   * example, SetUserPermissionSet("u1", 3) returns s.setUserPermissionSet("u1", 3).
   */
  override protected def updateState(s: InstrumentPermissionData, event: CacheActor.Evt): InstrumentPermissionData = {
    event match {
      case SetDefaultPermissions(symbol, path, public, canView, canTrade, shortEnabled) =>
        s.setDefaultPermissions(symbol, path, public, canView, canTrade, shortEnabled)
      case RemoveDefaultPermission(symbol, path) =>
        s.removeDefaultPermissions(symbol, path)
      case SetAccountSymbolPermission(account, symbol, canTrade, shortEnabled) =>
        s.setAccountSymbolPermission(account, symbol, canTrade, shortEnabled)
      case SetAccountPathPermission(account, path, canTrade, forceShortEnabled) =>
        s.setAccountPathPermission(account, path, canTrade, forceShortEnabled)
      case SetAccountPermissionSet(account, id) =>
        s.setAccountPermissionSet(account, id)
      case RemoveAccountPermissionSet(account) =>
        s.removeAccountPermissionSet(account)
      case RemoveAccountSymbolPermission(account, symbol) =>
        s.removeAccountSymbolPermission(account, symbol)
      case RemoveAccountPathPermission(account, path) =>
        s.removeAccountPathPermission(account, path)
      case SetUserSymbolPermission(user, symbol, canView, canTrade) =>
        s.setUserSymbolPermission(user, symbol, canView, canTrade)
      case SetUserPathPermission(user, path, canView, canTrade) =>
        s.setUserPathPermission(user, path, canView, canTrade)
      case RemoveUserSymbolPermission(user, symbol) =>
        s.removeUserSymbolPermission(user, symbol)
      case RemoveUserPathPermission(user, path) =>
        s.removeUserPathPermission(user, path)
      case SetUserPermissionSet(user, setId) =>
        s.setUserPermissionSet(user, setId)
      case RemoveUserPermissionSet(user) =>
        s.removeUserPermissionSet(user)
      case SetSymbolPermissionSetEntry(setId, symbol, canView, canTrade, shortEnabled) =>
        s.setSymbolPermissionSetEntry(setId, symbol, canView, canTrade, shortEnabled)
      case RemoveSymbolFromPermissionSet(setId, symbol) =>
        s.removeSymbolFromPermissionSet(setId, symbol)
      case RemovePathFromPermissionSet(setId, path) =>
        s.removePathFromPermissionSet(setId, path)
      case SetPathPermissionSetEntry(setId, path, canView, canTrade, shortEnabled) =>
        s.setPathPermissionSetEntry(setId, path, canView, canTrade, shortEnabled)

      // Any other Evt is logged and returns s unchanged, so it causes no MatchError and leaves the
      // data as it was.
      case _ =>
        logger.warn(s"Unmatched message $event")
        s
    }
  }
}
