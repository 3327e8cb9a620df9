/*
 * Handles the account permissions stream as a singleton object. Each "account_permission" message
 * yields a user id, an account id and a permission level, which are sent to a cache actor as
 * SetPermission. The actor's reply is checked by withCache to be AccountPermissionData and becomes
 * the new stream state. Snapshots are finalized the same way with SaveSnapshot. A nested JMX bean
 * exposes a lookup for one user-and-account pair, plus commands to force a snapshot and clear the
 * cache.
 */
package eu.milaren.backoffice.api.impl.streams

import java.util.concurrent.TimeUnit
import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import com.google.gson.JsonObject
import com.typesafe.scalalogging.StrictLogging
import com.udojava.jmx.wrapper._
import eu.milaren.backoffice.api.impl.Utils._
import eu.milaren.backoffice.api.impl._
import eu.milaren.backoffice.api.impl.cache.CacheActor.{Cleanup, ForceSnapshot, SaveSnapshot}
import eu.milaren.backoffice.api.impl.cache.impl.AccountPermissionsCacheActor.SetPermission
import eu.milaren.backoffice.api.model.permissions.AccountPermissionLevel
import eu.milaren.backoffice.api.model.permissions.AccountPermissionData
import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.Duration

private[impl] object AccountPermissionsDescriptor extends DataStreamDescriptor[AccountPermissionData] with StrictLogging {
  /**
   * Ten seconds per ask to the cache actor; a slower reply fails the future with Akka's
   * AskTimeoutException.
   */
  implicit private val t: Timeout = Timeout(Duration.create(10, TimeUnit.SECONDS))

  override def path = "api/v2.0/streams/account_permissions"

  override def id = "account permissions"

  override def emptyData = AccountPermissionData.empty

  override def handleMessage(cacheStorage: ActorRef,
                             currentData: AccountPermissionData,
                             messageType: String,
                             message: JsonObject)(implicit ec: ExecutionContext) = {
    logger.trace(s"Account permission message was received ${message.toString}")
    messageType match {
      case "account_permission" =>
        val user = intern(message.string("userId"))
        val account = intern(message.string("accountId"))

        // The raw permission text passes through AccountPermissionLevel.fromString before it is
        // sent, so the actor receives a level value rather than a string.
        withCache(
          cacheStorage ? SetPermission(
            user,
            account,
            AccountPermissionLevel.fromString(message.string("permission"))))
    }
  }

  override def finalizeSnapshot(cacheStorage: ActorRef, data: AccountPermissionData)(implicit ec: ExecutionContext) = {
    // The data argument is not sent; the result is the cache actor's reply to SaveSnapshot.
    withCache(cacheStorage ? SaveSnapshot)
  }

  // The cache actor replies with the updated data
  private def withCache[T](f: Future[T])(implicit ec: ExecutionContext) = f flatMap {
    case m: AccountPermissionData => Future successful m
    // Any reply other than AccountPermissionData fails the future, with the reply shown in the
    // exception message.
    case other                    => Future failed new Exception(s"Unsupported response $other")
  }

  override def jmxExposer(cacheStorage: ActorRef,
                          handler: StreamHandler[AccountPermissionData]) =
    new Exposer(cacheStorage, handler)

  @JMXBean
  class Exposer(cacheStorage: ActorRef, handler: StreamHandler[AccountPermissionData])
    extends JmxExposer[AccountPermissionData](handler) {
    @JMXBeanOperation
    def queryAccountPermission(
      @JMXBeanParameter(name = "user") user: String,
      @JMXBeanParameter(name = "account") account: String): String = queryData {
      // Reads through queryData and returns the toString of permissionFor for this user and
      // account pair.
      _.permissionFor(user, account).toString
    }
    /**
     * Fire-and-forget tell: the JMX operation returns before the cache actor handles
     * ForceSnapshot.
     */
    @JMXBeanOperation
    def forceSnapshot: Unit = cacheStorage ! ForceSnapshot

    @JMXBeanOperation
    def dropCache: Unit = cacheStorage ! Cleanup
  }
}
