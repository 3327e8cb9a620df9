/*
 * Turns account stream messages into requests to a cache actor and exposes that cache over JMX. An
 * "account" message is parsed into settings fields and sent with ask as SetSettingsFor,
 * "account_archived" sends RemoveSettingsFor, and finalizing a snapshot asks for SaveSnapshot.
 * Each ask reply goes through withCache, which accepts only an AccountSettingData and fails the
 * future otherwise. The Exposer lets operators read one account's settings, force a snapshot or
 * clear the cache.
 */
package eu.milaren.backoffice.api.impl.streams

import java.util.concurrent.TimeUnit

import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import com.velnelio.commons.utils.text.PrettyPrinting._
import com.google.gson.JsonObject
import com.typesafe.scalalogging.StrictLogging
import com.udojava.jmx.wrapper.{JMXBean, JMXBeanOperation, JMXBeanParameter}
import eu.milaren.backoffice.api.impl.{DataStreamDescriptor, JmxExposer, StreamHandler}
import eu.milaren.backoffice.api.impl.cache.CacheActor
import eu.milaren.backoffice.api.impl.cache.CacheActor.Cleanup
import eu.milaren.backoffice.api.impl.cache.impl.AccountSettingsCacheActor.{RemoveSettingsFor, SetSettingsFor}
import eu.milaren.backoffice.api.model.AccountSettingData
import eu.milaren.backoffice.api.impl.Utils.RichJsonObject
import scala.collection.JavaConverters._
import scala.collection.immutable.Set
import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future}

private[impl] object AccountSettingsDescriptor extends DataStreamDescriptor[AccountSettingData] with StrictLogging {
  override def path = "api/v2.0/streams/accounts"
  override def id = "accounts"

  override def emptyData = AccountSettingData.empty
  /**
   * This 10-second timeout covers every ask in this object; a cache actor that does not reply in
   * time fails the returned future.
   */
  private implicit val t = Timeout(Duration.create(10, TimeUnit.SECONDS))
  override def handleMessage(cacheStorage: ActorRef,
                             currentData: AccountSettingData,
                             messageType: String,
                             message: JsonObject)(implicit ec: ExecutionContext ) = {
    logger.trace(s"Account settings message was received ${message.toString}")
    messageType match {
      case "account" =>
        val preorderMarginCheck = message.boolean("preorderMarginCheck")
        // Interning lets identical entity and account strings from many messages share one
        // instance in the cache.
        val legalEntity = message.string("legalEntity").intern()
        val account = message.string("id").intern()
        // A message without routingTags gets an empty set; each array element is read as a string
        // and interned.
        val routingTags =
          if (message.has("routingTags"))
            message.getAsJsonArray("routingTags").asScala.view.map(_.getAsString.intern()).toSet
          else Set.empty[String]
        // A missing field reads as false here, because Option of an absent Gson member is None.
        val navViolationCheck =
          Option(message.get("navViolationCheck")).exists(_.getAsBoolean)
        val strictOrderMarginPolicy =
          Option(message.get("strictOrderMarginPolicy")).exists(_.getAsBoolean)

        withCache(cacheStorage ? SetSettingsFor(
          account, legalEntity, preorderMarginCheck, routingTags,
          navViolationCheck, strictOrderMarginPolicy))
      case "account_archived" =>
        withCache(cacheStorage ? RemoveSettingsFor(message.string("id")))
    }
  }

  /**
   * The data argument is not used; the result is whatever snapshot data the cache actor replies
   * with.
   */
  override def finalizeSnapshot(cacheStorage: ActorRef, data: AccountSettingData)(
    implicit ec: ExecutionContext) =
    withCache(cacheStorage ? CacheActor.SaveSnapshot)

  // The cache actor answers with its updated data; anything else is treated as a failure
  private def withCache[T](f: Future[T])(implicit ec: ExecutionContext): Future[AccountSettingData] =
    f.flatMap {
      case x: AccountSettingData => Future.successful(x)
      case x => Future.failed(new Exception(s"Unsupported response $x"))
    }

  @JMXBean
  class Exposer(cacheStorage: ActorRef, handler: StreamHandler[AccountSettingData])
    extends JmxExposer[AccountSettingData](handler) {
    @JMXBeanOperation
    def querySettings(@JMXBeanParameter(name = "account") account: String): String =
      // Pretty-prints the settings that the current data holds for the given account.
      queryData(data => pp"${data.settingsFor(account)}")

    @JMXBeanOperation
    def forceSnapshot: Unit =
      // Sent with tell, so the operation returns at once without waiting for the snapshot.
      cacheStorage ! CacheActor.ForceSnapshot

    @JMXBeanOperation
    def dropCache: Unit =
      cacheStorage ! Cleanup
  }

  override def jmxExposer(cacheStorage: ActorRef,
                          handler: StreamHandler[AccountSettingData]): Exposer =
    new Exposer(cacheStorage, handler)
}
