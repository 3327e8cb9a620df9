/*
 * Wraps one Netty channel to a broker address and implements Connection by writing order commands
 * to it. Place and modify commands whose write fails fall back to a rejecting connection built
 * with a broker-offline error, while a failed subscribe is retried on the executor until shutdown.
 * The channel field is swapped by reconnect for a new channel seeded with carried-over order
 * states, listeners and progress, so every send uses whichever channel is current at call time.
 * close sets the shutdown flag, then asks the current channel to shut down, following any channel
 * swapped in meanwhile. Connection-state and heartbeat callbacks are forwarded to the listener
 * under the address id.
 */
package eu.milaren.broker.client.impl.transport

import java.util.UUID
import java.util.concurrent.ScheduledExecutorService

import com.velnelio.commons.utils.dns.SRVRecord
import com.typesafe.scalalogging.StrictLogging
import eu.milaren.broker.client.{Connection, ConnectionListener, OrderListener, PendingCommand}
import eu.milaren.broker.client.impl._
import eu.milaren.broker.client.model._
import eu.milaren.broker.model.{BrokerAccount, ErrorCode, ErrorGroup, ErrorInfo, EventTimestamp, OrderStatus, Originator}
import io.netty.channel.{Channel, ChannelFuture, ChannelFutureListener}
import org.joda.time.{Instant, ReadableInstant}

import scala.concurrent.duration._

private[impl] object ConnectionWrapper {
  private case class Connect(addresses: Seq[SRVRecord])
  /**
   * The optional state pairs order states with their listeners, both keyed by order id, in the
   * same shape that reconnect takes as its first and third arguments.
   */
  private case class ChannelFailed(channel: Channel,
                                   state: Option[(Map[UUID, OrderState], Map[UUID, Set[OrderListener]])],
                                   reason: AnyRef)
  private case class ChannelConnected(channel: Channel)
  private case class ConnectionStateUpdated(channel: Channel, state: ConnectionListener.ConnectionState)
  private case class HeartbeatResponseReceived(channel: Channel, rtt: Long)

  /**
   * One shared error value: it becomes the Rejected status in internalRejectOrder and fills both
   * error arguments of the rejecting connection.
   */
  private val offlineError: ErrorInfo =
    ErrorInfo.default(group = ErrorGroup.MilarenGeneral, code = ErrorCode.BrokerOffline)
}

