/*
 * Applies account-description stream messages to a cache actor and exposes the cached data over
 * JMX. handleMessage reads the user and account ids. It asks the cache to remove the description
 * when the value is null and to set it when the value is a string; any other value fails the
 * future. finalizeSnapshot asks the cache to save a snapshot. Each ask waits up to ten seconds and
 * must be answered with AccountDescriptionData, which becomes the new current data; any other
 * reply fails. The Exposer lets an operator read one description, force a snapshot or drop the
 * cache.
 */
package eu.milaren.backoffice.api.impl.streams

import java.util.concurrent.TimeUnit

import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import com.velnelio.commons.utils.text.PrettyPrinting._
import com.google.gson._
import com.typesafe.scalalogging.StrictLogging
import com.udojava.jmx.wrapper.{JMXBean, JMXBeanOperation, JMXBeanParameter}
import eu.milaren.backoffice.api.impl.Utils.RichJsonObject
import eu.milaren.backoffice.api.impl.cache.CacheActor.{Cleanup, ForceSnapshot, SaveSnapshot}
import eu.milaren.backoffice.api.impl.cache.impl.AccountDescriptionCacheActor.{RemoveDescriptionFor, SetDescriptionFor}
import eu.milaren.backoffice.api.impl.{DataStreamDescriptor, JmxExposer, StreamHandler}
import eu.milaren.backoffice.api.model.AccountDescriptionData

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}

private[impl] object AccountDescriptionDescriptor
  extends DataStreamDescriptor[AccountDescriptionData] with StrictLogging {

  override def path: String = "api/v2.0/streams/user_account_descriptions"

  override def id: String = "account descriptions"

  override def emptyData: AccountDescriptionData = AccountDescriptionData.empty

  override def handleMessage(
                              cacheStorage: ActorRef,
                              currentData: AccountDescriptionData,
                              messageType: String,
                              message: JsonObject
                            )(implicit ec: ExecutionContext): Future[AccountDescriptionData] = {
    logger.trace(s"Account description message was received ${message.toString}")

    // Only user_account_description is matched, so any other type throws a MatchError from this
    // method rather than returning a failed future.
    messageType match {
      case "user_account_description" =>
        // Ids are interned so that equal ids from many messages share one String instance.
        val user: String = message.string("userId").intern()
        val account: String = message.string("accountId").intern()
        message.get("description") match {
          case _: JsonNull => // removed
            withCache(cacheStorage ? RemoveDescriptionFor(user, account))
          case v: JsonPrimitive if v.isString =>
            withCache(cacheStorage ? SetDescriptionFor(user, account, v.getAsString))
          case _ =>
            Future.failed(new IllegalArgumentException("Invalid description value expected null or string"))
        }
    }
  }

  override def finalizeSnapshot(cacheStorage: ActorRef, data: AccountDescriptionData)(
    implicit ec: ExecutionContext
  ): Future[AccountDescriptionData] =
    withCache(cacheStorage ? SaveSnapshot)

  /**
   * Implicit timeout picked up by every ask in this object.
   */
  private implicit val t: Timeout = Timeout(Duration.create(10, TimeUnit.SECONDS))

  /**
   * Ask replies are untyped, so this match turns a reply that isn't AccountDescriptionData into a
   * failed future.
   */
  private def withCache[T](f: Future[T])(implicit ec: ExecutionContext): Future[AccountDescriptionData] =
    f.flatMap {
      case s: AccountDescriptionData =>
        Future.successful(s)
      case s =>
        Future.failed(new Exception(s"Unsupported response $s"))
    }

  def jmxExposer(cacheStorage: ActorRef, handler: StreamHandler[AccountDescriptionData]): Exposer =
    new Exposer(cacheStorage, handler)

  @JMXBean
  class Exposer(cacheStorage: ActorRef, handler: StreamHandler[AccountDescriptionData])
    extends JmxExposer[AccountDescriptionData](handler) {

    @JMXBeanOperation
    def queryDescription(
                          @JMXBeanParameter(name = "user") user: String,
                          @JMXBeanParameter(name = "account") account: String
                        ): String = queryData(data => pp"${data.descriptionFor(user, account)}")

    @JMXBeanOperation
    def forceSnapshot: Unit = {
      // Sent with tell, so nothing is awaited and the operation returns before the cache acts.
      cacheStorage ! ForceSnapshot
    }

    @JMXBeanOperation
    def dropCache: Unit = {
      cacheStorage ! Cleanup
    }
  }

}
