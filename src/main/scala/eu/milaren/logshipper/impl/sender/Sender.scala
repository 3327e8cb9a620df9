/*
 * Keeps one TCP connection to a log-storage service open, picking hosts from a DNS SRV lookup and
 * reconnecting after failures. connect takes the first resolved record, or a leftover fallback,
 * and doConnect opens a Netty channel whose pipeline ends in MainHandler, which reports back
 * through connected, throttled, unthrottled and fail. fail schedules connect again after the
 * reconnect interval, so the cycle repeats until shutdown. Every access to nextAddresses and
 * failed happens under the instance lock, and a monitor indicator mirrors the connection state.
 */
package eu.milaren.logshipper.impl.sender

import java.net.URI
import java.util.concurrent.TimeUnit

import scala.concurrent.duration.Duration

import com.velnelio.commons.utils.dns.SRVRecord
import com.typesafe.scalalogging.StrictLogging
import io.netty.bootstrap.Bootstrap
import io.netty.channel._
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.codec.{LengthFieldBasedFrameDecoder, LengthFieldPrepender}
import io.netty.handler.timeout.ReadTimeoutHandler

import eu.milaren.bootstrap.Environment
import eu.milaren.logshipper.impl.StorageBackend
import eu.milaren.monitor.client.{Indicator, IndicatorStatus}

private[logshipper] class Sender(
  environment: Environment,
  backend: StorageBackend,
  address: String,
  service: String,
  indicatorPath: Seq[String]
) extends StrictLogging {
  /**
   * Durations are read in nanoseconds so sub-millisecond settings keep their precision.
   */
  private val config            = environment.config.getConfig("milaren.logshipper-client.network")
  private val pollInterval      = Duration.fromNanos(config.getDuration("poll-interval", TimeUnit.NANOSECONDS))
  private val reconnectInterval = Duration.fromNanos(config.getDuration("reconnect-interval", TimeUnit.NANOSECONDS))
  private val heartbeatInterval = Duration.fromNanos(config.getDuration("heartbeat-interval", TimeUnit.NANOSECONDS))
  private val timeout           = Duration.fromNanos(config.getDuration("heartbeat-timeout", TimeUnit.NANOSECONDS))
  private val ackFlushInterval  = Duration.fromNanos(config.getDuration("ack-flush-interval", TimeUnit.NANOSECONDS))
  private val chunkSize         = config.getInt("chunk-size")

  private val group    = new NioEventLoopGroup
  // remaining SRV records to try before resolving the address again
  private var nextAddresses: Seq[SRVRecord] = Seq.empty
  /**
   * True from a failure until the next connect call; it stops a second failure report from
   * scheduling a second reconnect.
   */
  private var failed   = false
  private val indicator: Indicator = {
    val resourceId = new URI("logshipper", address, s"/$service", null).toASCIIString
    environment.monitor.indicator("logshipper.connection", resourceId = Some(resourceId), path = indicatorPath)
  }
  indicator.setStatus(IndicatorStatus.WARN, "Initializing", "", "initializing")

  def connect(): Unit = synchronized {
    failed = false
    // DNS is queried only when the leftover fallbacks are used up; otherwise the next leftover
    // record is tried first.
    val addresses = if (nextAddresses.isEmpty) {
      SRVRecord.resolve(address, service, "tcp")
    } else {
      Right(nextAddresses)
    }

    addresses match {
      // The first record is tried now and the rest are kept, in resolve order, for later attempts.
      case Right(Seq(next, fallbacks @ _*)) =>
        nextAddresses = fallbacks
        doConnect(next.host, next.port)
      case Right(Seq()) =>
        nextAddresses = Seq.empty
        fail(s"No records found for $address")
      // On a lookup error the fallbacks are cleared, so the next attempt resolves again.
      case _ =>
        nextAddresses = Seq.empty
        fail(s"Error while resolving $address")
    }
  }

  private def initializer = new ChannelInitializer[Channel] {
    override def initChannel(ch: Channel): Unit = {
      val pipeline = ch.pipeline()
      pipeline.addLast(new HandshakeHandler)
      // Inbound frames carry a 4-byte length prefix, which is stripped, and may be at most
      // 0x100000 bytes; the prepender adds the same prefix outbound.
      pipeline.addLast(new LengthFieldBasedFrameDecoder(0x100000, 0, 4, 0, 4))
      pipeline.addLast(new LengthFieldPrepender(4))
      pipeline.addLast(Encoder)
      pipeline.addLast(new Decoder)
      // Closes the channel when nothing is read for the heartbeat timeout.
      pipeline.addLast(new ReadTimeoutHandler(timeout.length, timeout.unit))
      pipeline.addLast(new MainHandler(Sender.this, backend, pollInterval, chunkSize, heartbeatInterval, timeout, ackFlushInterval))
    }
  }

  private def doConnect(host: String, port: Int): Unit = {
    logger.info(s"Connecting to $service.$address at $host:$port")
    new Bootstrap()
      .group(group)
      .channel(classOf[NioSocketChannel])
      .handler(initializer)
      .option[java.lang.Boolean](ChannelOption.SO_KEEPALIVE, true)
      .option[java.lang.Boolean](ChannelOption.TCP_NODELAY, true)
      .option[Integer](ChannelOption.CONNECT_TIMEOUT_MILLIS, timeout.toMillis.toInt)
      .connect(host, port)
      .addListener(new ChannelFutureListener {
        // Success clears the fallbacks, so a later failure starts from a fresh lookup. Failure
        // goes to fail, whose reconnect tries the next fallback.
        override def operationComplete(future: ChannelFuture): Unit = Sender.this.synchronized {
          if (future.isSuccess) {
            nextAddresses = Seq.empty
          } else {
            fail(String.valueOf(future.cause()))
          }
        }
      })
  }

  private[sender] def connected(channel: Channel): Unit = {
    logger.info(s"Connected to $service.$address at ${channel.remoteAddress()}")
    indicator.setStatus(IndicatorStatus.OK, "Connected", s"Connected to ${channel.remoteAddress()}", "ok")
  }

  private[sender] def throttled(channel: Channel): Unit = {
    logger.warn(s"Connection to $service.$address (${channel.remoteAddress()}) throttled!")
    indicator.setStatus(IndicatorStatus.WARN, "Suspended", s"Writes to ${channel.remoteAddress()} suspended (too much buffered data)", "suspended")
  }

  private[sender] def unthrottled(channel: Channel): Unit = {
    logger.info(s"Connection to $service.$address (${channel.remoteAddress()}) no longer throttled")
    // Reusing connected puts the indicator back to OK.
    connected(channel)
  }

  private[sender] def fail(reason: String) = synchronized {
    // Guarded so that only one reconnect is scheduled per attempt; connect clears the flag.
    if (!failed) {
      failed = true
      logger.error(s"Connection to $service.$address failed: $reason")
      // While fallbacks remain, the indicator keeps its current status rather than showing ERROR.
      if (nextAddresses.isEmpty) {
        indicator.setStatus(IndicatorStatus.ERROR, "Disconnected", reason, "failed")
      }
      // The reconnect runs on the same event loop group that runs the channels.
      group.schedule(new Runnable {
        override def run(): Unit = Sender.this.connect()
      }, reconnectInterval.length, reconnectInterval.unit)
    }
  }

  def shutdown(): Unit = synchronized {
    group.shutdownGracefully()
    indicator.remove()
  }
}
