package eu.milaren.backoffice.api.model.permissions

import java.lang.Enum

// should be overriden by an enum of permission levels supported
trait PermissionLevel

object PermissionLevel {
  /**
   * Order is the Java enum declaration order, with later constants as higher levels. permits means
   * at or above required. restrict returns the lower of the two.
   */
  implicit class PermissionLevelExt[V <: Enum[V] with PermissionLevel](val permission: V) extends AnyVal {

    /** Checks if a requested permission level is satisfied with the permission */
    def permits(required: V): Boolean = permission.compareTo(required) >= 0

    /** Truncates the permission to a certain level */
    def restrict(other: V): V = if (permission.compareTo(other) <= 0) permission else other
  }
}
