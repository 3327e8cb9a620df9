/*
 * Keeps per-user permission flags in an immutable map, where every setter returns a new instance
 * and leaves the receiver unchanged. Each setter goes through one shared helper. The helper
 * applies a single field change to the user's current flags, removes the user when every flag ends
 * up false, and otherwise stores the value interned. Users missing from the map read as all-false.
 */
package eu.milaren.backoffice.api.model.permissions

import com.google.common.collect.Interners
import eu.milaren.backoffice.api.impl.Utils.intern

case class AtpPermissions(chooseBrokerAccount: Boolean,
                          viewOtherUserTrades: Boolean,
                          useMAM: Boolean,
                          useAccountReport: Boolean,
                          viewTestOptions: Boolean)

trait AtpPermissionData {
  /**
   * Returns the all-false value for users that are not stored.
   */
  def permissionsFor(user: String): AtpPermissions

  def setChooseBrokerAccount(user: String, permission: Boolean): AtpPermissionData

  def setViewOtherUserTrades(user: String, permission: Boolean): AtpPermissionData

  def setUseMAM(user: String, permission: Boolean): AtpPermissionData

  def setUseAccountReport(user: String, permission: Boolean): AtpPermissionData

  def setViewTestOptions(user: String, permission: Boolean): AtpPermissionData
}

object AtpPermissionData {
  /**
   * A weak interner lets equal flag sets share one instance without keeping unused ones alive.
   */
  private implicit val Interner = Interners.newWeakInterner[AtpPermissions]()

  /**
   * This all-false value is returned for unknown users and is what modify compares against to
   * decide on removal.
   */
  private val EmptyPermissions = intern(AtpPermissions(chooseBrokerAccount = false, viewOtherUserTrades = false, useMAM = false, useAccountReport = false, viewTestOptions = false))

  private case class Impl(values: Map[String, AtpPermissions]) extends AtpPermissionData {
    override def permissionsFor(user: String): AtpPermissions =
      values.getOrElse(user, EmptyPermissions)

    // Users left with no permissions are dropped from the map; others are stored interned
    private def modify(user: String, fn: AtpPermissions => AtpPermissions): Impl = {
      // Example: for an absent user, setUseMAM(true) stores useMAM=true; a later setUseMAM(false)
      // makes the flags equal EmptyPermissions, so the entry is dropped.
      val newPermissions = fn(permissionsFor(user))
      // This is structural case-class equality, so a fresh all-false copy matches too.
      if (newPermissions == EmptyPermissions) copy(values = values - user)
      else copy(values = values + (user -> intern(newPermissions)))
    }

    override def setChooseBrokerAccount(user: String, permission: Boolean): Impl =
      modify(user, _.copy(chooseBrokerAccount = permission))

    override def setViewOtherUserTrades(user: String, permission: Boolean): Impl =
      modify(user, _.copy(viewOtherUserTrades = permission))

    override def setUseMAM(user: String, permission: Boolean): Impl =
      modify(user, _.copy(useMAM = permission))

    override def setUseAccountReport(user: String, permission: Boolean): Impl =
      modify(user, _.copy(useAccountReport = permission))

    override def setViewTestOptions(user: String, permission: Boolean): Impl =
      modify(user, _.copy(viewTestOptions = permission))
  }

  /**
   * Starting point, with no users stored.
   */
  def empty: AtpPermissionData = Impl(Map.empty)
}
