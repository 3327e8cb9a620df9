/*
 * Turns permission stream messages into commands for a cache actor and takes the actor's reply as
 * the stream's new InstrumentPermissionData. handleMessage picks a command from the message type
 * and sends it with ask under a ten-second timeout. withCache then accepts only an
 * InstrumentPermissionData reply and fails the future on any other reply. Ids and paths read from
 * messages are interned so that repeated values share instances. A nested JMX bean answers feed
 * and trading permission queries through the stream handler and sends snapshot and cleanup
 * commands to the same actor.
 */
package eu.milaren.backoffice.api.impl.streams

import java.util.concurrent.TimeUnit

import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import com.google.common.collect.Interners
import com.google.gson.{JsonNull, JsonObject, JsonPrimitive}
import com.velnelio.commons.json.JSONHelpers._
import com.typesafe.scalalogging.StrictLogging
import com.udojava.jmx.wrapper.{JMXBean, JMXBeanOperation, JMXBeanParameter}
import eu.milaren.backoffice.api.impl.cache.CacheActor.{Cleanup, ForceSnapshot, SaveSnapshot}
import eu.milaren.backoffice.api.impl.cache.impl.InstrumentPermissionsCacheActor._
import eu.milaren.backoffice.api.impl.{DataStreamDescriptor, JmxExposer, StreamHandler, Utils}
import eu.milaren.backoffice.api.impl.Utils.RichJsonObject
import eu.milaren.backoffice.api.model.InstrumentGroup.OptionGroupRepository
import eu.milaren.backoffice.api.model.permissions.InstrumentPermissionData

import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future}

