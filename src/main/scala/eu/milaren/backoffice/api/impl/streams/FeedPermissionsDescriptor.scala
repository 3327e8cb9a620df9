/*
 * Turns each incoming feed-permissions JSON message, by its type, into a command that is asked of
 * the cache actor, and the actor's reply becomes the stream's new FeedPermissionData. Snapshot
 * finalization goes through the same ask-and-check path in withCache. Every ask waits up to the
 * implicit ten-second timeout. An Exposer offers JMX operations that read the current data as JSON
 * or send snapshot and cleanup commands to the same actor.
 */
package eu.milaren.backoffice.api.impl.streams

import java.util.concurrent.TimeUnit

import akka.actor.ActorRef
import akka.pattern._
import akka.util.Timeout
import com.google.gson.{Gson, JsonObject}
import com.typesafe.scalalogging.StrictLogging
import com.udojava.jmx.wrapper.{JMXBean, JMXBeanOperation, JMXBeanParameter}
import eu.milaren.backoffice.api.impl.Utils._
import eu.milaren.backoffice.api.impl.cache.CacheActor
import eu.milaren.backoffice.api.impl.cache.CacheActor.{ForceSnapshot, SaveSnapshot}
import eu.milaren.backoffice.api.impl.cache.impl.FeedPermissionsCacheActor._
import eu.milaren.backoffice.api.impl.{DataStreamDescriptor, JmxExposer, StreamHandler}
import eu.milaren.backoffice.api.model.permissions.{FeedPermissionData, MarketDataPermissionLevel}

import scala.collection.JavaConverters._
import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future}

object FeedPermissionsDescriptor extends DataStreamDescriptor[FeedPermissionData] with StrictLogging {
    override def path: String = "api/v2.0/streams/feed_permissions"
    override def id: String = "feed permissions"
    override def emptyData: FeedPermissionData = FeedPermissionData.empty

    /**
     * currentData is never read; the result comes only from the cache actor's reply. A messageType
     * other than the four listed throws a MatchError synchronously rather than returning a failed
     * future.
     */
    override def handleMessage(cacheStorage: ActorRef,
                               currentData: FeedPermissionData,
                               messageType: String,
                               message: JsonObject)(
        implicit ec: ExecutionContext
    ): Future[FeedPermissionData] = {
        logger.trace(s"Feed permission message was received: ${message.toString}")
        messageType match {
            // Default entries are keyed by market data group alone, user entries also by userId,
            // and the removal commands carry no permission level.
            case "default" => withCache(
                cacheStorage ? SetDefaultPermission(extractMarketDataGroup(message), extractFeedPermission(message))
            )
            case "default_removed" => withCache(
                cacheStorage ? RemoveDefaultPermission(extractMarketDataGroup(message))
            )
            case "user" => withCache(
                cacheStorage ? SetUserPermission(
                    extractMarketDataGroup(message),
                    extractFeedPermission(message),
                    extractUserId(message)
                )
            )
            case "user_removed" => withCache(
                cacheStorage ? RemoveUserPermission(extractMarketDataGroup(message), extractUserId(message))
            )
        }
    }

    /**
     * The passed data is ignored; the actor's reply to SaveSnapshot must itself be a
     * FeedPermissionData, or the future fails.
     */
    override def finalizeSnapshot(cacheStorage: ActorRef,
                                  data: FeedPermissionData)(
        implicit ec: ExecutionContext
    ) = withCache(cacheStorage ? SaveSnapshot)

    // The cache actor replies with the updated data; any other reply fails the future
    private def withCache[T](f: Future[T])(implicit ec: ExecutionContext) = f.flatMap {
        case x: FeedPermissionData => Future.successful(x)
        case x => Future.failed(new Exception(s"Unsupported response $x"))
    }

    override def jmxExposer(cacheStorage: ActorRef, handler: StreamHandler[FeedPermissionData]) = {
        new Exposer(cacheStorage, handler)
    }

    /**
     * Every ask in this object picks this up implicitly, so a cache actor that stays silent for
     * ten seconds fails the returned future with an AskTimeoutException.
     */
    private implicit val t = Timeout(Duration.create(10, TimeUnit.SECONDS))

    @JMXBean
    class Exposer(cacheStorage: ActorRef, handler: StreamHandler[FeedPermissionData])
        extends JmxExposer[FeedPermissionData](handler) {

        // Gson can't serialize a Scala map of Enumeration values, so the levels go as their names.
        private def toJson(permissions: Map[String, MarketDataPermissionLevel.MarketDataPermissionLevel]): String =
            // asJava wraps the converted map as a java.util.Map, which Gson can walk, giving a
            // JSON object from group name to level name.
            new Gson().toJson(permissions.mapValues(_.toString).asJava)

        @JMXBeanOperation
        def getDefaultPermissions(): String = {
            queryData(data => toJson(data.getDefaultPermissions))
        }

        @JMXBeanOperation
        def getUserPermissions(@JMXBeanParameter(name = "userId") userId: String): String = {
            queryData(data => toJson(data.getUserPermissions(userId)))
        }

        @JMXBeanOperation
        def getResultUserPermissions(@JMXBeanParameter(name = "userId") userId: String): String = {
            queryData(data => toJson(data.getResultUserPermissions(userId)))
        }

        @JMXBeanOperation
        def forceSnapshot: Unit = {
            // Fire-and-forget tell: the JMX call returns before the actor acts, and no result or
            // failure reaches the caller.
            cacheStorage ! ForceSnapshot
        }

        @JMXBeanOperation
        def dropCache: Unit = {
            cacheStorage ! CacheActor.Cleanup
        }
    }

    /**
     * intern() lets repeated group and user ids share one String instance across cached entries.
     */
    private def extractMarketDataGroup(message: JsonObject) = message.string("marketDataGroup").intern()
    private def extractUserId(message: JsonObject) = message.string("userId").intern()
    /**
     * withName throws NoSuchElementException when feedPermission is not an exact level name.
     */
    private def extractFeedPermission(message: JsonObject) = MarketDataPermissionLevel.withName(
        message.string("feedPermission").intern()
    )
}
