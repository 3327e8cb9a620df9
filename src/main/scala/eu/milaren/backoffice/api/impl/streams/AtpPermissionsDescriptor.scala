/*
 * Turns "atp_permission" stream messages into per-user permission updates held by a cache actor.
 * handleMessage picks a Set command from the message's permission field and asks the cache actor
 * with it. withCache then accepts only an AtpPermissionData reply as the new stream data, so the
 * actor, not this object, holds the state. finalizeSnapshot asks the same actor to save a
 * snapshot. The Exposer lets JMX read a user's permissions from the handler's data and send
 * snapshot or cleanup commands.
 */
package eu.milaren.backoffice.api.impl.streams

import java.util.concurrent.TimeUnit

import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import com.google.gson.JsonObject
import com.typesafe.scalalogging.StrictLogging
import com.udojava.jmx.wrapper.{JMXBean, JMXBeanOperation, JMXBeanParameter}
import eu.milaren.backoffice.api.impl.Utils.{RichJsonObject, StringInterner, intern}
import eu.milaren.backoffice.api.impl._
import eu.milaren.backoffice.api.impl.cache.CacheActor.{Cleanup, ForceSnapshot, SaveSnapshot}
import eu.milaren.backoffice.api.impl.cache.impl.AtpPermissionsCacheActor._
import eu.milaren.backoffice.api.model.permissions.AtpPermissionData

import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future}

private[impl] object AtpPermissionsDescriptor extends DataStreamDescriptor[AtpPermissionData] with StrictLogging {
  override def path = "api/v2.0/streams/atp_permissions"
  override def id: String = "atp permissions"
  override def emptyData: AtpPermissionData = AtpPermissionData.empty

  /**
   * Bounds every ask to the cache actor at 10 seconds; a slower reply fails the returned future
   * instead of leaving it pending.
   */
  private implicit val t: Timeout = new Timeout(Duration.create(10, TimeUnit.SECONDS))

  override def handleMessage(cacheStorage: ActorRef, currentData: AtpPermissionData, messageType: String, message: JsonObject)(implicit ec: ExecutionContext): Future[AtpPermissionData] = {
    logger.trace(s"Atp permission message was received ${message.toString}")

    messageType match {
      case "atp_permission" =>
        // The user id is read once and reused by whichever permission command is chosen below.
        val user = intern(message.string("userId"))
        message.string("permission") match {
          case "choose_broker_account" =>
            // Each known permission maps to one cache command carrying the boolean from "value",
            // e.g. permission "use_mam" with value true asks SetUseMAM(user, true).
            withCache(cacheStorage ? SetChooseBrokerAccount(user, message.boolean("value")))
          case "view_other_user_trades" =>
            withCache(cacheStorage ? SetViewOtherUserTrades(user, message.boolean("value")))
          case "use_mam" =>
            withCache(cacheStorage ? SetUseMAM(user, message.boolean("value")))
          case "use_account_report" =>
            withCache(cacheStorage ? SetUseAccountReport(user, message.boolean("value")))
          case "show_test_atp_options" =>
            withCache(cacheStorage ? SetViewTestOptions(user, message.boolean("value")))
          case _ =>
            // An unrecognised permission name keeps the current data and sends nothing to the
            // cache.
            Future.successful(currentData)
        }
    }
  }

  override def finalizeSnapshot(cacheStorage: ActorRef, data: AtpPermissionData)(implicit ec: ExecutionContext): Future[AtpPermissionData] =
    // The result is whatever data the actor replies with after saving; the data argument is not
    // used.
    withCache(cacheStorage ? SaveSnapshot)

  // The cache actor replies with its updated data; anything else is a failure
  private def withCache[T](f: Future[T])(implicit ec: ExecutionContext): Future[AtpPermissionData] = {
    // The ask future is untyped, so the reply is checked at runtime and any other reply becomes a
    // failed future naming it.
    f flatMap {
      case data: AtpPermissionData => Future successful data
      case x => Future failed new Exception(s"Unsupported response $x")
    }
  }

  @JMXBean
  class Exposer(cacheStorage: ActorRef, handler: StreamHandler[AtpPermissionData]) extends JmxExposer[AtpPermissionData](handler) {
    @JMXBeanOperation
    def queryAtpPermissions(@JMXBeanParameter(name = "user") user: String) = queryData { data =>
      // Builds a two-line text from the user's choose-broker-account and view-other-user-trades
      // flags.
      val permissions = data.permissionsFor(user)
      s"Choose broker account: ${permissions.chooseBrokerAccount}\n" +
        s"View other user trades: ${permissions.viewOtherUserTrades}"
    }

    @JMXBeanOperation
    def forceSnapshot: Unit = cacheStorage ! ForceSnapshot

    @JMXBeanOperation
    def dropCache: Unit = cacheStorage ! Cleanup
  }

  override def jmxExposer(cacheStorage: ActorRef, handler: StreamHandler[AtpPermissionData]): Exposer =
    new Exposer(cacheStorage, handler)
}
