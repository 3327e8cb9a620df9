/*
 * Connects to the back-office API over one shared async HTTP client whose channels count every raw
 * byte received. It builds a client config from the "milaren.backoffice-client" section and hands
 * that config and the client to twelve stream handlers and two lazily made request handlers. Each
 * stream handler also gets props for its own cache actor, built from a cache subsection. Stream
 * reconnect and cache drop are offered as JMX operations once init() registers the bean, and
 * shutdown() releases streams, client, actor system and pool in a set order.
 */
package eu.milaren.backoffice.api.impl

import java.lang.management.ManagementFactory
import java.net.URI
import java.util.concurrent.TimeUnit
import javax.management.{InstanceNotFoundException, ObjectName}

import akka.actor.{ActorRef, ActorSystem, Props}
import akka.persistence.Recovery
import com.typesafe.scalalogging.StrictLogging
import com.udojava.jmx.wrapper.{JMXBean, JMXBeanOperation, JMXBeanWrapper}
import eu.milaren.backoffice.api.impl.cache.impl._
import eu.milaren.backoffice.api.impl.request._
import eu.milaren.backoffice.api.impl.streams._
import eu.milaren.backoffice.api.model._
import eu.milaren.backoffice.api.model.accsummary.AccountSummary
import eu.milaren.backoffice.api.model.permissions._
import eu.milaren.backoffice.api.model.risk._
import eu.milaren.backoffice.api.{Client, Request}
import eu.milaren.bootstrap.Environment
import eu.milaren.monitor.client.Indicator
import io.netty.buffer.ByteBuf
import io.netty.channel.{Channel, ChannelHandlerContext, ChannelInboundHandlerAdapter}
import org.asynchttpclient._
import org.joda.time.LocalDate

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContextExecutorService
import scala.concurrent.duration.Duration

/**
 * Реализация клиента к API бэк-офиса
 * */
