/*
 * Holds settings per account in an immutable map, where each update returns a new
 * AccountSettingData and leaves the old one unchanged. Callers start from empty and chain
 * setSettingsFor and removeSettingsFor. Accounts with equal settings end up pointing at one shared
 * AccountSettings instance.
 */
package eu.milaren.backoffice.api.model

import com.google.common.collect.{Interner, Interners}

case class AccountSettings(legalEntity: String, preorderMarginCheck: Boolean, routingTags: Set[String],
                           navViolationCheck: Boolean, strictOrderMarginPolicy: Boolean)

trait AccountSettingData {
  def settingsFor(account: String): Option[AccountSettings]

  def settings: Map[String, AccountSettings]

  def setSettingsFor(account: String, legalEntity: String, preorderMarginCheck: Boolean, routingTags: Set[String], navViolationCheck: Boolean, strictOrderMarginPolicy: Boolean): AccountSettingData

  def removeSettingsFor(account: String): AccountSettingData
}

object AccountSettingData {

  // Equal settings are shared between accounts instead of being kept as separate copies
  private implicit val interner: Interner[AccountSettings] = Interners.newWeakInterner()

  private case class Impl(accounts: Map[String, AccountSettings]) extends AccountSettingData {
    override def settings: Map[String, AccountSettings] = accounts

    override def settingsFor(account: String): Option[AccountSettings] = accounts.get(account)

    override def setSettingsFor(account: String, legalEntity: String, preorderMarginCheck: Boolean, routingTags: Set[String],
                                navViolationCheck: Boolean, strictOrderMarginPolicy: Boolean):
    Impl = {
      // Interning uses case class equality, including the routingTags set contents, and the weak
      // interner lets an instance be collected once no map refers to it.
      val settings = interner.intern(AccountSettings(legalEntity, preorderMarginCheck, routingTags, navViolationCheck,
        strictOrderMarginPolicy))

      // An existing entry for the account is replaced, not merged.
      copy(accounts = accounts + (account -> settings))
    }

    /**
     * Removing an account that has no entry gives back an equal map and raises no error.
     */
    def removeSettingsFor(account: String): Impl = copy(accounts = accounts - account)
  }

  def empty: AccountSettingData = Impl(Map.empty)
}