private[impl] class ConnectionWrapper(executor: ScheduledExecutorService,
                                      channelFactory: ChannelFactory,
                                      reconnectInterval: FiniteDuration,
                                      val address: Address,
                                      connectionListener: ConnectionListener,
                                      orderListener: OrderListener,
                                      odbClient: ODBClient,
                                      moduleName: String)
  extends Connection
  with StrictLogging {

  import ConnectionWrapper._
  import Helpers._

  /**
   * Volatile because it is written by close and read inside retries that run on the executor.
   */
  @volatile
  private var shutdown = false

  /**
   * The first channel starts with no orders, unresolved progress and a zero delay; channels made
   * by reconnect use reconnectInterval instead.
   */
  @volatile
  private var channel: Channel =
    channelFactory.makeChannel(
      connection = this,
      orderListener = orderListener,
      Map.empty,
      Set.empty,
      Map.empty,
      new ConnectionProgress.Unresolved(address, executor),
      0.millis)

  private val rejectingConnection =
    new RejectingConnection(odbClient, orderListener, address.id, offlineError, offlineError, moduleName)

  /**
   * The promise's listener stamps the result with System.nanoTime on success; on failure it marks
   * the result failed before running the fallback, so the returned command is settled before any
   * fallback work.
   */
  private def sendMessage(msg: AnyRef)(fallback: Throwable => Unit): PendingCommand = {
    val result = new PendingCommandImpl
    val channelPromise = channel.newPromise().addListener(new ChannelFutureListener {
      def operationComplete(future: ChannelFuture): Unit = {
        val now = System.nanoTime()
        if (future.isSuccess) {
          result.writeFinished(now)
        } else {
          result.writeFailed(future.cause())
          fallback(future.cause())
        }
      }
    })
    channel.writeAndFlush(msg, channelPromise)

    result
  }

  /**
   * Defers fn by one millisecond on the executor, so a retry does not run inside the write's
   * completion listener.
   */
  private def retry(fn: => Unit): Unit = {
    executor.schedule(1.millisecond)(fn)
  }

  /**
   * Only the reference is replaced here; the previous channel is left as it is.
   */
  def reconnect(initialOrderStates: Map[UUID, OrderState],
                initialCancelOnDisconnectOrders: Set[UUID],
                initialOrderListeners: Map[UUID, Set[OrderListener]],
                progress: ConnectionProgress): Unit = {
    channel =
      channelFactory.makeChannel(
        this,
        orderListener,
        initialOrderStates,
        initialCancelOnDisconnectOrders,
        initialOrderListeners,
        progress,
        reconnectInterval)
  }

  def createOrder(place: Place): OrderState = {
    val initialState = place.initialOrderState
    odbClient.logPlaceRequest(address.id, place)
    initialState
  }

  def logModificationRequest(modify: Modify): Unit = {
    odbClient.logModificationRequest(modify)
  }

  /**
   * The same Instant is logged and stored, e.g. an order at time T becomes Rejected(offlineError)
   * with lastUpdate local(T), so the log and the returned state agree.
   */
  def internalRejectOrder(orderId: UUID, currentState: OrderState): OrderState = {
    val error = offlineError
    val now = Instant.now
    odbClient.logInternalOrderReject(orderId, currentState, now, error)
    currentState.copy(
      status = OrderStatus.Rejected(error),
      lastUpdate = EventTimestamp.local(now))
  }

  override def placeOrder(orderId: UUID,
                          clientOriginator: Originator,
                          time: ReadableInstant,
                          brokerAccount: BrokerAccount,
                          milarenAccount: String,
                          instrument: String,
                          parameters: PlaceParameters,
                          listener: OrderListener): PendingCommand = {
    // The module is stamped once so the sent Place and the rejecting fallback carry the same
    // originator.
    val originator = clientOriginator.withModule(moduleName)
    sendMessage(Place(
      orderId,
      originator,
      time.toInstant,
      brokerAccount,
      milarenAccount,
      instrument,
      parameters,
      listener)) { error =>
      logger.error("error placing order", error)
      rejectingConnection.placeOrder(orderId, originator, time, brokerAccount, milarenAccount, instrument, parameters, listener)
    }
  }

  override def subscribe(orderId: UUID, listener: OrderListener): Unit = {
    sendMessage(Subscribe(
      orderId,
      listener,
      cancelOnDisconnect = false)) { _ =>
      // Each failure schedules a fresh subscribe through sendMessage, so retries repeat every
      // millisecond while writes keep failing and stop once close has set shutdown.
      retry {
        if (!shutdown) {
          subscribe(orderId, listener)
        }
      }
    }
  }

  override def modify(orderId: UUID,
                      clientOriginator: Originator,
                      time: ReadableInstant,
                      newModificationId: UUID,
                      currentModificationId: UUID,
                      action: ModificationAction,
                      listener: OrderListener): PendingCommand = {
    // As in placeOrder, the stamped originator is shared by the command and its fallback.
    val originator = clientOriginator.withModule(moduleName)
    sendMessage(Modify(
      orderId,
      originator,
      time.toInstant,
      newModificationId,
      currentModificationId,
      action,
      listener)) { error =>
      logger.error("error modifying order", error)
      rejectingConnection.modify(orderId, originator, time, newModificationId, currentModificationId, action, listener)
    }
  }

  def connectionStateUpdated(state: ConnectionListener.ConnectionState): Unit = {
    safely {
      connectionListener.connectionStateChanged(address.id, state)
    }
  }

  def heartbeatResponseReceived(rtt: Long): Unit = {
    safely {
      connectionListener.heartbeatResponseReceived(address.id, rtt)
    }
  }

  override def toString: String = address.id

  private def closeChannel(chan: Channel): Unit = {
    // If the Shutdown write fails, the retry re-reads the field: when reconnect has installed
    // another channel, that one is closed in turn; when the channel is unchanged, nothing further
    // happens.
    chan.writeAndFlush(BrokerChannelHandler.Shutdown).addListener(failureListener { _ =>
      retry {
        // check if the channel was replaced since this scheduled retry was submitted
        val newChan = channel
        if (chan != newChan) {
          closeChannel(newChan)
        }
      }
    })
  }

  override def close(): Unit = {
    // Set before closing, so pending subscribe retries see it and stop rescheduling.
    shutdown = true
    closeChannel(channel)
  }
}