private[impl] class InstrumentPermissionsDescriptor (optionGroupRepository: OptionGroupRepository)
  extends DataStreamDescriptor[InstrumentPermissionData] with StrictLogging
{
  /**
   * Implicit timeout for every ask in this class; if the actor has not replied within ten seconds,
   * the returned future fails with Akka's AskTimeoutException.
   */
  private implicit val t: Timeout = Timeout(Duration.create(10, TimeUnit.SECONDS))
  /**
   * Guava weak interner for path vectors, whose entries can be collected once nothing else
   * references them; it is implicit so it is in scope for the call to Utils.intern below.
   */
  private implicit val pathInterner = Interners.newWeakInterner[Vector[String]]

  def path: String = "api/v2.2/streams/permissions"
  def id: String = "instrument permissions"
  /**
   * Starting state of the stream, built from the option group repository given to the constructor.
   */
  def emptyData: InstrumentPermissionData = InstrumentPermissionData.create(optionGroupRepository)

  // Falls back to the option group id when the message carries no symbol id
  private def extractSymbol(message: JsonObject) =
    // The chosen id goes through JVM string interning, so equal ids from different messages become
    // one shared String.
    message.opt("symbolId")(_.getAsString).getOrElse(message.string("optionGroupId")).intern
  private def extractUser(message: JsonObject) = message.string("userId").intern
  private def extractAccount(message: JsonObject) = message.string("accountId").intern
  /**
   * Each array element is interned on its own before the whole vector goes through Utils.intern,
   * so ["a","b"] becomes Vector("a","b") built from pooled strings.
   */
  private def extractPath(message: JsonObject) = Utils.intern(
    message.getAsJsonArray("path").view.map(_.getAsString.intern()).toVector
  )
  /**
   * Only checks that a key is present, so a key that holds JSON null still selects the symbol
   * variant over the path variant.
   */
  private def hasSymbolId(message: JsonObject) =
    (message.has("symbolId") || message.has("optionGroupId"))

  /**
   * A messageType that no case matches throws a MatchError before any future is created, so the
   * caller sees an exception rather than a failed future.
   */
  def handleMessage(cacheStorage: ActorRef, currentData: InstrumentPermissionData, messageType: String, message: JsonObject)
                   (implicit ec: ExecutionContext): Future[InstrumentPermissionData] =
  {
    logger.trace(s"Instrument permission message was received: ${message.toString}")
    val futureResult = messageType match {
      case "default_permission" =>
        // A default permission is keyed by symbol and path together and carries four flags:
        // public, view, trade and short.
        cacheStorage ? SetDefaultPermissions(
          extractSymbol(message), extractPath(message), message.boolean("public"),
          message.boolean("viewEnabled"), message.boolean("tradeEnabled"), message.boolean("shortEnabled")
        )

      case "default_permission_removed" =>
        cacheStorage ? RemoveDefaultPermission(extractSymbol(message), extractPath(message))

      case "account_permission" =>
        // Account permissions carry trade and short flags but no view flag; user permissions below
        // carry view and trade but no short flag.
        val canTrade = message.boolean("tradeEnabled")
        val shortEnabled = message.boolean("shortEnabled")
        val account = extractAccount(message)
        if (hasSymbolId(message))
          cacheStorage ? SetAccountSymbolPermission(account, extractSymbol(message), canTrade, shortEnabled)
        else
          cacheStorage ? SetAccountPathPermission(account, extractPath(message), canTrade, shortEnabled)

      case "account_permissions_set" =>
        val account = extractAccount(message)
        // A JSON null id detaches the account from its permission set, and a primitive id attaches
        // it to the set with that integer id.
        message.get("id") match {
          case _: JsonNull =>
            cacheStorage ? RemoveAccountPermissionSet(account)
          case x: JsonPrimitive =>
            cacheStorage ? SetAccountPermissionSet(account, x.getAsInt)
        }

      case "account_permission_removed" =>
        val account = extractAccount(message)
        if (hasSymbolId(message))
          cacheStorage ? RemoveAccountSymbolPermission(account, extractSymbol(message))
        else
          cacheStorage ? RemoveAccountPathPermission(account, extractPath(message))

      case "user_permission" =>
        val canTrade = message.boolean("tradeEnabled")
        val canView = message.boolean("viewEnabled")
        val user = extractUser(message)
        if (hasSymbolId(message))
          cacheStorage ? SetUserSymbolPermission(user, extractSymbol(message), canView, canTrade)
        else
          cacheStorage ? SetUserPathPermission(user, extractPath(message), canView, canTrade)

      case "user_permission_removed" =>
        val user = extractUser(message)
        if (hasSymbolId(message))
          cacheStorage ? RemoveUserSymbolPermission(user, extractSymbol(message))
        else
          cacheStorage ? RemoveUserPathPermission(user, extractPath(message))

      case "user_permissions_set" =>
        val user = extractUser(message)
        message.get("id") match {
          case _: JsonNull =>
            cacheStorage ? RemoveUserPermissionSet(user)
          case x: JsonPrimitive =>
            cacheStorage ? SetUserPermissionSet(user, x.getAsInt)
        }

      case "permissions_set_permission" =>
        // Here "id" names the permission set whose entry is changed, and it must be numeric
        // because getAsInt converts it.
        val id = message.get("id").getAsInt
        val canTrade = message.boolean("tradeEnabled")
        val canView = message.boolean("viewEnabled")
        val shortEnabled = message.boolean("shortEnabled")
        if (hasSymbolId(message))
          cacheStorage ? SetSymbolPermissionSetEntry(id, extractSymbol(message), canView, canTrade, shortEnabled)
        else
          cacheStorage ? SetPathPermissionSetEntry(id, extractPath(message), canView, canTrade, shortEnabled)

      case "permissions_set_permission_removed" =>
        val id = message.get("id").getAsInt
        if (hasSymbolId(message))
          cacheStorage ? RemoveSymbolFromPermissionSet(id, extractSymbol(message))
        else
          cacheStorage ? RemovePathFromPermissionSet(id, extractPath(message))
    }
    // Every branch yields an untyped ask future, so its reply is checked in one place.
    withCache(futureResult)
  }

  override def finalizeSnapshot(cacheStorage: ActorRef, data: InstrumentPermissionData)
                               (implicit ec: ExecutionContext): Future[InstrumentPermissionData] =
  {
    // The save reply must also be InstrumentPermissionData, so a snapshot completes with the data
    // the actor returns.
    withCache(cacheStorage ? SaveSnapshot)
  }

  // The cache actor replies with the updated data; anything else is treated as a failure
  private def withCache[T](f: Future[T])(implicit ec: ExecutionContext) =
    // For example, a reply of "Ack" gives a failed future whose message is "Unsupported response
    // Ack".
    f.flatMap {
      case x: InstrumentPermissionData =>
        Future.successful(x)
      case x =>
        Future.failed(new Exception(s"Unsupported response $x"))
    }

  def jmxExposer(cacheStorage: ActorRef, handler: StreamHandler[InstrumentPermissionData]): Exposer =
    // Builds a new bean on each call, bound to the given actor and handler.
    new Exposer(cacheStorage, handler)

  @JMXBean
  class Exposer(cacheStorage: ActorRef, handler: StreamHandler[InstrumentPermissionData])
    extends JmxExposer[InstrumentPermissionData](handler)
  {
    @JMXBeanOperation
    def queryFeedPermission(
      @JMXBeanParameter(name = "user") user: String,
      @JMXBeanParameter(name = "symbol") symbol: String
    ): String = queryData { data =>
      // Returns the feed permission for the user and symbol pair as text through JmxExposer's
      // queryData.
      data.feedPermissionFor(user, symbol).toString
    }

    @JMXBeanOperation
    def queryTradingPermission(
      @JMXBeanParameter(name = "user") user: String,
      @JMXBeanParameter(name = "account") account: String,
      @JMXBeanParameter(name = "symbol") symbol: String
    ): String = queryData { data =>
      // Trading permission depends on the account as well as the user and symbol, unlike the feed
      // query above.
      data.tradingPermissionFor(user, account, symbol).toString
    }

    @JMXBeanOperation
    def forceSnapshot: Unit = cacheStorage ! ForceSnapshot

    @JMXBeanOperation
    def dropCache: Unit = cacheStorage ! Cleanup
  }

}
