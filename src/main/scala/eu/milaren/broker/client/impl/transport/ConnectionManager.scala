/*
 * Opens broker connections using settings from the "milaren.broker-client" config section. Virtual
 * URIs go to VirtualConnection, and all other URIs get a ConnectionWrapper. Every wrapper shares
 * one single-thread scheduler, one Netty event loop group and one channel factory. For non-virtual
 * connections, the caller's listener is wrapped so each state change first updates a monitoring
 * indicator, may report an incident, and feeds heartbeat latency into a histogram before being
 * forwarded. A shared shutdown flag lets those listeners ignore disconnects during shutdown and
 * makes shutdown release its resources once.
 */
package eu.milaren.broker.client.impl.transport

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.{ScheduledThreadPoolExecutor, TimeUnit}

import com.codahale.metrics.{Histogram, SlidingWindowReservoir}
import com.typesafe.config.ConfigFactory
import com.typesafe.scalalogging.StrictLogging
import eu.milaren.bootstrap.Environment
import eu.milaren.broker.client.ConnectionListener.{ConnectionState => Cs}
import eu.milaren.broker.client._
import eu.milaren.broker.client.impl.{ODBClient, VirtualConnection}
import eu.milaren.metrics.MetricRegistryExtensions._
import eu.milaren.monitor.client.IndicatorStatus
import io.netty.channel.nio.NioEventLoopGroup

import scala.concurrent.duration.Duration

private[client] class ConnectionManager(environment: Environment) extends StrictLogging with eu.milaren.broker.client.ConnectionManager {
  // Checking against the reference config first makes missing or mistyped keys fail at
  // construction, before any of the values below are read.
  environment.config.checkValid(ConfigFactory.defaultReference(), "milaren.broker-client")
  private val clientConfig = environment.config.getConfig("milaren.broker-client")

  /**
   * Each duration is read in nanoseconds so no configured precision is lost in the conversion to a
   * Scala Duration.
   */
  private val heartbeatInterval = Duration.fromNanos(clientConfig.getDuration("heartbeat-interval", TimeUnit.NANOSECONDS))
  private val heartbeatTimeout = Duration.fromNanos(clientConfig.getDuration("heartbeat-timeout", TimeUnit.NANOSECONDS))
  private val reconnectInterval = Duration.fromNanos(clientConfig.getDuration("reconnect-interval", TimeUnit.NANOSECONDS))

  private val shutdownFlag = new AtomicBoolean(false)

  import scala.collection.JavaConverters._
  private val indicatorPath = clientConfig.getStringList("monitoring.indicator-path").asScala
  private val latencyMetricWindow = clientConfig.getInt("monitoring.latency-metric-window")

  private val odbClient = ODBClient(environment)
  private val executor = new ScheduledThreadPoolExecutor(1)

  private val loopGroup = new NioEventLoopGroup

  /**
   * The factory is given this manager along with the shared loop group and heartbeat settings.
   */
  private val channelFactory = new ChannelFactory(this, loopGroup, heartbeatInterval, heartbeatTimeout)

  private val moduleName = s"${environment.module}@${environment.hostname}"

  private def wrapConnectionListener(listener: ConnectionListener, address: Address): ConnectionListener = {
    // Only addresses with a metric name get a histogram, and it keeps just the latest
    // latencyMetricWindow samples.
    val latencyHistogram = address.metricName.map { name =>
      environment.metrics.getOrRegister(s"broker-client.tcp.gateways.$name.latency", new Histogram(new SlidingWindowReservoir(latencyMetricWindow)))
    }

    val indicator = environment.monitor.indicator("broker.connection", indicatorPath :+ address.id)
    // Each connection shows WARN from creation until its first state change arrives.
    indicator.setStatus(IndicatorStatus.WARN, "Initializing", "", "initializing")

    new ConnectionListener {
      // Holds the previous state so a disconnect after being Online can be told apart from a
      // disconnect after a failed attempt.
      @volatile private var prevState: Option[Cs] = None

      override def connectionStateChanged(remoteAddress: String, state: Cs): Unit = {
        state match {
          case Cs.Closed =>
            indicator.remove()

          case Cs.Disconnected(reason) =>
            // While shutting down, a disconnect leaves the indicator as it is and reports no
            // incident, yet prevState is still updated and the caller's listener still notified.
            if (!shuttingDown()) {
              indicator.setStatus(IndicatorStatus.ERROR, "Disconnected", s"Disconnected: $reason", "failed")

              // an incident is reported only when the connection was online before
              for (Cs.Online(server) <- prevState) {
                environment.monitor.reportIncident(
                  "broker-client.connection-failure",
                  s"${address.id}",
                  s"Disconnected from ${address.id}",
                  s"Disconnected from ${address.id} ($server): $reason"
                )
              }
            }

          case Cs.CounterpartyOffline(server, reason) =>
            indicator.setStatus(IndicatorStatus.WARN, "Counterparty offline", s"Counterparty connection offline at $server: $reason", "counterparty-offline")

          case Cs.Maintenance(server, reason) =>
            indicator.setStatus(IndicatorStatus.OK, "Maintenance", s"Maintenance at $server: $reason", "maintenance")

          case Cs.Online(server) =>
            indicator.setStatus(IndicatorStatus.OK, "OK", s"Connected to $server", "ok")
        }
        prevState = Some(state)
        // The caller's listener is notified for every state, including Closed, only after the
        // indicator has been updated.
        listener.connectionStateChanged(remoteAddress, state)
      }

      override def heartbeatResponseReceived(address: String, delta: Long): Unit = {
        // Without a metric name the delta is only forwarded, not recorded.
        latencyHistogram.foreach(_.update(delta))
        listener.heartbeatResponseReceived(address, delta)
      }
    }
  }

  override def connect(uri: String, connectionListener: ConnectionListener, orderListener: OrderListener): Connection = {
    // Virtual URIs skip Address parsing, the indicator, the latency histogram and the wrapped
    // listener entirely.
    if (VirtualConnection.isVirtualUri(uri))
      VirtualConnection.create(uri, odbClient, connectionListener, orderListener, moduleName)
    else {
      val address = Address(uri)
      new ConnectionWrapper(
        executor,
        channelFactory,
        reconnectInterval,
        address,
        wrapConnectionListener(connectionListener, address),
        orderListener,
        odbClient,
        moduleName
      )
    }
  }

  private[impl] def shuttingDown(): Boolean = shutdownFlag.get()

  override def shutdown(): Unit = {
    // compareAndSet lets only the first call, even under concurrency, release the ODB client,
    // scheduler and loop group; later calls do nothing.
    if (shutdownFlag.compareAndSet(false, true)) {
      odbClient.shutdown()
      executor.shutdown()
      loopGroup.shutdownGracefully()
    }
  }
}
