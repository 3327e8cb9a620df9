/*
 * Keeps a permission level for each user and account in an immutable nested map, keyed by user and
 * then by account. It answers lookups from that map and returns a new instance from each update.
 */
package eu.milaren.backoffice.api.model.permissions

import eu.milaren.backoffice.api.impl.Utils
import eu.milaren.backoffice.api.model.permissions.PermissionLevel.PermissionLevelExt

trait AccountPermissionData {
  def permissionFor(user: String, account: String): AccountPermissionLevel
  def visibleAccounts(user: String): Set[String]
  def tradingAccounts(user: String): Set[String]
  def setPermission(user: String, account: String, permission: AccountPermissionLevel): AccountPermissionData
}

object AccountPermissionData {
  /**
   * Starts with no users, so every lookup returns None and both account sets are empty.
   */
  def empty: AccountPermissionData = Impl(Map.empty)

  private case class Impl(values: Map[String, Map[String, AccountPermissionLevel]]) extends AccountPermissionData {
    import AccountPermissionLevel._

    override def permissionFor(user: String, account: String): AccountPermissionLevel =
      // A missing user or a missing account yields the None level from AccountPermissionLevel, not
      // an Option, so an absent entry reads the same as a revoked one.
      values.getOrElse(user, Map.empty)
        .getOrElse(account, None)

    override def visibleAccounts(user: String): Set[String] =
      // Since setPermission never stores None, each key here holds a level other than None.
      values.getOrElse(user, Map.empty)
        .keySet

    override def tradingAccounts(user: String): Set[String] =
      values.getOrElse(user, Map.empty)
        .view
        .collect {
          // Keeps only the accounts whose level permits CloseOnly.
          case (account, permissionLevel) if permissionLevel.permits(CloseOnly) => account
        }
        .toSet

    // Setting None removes the entry instead of storing it
    override def setPermission(user: String, account: String, permission: AccountPermissionLevel): AccountPermissionData =
      permission match {
        case None => copy(values = Utils.mmapRemove(values, user, account))
        case other => copy(values = Utils.mmapAdd(values, user, account, other))
      }
  }
}
