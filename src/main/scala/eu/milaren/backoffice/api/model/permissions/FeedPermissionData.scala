/*
 * Holds market-data feed permissions as an immutable value: a default level for each market data
 * group, plus per-user overrides of those defaults. Each setter and remover returns a new instance
 * with the change applied and leaves the receiver untouched, so callers must keep the returned
 * value. Instances start from empty. getResultUserPermissions combines the two layers, and a
 * user's own level for a group wins over the default.
 */
package eu.milaren.backoffice.api.model.permissions

import eu.milaren.backoffice.api.model.permissions.MarketDataPermissionLevel.MarketDataPermissionLevel

trait FeedPermissionData {
  def setDefaultPermission(
    marketDataGroup: String,
    feedPermission: MarketDataPermissionLevel
  ): FeedPermissionData

  def removeDefaultPermission(
    marketDataGroup: String
  ): FeedPermissionData

  def setUserPermission(
    userId: String,
    marketDataGroup: String,
    feedPermission: MarketDataPermissionLevel
  ): FeedPermissionData

  def removeUserPermission(
    userId: String,
    marketDataGroup: String
  ): FeedPermissionData

  def getResultUserPermissions(
    userId: String
  ): Map[String, MarketDataPermissionLevel]

  def getDefaultPermissions: Map[String, MarketDataPermissionLevel]

  def getUserPermissions(userId: String): Map[String, MarketDataPermissionLevel]
}

object FeedPermissionData {
  /**
   * Maps a group to its default level, and a user id to that user's group overrides; a user with
   * no overrides remaining has no entry here.
   */
  private case class Impl(
    defaults: Map[String, MarketDataPermissionLevel],
    usersPermissions: Map[String, Map[String, MarketDataPermissionLevel]]
  ) extends FeedPermissionData {
    override def setDefaultPermission(
      marketDataGroup: String,
      feedPermission: MarketDataPermissionLevel
    ): FeedPermissionData = copy(defaults = defaults.updated(marketDataGroup, feedPermission))

    override def removeDefaultPermission(
      marketDataGroup: String
    ): FeedPermissionData = copy(defaults = defaults - marketDataGroup)

    override def setUserPermission(
      userId: String,
      marketDataGroup: String,
      feedPermission: MarketDataPermissionLevel
    ): FeedPermissionData = copy(usersPermissions = usersPermissions.updated(
      userId,
      usersPermissions.getOrElse(userId, Map.empty).updated(marketDataGroup, feedPermission)
    ))

    override def removeUserPermission(
      userId: String,
      marketDataGroup: String
    ): FeedPermissionData = {
      val userPermissions = usersPermissions.getOrElse(userId, Map.empty) - marketDataGroup
      // Drops the user's entry once their last override is gone, so no empty inner map is ever
      // stored; removing an unknown user or group gives an instance with the same content.
      if (userPermissions.isEmpty) {
        copy(usersPermissions = usersPermissions - userId)
      } else {
        copy(usersPermissions = usersPermissions.updated(
          userId,
          userPermissions
        ))
      }
    }

    override def getResultUserPermissions(
      userId: String
    ): Map[String, MarketDataPermissionLevel] = {
      val userPermissions: Map[String, MarketDataPermissionLevel] = usersPermissions
        .getOrElse(userId, Map.empty)

      // Takes defaults only for groups the user does not override. For example, defaults
      // {a→delayed, b→delayed} and overrides {a→realtime} give {a→realtime, b→delayed}.
      val diffs: Map[String, MarketDataPermissionLevel] = defaults.keySet
        .diff(userPermissions.keySet)
        .map { k => k -> defaults(k) }
        .toMap

      userPermissions ++ diffs
    }

    override def getDefaultPermissions: Map[String, MarketDataPermissionLevel] = defaults

    override def getUserPermissions(
      userId: String
    ): Map[String, MarketDataPermissionLevel] = usersPermissions.getOrElse(userId, Map.empty)
  }

  def empty: FeedPermissionData = Impl(Map.empty, Map.empty)
}