@JMXBean
private[api] class ClientImpl(environment   : Environment, optionGroupRepository : InstrumentGroup.OptionGroupRepository,
                             ownSystem: Boolean = false)
                             (implicit system: ActorSystem, ec: ExecutionContextExecutorService) extends Client with StrictLogging {

  /**
   * Built once at construction; a missing key or malformed duration in the section makes the
   * Typesafe Config getters throw, so the client cannot be created.
   */
  private val config = {
    val conf = environment.config.getConfig("milaren.backoffice-client")

    val baseUrl = {
      val url = conf.getString("url")
      if (url.endsWith("/")) url else url + "/"
    }

    // Reading in nanoseconds keeps full precision, e.g. "1500ms" gives 1500000000 ns, which
    // Duration.fromNanos turns back into 1.5 seconds.
    val heartbeatTimeout = Duration.fromNanos(conf.getDuration("streams.heartbeat-timeout", TimeUnit.NANOSECONDS))
    val syncTimeout = Duration.fromNanos(conf.getDuration("streams.sync-timeout", TimeUnit.NANOSECONDS))
    val restartInterval = Duration.fromNanos(conf.getDuration("streams.restart-interval", TimeUnit.NANOSECONDS))
    val coalescingInterval = Duration.fromNanos(conf.getDuration("streams.coalescing-interval", TimeUnit.NANOSECONDS))
    val requestTimeout = Duration.fromNanos(conf.getDuration("requests.timeout", TimeUnit.NANOSECONDS))

    // The indicator path list is read only when monitoring is enabled, so it may be left out of
    // the config otherwise; the management id below follows the same rule.
    val indicatorPrefix =
      if (conf.getBoolean("monitoring.enabled"))
        Some(conf.getStringList("monitoring.stream-indicator-path").asScala.toVector)
      else
        None
    val managementId =
      if (conf.getBoolean("management.enabled"))
        Some(conf.getString("management.id"))
      else
        None

    // This one ClientConfig value is passed to every stream and request handler.
    ClientConfig(
      baseUrl = new URI(baseUrl),
      streamHeartbeatTimeout = heartbeatTimeout,
      streamSyncTimeout = syncTimeout,
      streamRestartInterval = restartInterval,
      streamCoalescingInterval = coalescingInterval,
      requestTimeout = requestTimeout,
      indicatorPrefix = indicatorPrefix,
      managementId = managementId
    )
  }

  /**
   * A single HTTP client is used by every handler and is closed only in shutdown().
   */
  private val client: DefaultAsyncHttpClient = {
    // Counts raw bytes read from the network before any decoding
    val bytesReceived = environment.metrics.meter("backoffice-client.raw-bytes-received")
    // Runs for each new channel and puts the "metrics" handler at the head of the pipeline, so it
    // sees network bytes before later handlers in the pipeline decode them.
    val initializer = new AsyncHttpClientConfig.AdditionalChannelInitializer {
      override def initChannel(channel: Channel): Unit = {
        channel.pipeline().addFirst("metrics", new ChannelInboundHandlerAdapter {
          override def channelRead(ctx: ChannelHandlerContext, msg: scala.Any): Unit = {
            msg match {
              // Only ByteBuf messages are counted, by their readable byte count; any other message
              // passes through uncounted.
              case buf: ByteBuf => bytesReceived.mark(buf.readableBytes())
              case _ =>
            }
            // Without this forward, the message would stop here and never reach the rest of the
            // pipeline.
            super.channelRead(ctx, msg)
          }
        })
      }
    }

    // A request timeout of -1 turns off the client-wide limit and retries are set to zero, so a
    // failed request is not resent by the HTTP client; the configured requestTimeout reaches the
    // handlers through config instead.
    val clientConfig = new DefaultAsyncHttpClientConfig.Builder()
      .setCompressionEnforced(true)
      .setRequestTimeout(-1)
      .setFollowRedirect(true)
      .setMaxRequestRetry(0)
      .setHttpAdditionalChannelInitializer(initializer)
      .build()
    new DefaultAsyncHttpClient(clientConfig)
  }

  /**
   * Pairs a stream descriptor with a factory for its cache actor props; the handler gets the
   * class-level config field, not any local "config" in scope at the call site.
   */
  private def createStreamHandler[A <: AnyRef](
    descriptor    : DataStreamDescriptor[A],
    props         : (String, ActorRef, Option[Indicator], Recovery) => Props
  ): StreamHandler[A] = new StreamHandler[A](environment, client, config, descriptor, props)

  /**
   * Each stream handler is created eagerly in this constructor. The local "config" here is the
   * cache subsection and only feeds the actor props, so a missing subsection makes construction
   * fail.
   */
  val accountPermissions: StreamHandler[AccountPermissionData] = {
    val config = environment.config.getConfig("milaren.backoffice-client.cache.account-permissions")

    createStreamHandler(AccountPermissionsDescriptor, AccountPermissionsCacheActor.props(config))
  }

  val atpPermissions: StreamHandler[AtpPermissionData] = {
    val config = environment.config.getConfig("milaren.backoffice-client.cache.atp-permissions")

    createStreamHandler(AtpPermissionsDescriptor, AtpPermissionsCacheActor.props(config))
  }

  val accountDescriptions: StreamHandler[AccountDescriptionData] = {
    val config = environment.config.getConfig("milaren.backoffice-client.cache.account-descriptions")

      createStreamHandler(AccountDescriptionDescriptor, AccountDescriptionCacheActor.props(config))
  }

  /**
   * Both the descriptor and the cache actor receive the option group repository; positions below
   * pass it only to the descriptor.
   */
  val instrumentPermissions: StreamHandler[InstrumentPermissionData] = {
    val config = environment.config.getConfig("milaren.backoffice-client.cache.instrument-permissions")

    createStreamHandler(
      new InstrumentPermissionsDescriptor(optionGroupRepository),
      InstrumentPermissionsCacheActor.props(config, optionGroupRepository)
    )
  }

  val feedPermissions: StreamHandler[FeedPermissionData] = {
    val config = environment.config.getConfig("milaren.backoffice-client.cache.feed-permissions")

    createStreamHandler(FeedPermissionsDescriptor, FeedPermissionsCacheActor.props(config))
  }

  val marginCoefficients: StreamHandler[MarginCoefficientData] = {
    val config = environment.config.getConfig("milaren.backoffice-client.cache.margin-coefficients")

    createStreamHandler(MarginCoefficientsDescriptor, MarginCoefficientsCacheActor.props(config))
  }

  val manualLimits: StreamHandler[ManualLimitData] = {
    val config = environment.config.getConfig("milaren.backoffice-client.cache.manual-limits")

    createStreamHandler(ManualLimitsDescriptor, ManualLimitsCacheActor.props(config))
  }

  val positions: StreamHandler[PositionData] = {
    val config = environment.config.getConfig("milaren.backoffice-client.cache.position")

    createStreamHandler(new PositionsDescriptor(optionGroupRepository), PositionCacheActor.props(config))
  }

  val leverageRates: StreamHandler[LeverageRateData] = {
    val config = environment.config.getConfig("milaren.backoffice-client.cache.leverage-rates")

    createStreamHandler(LeverageRatesDescriptor, LeverageRatesCacheActor.props(config))
  }

  val accountMetrics: StreamHandler[AccountMetricData] = {
    val config = environment.config.getConfig("milaren.backoffice-client.cache.account-metrics")

    createStreamHandler(new AccountMetricsDescriptor, AccountMetricsCacheActor.props(config))
  }

  val accountSettings: StreamHandler[AccountSettingData] = {
    val config = environment.config.getConfig("milaren.backoffice-client.cache.account-settings")

    createStreamHandler(AccountSettingsDescriptor, AccountSettingsCacheActor.props(config))
  }

  val crossRates: StreamHandler[CrossRateData] = {
    val config = environment.config.getConfig("milaren.backoffice-client.cache.crossrates")

    createStreamHandler(CrossrateStreamDescriptor, CrossrateStreamCacheActor.props(config))
  }

  private def createRequestHandler[Req, Result](
    descriptor    : JsonRequestDescriptor[Req, Result]
  ): JsonRequestHandler[Req, Result] = new JsonRequestHandler[Req, Result](environment, client, config, descriptor)

  /**
   * Lazy, so the handler is first built when a summary is requested.
   */
  lazy val accountSummary: JsonRequestHandler[AccountSummaryRequest, AccountSummary] = {
    createRequestHandler(AccountSummaryDescriptor)
  }

  lazy val tradeMargin: JsonRequestHandler[TradeMarginRequest, TradeMargin] = {
    createRequestHandler(TradeMarginDescriptor)
  }

  /**
   * Must stay below the twelve stream vals, because vals initialize in declaration order and an
   * earlier list would hold nulls. A stream left out of this list is not reconnected, dropped or
   * cleaned up.
   */
  private val allSubscriptions = Seq(
    accountPermissions, accountDescriptions, atpPermissions, instrumentPermissions,
    feedPermissions, marginCoefficients, manualLimits, positions, leverageRates, accountMetrics, accountSettings, crossRates
  )

  @JMXBeanOperation
  def reconnectAllStreams(): Unit = {
    allSubscriptions.foreach(_.reconnect())
  }

  @JMXBeanOperation
  def dropAllCache(): Unit = {
    allSubscriptions.foreach(_.dropCache())
  }

  /**
   * A def, so init() and shutdown() each compute the name from config; when it is None, init()
   * registers nothing.
   */
  private def objectName: Option[ObjectName] = config.objectName("client")
  def init(): Unit = objectName.foreach { name =>
    ManagementFactory.getPlatformMBeanServer.registerMBean(new JMXBeanWrapper(this), name)
  }

  /**
   * Streams are cleaned up first, while the HTTP client and the pool they may use are still open.
   * The actor system is terminated only when this client owns it.
   */
  override def shutdown(): Unit = {
    allSubscriptions.foreach(_.cleanup())

    client.close()
    if (ownSystem) system.terminate()
    // The pool is the client's own, made by Client.ec.
    ec.shutdown()

    // An InstanceNotFoundException is swallowed, so shutdown() still completes when init() was
    // never called.
    try {
      val maybeName = objectName
      val platformMBeanServer = ManagementFactory.getPlatformMBeanServer
      maybeName.foreach(platformMBeanServer.unregisterMBean)
    } catch {
      case e: InstanceNotFoundException =>
    }
  }

  /**
   * The first call creates the lazy accountSummary handler.
   */
  override def requestAccountSummary(account: String, currency: String, date: Option[LocalDate]): Request[AccountSummary] = {
    accountSummary.executeRequest(AccountSummaryRequest(account, currency, date))
  }

  /**
   * The price is optional and is passed through to the request unchanged.
   */
  override def requestTradeMargin(account: String, symbolId: String, currency: String, quantity: BigDecimal, price: Option[BigDecimal]): Request[TradeMargin] = {
    tradeMargin.executeRequest(TradeMarginRequest(account, symbolId, currency, quantity, price = price))
  }
}
