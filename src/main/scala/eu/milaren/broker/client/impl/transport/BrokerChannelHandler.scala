/*
 * Drives one broker connection as a Netty duplex handler through a small state machine. After
 * registration and a delay it resolves an address, connects, and waits for a handshake event, then
 * re-sends Subscribe for every order it knows. Outbound Place, Modify, Subscribe and shutdown
 * messages are accepted or rejected according to the current state. Inbound ServerMessages go to
 * ChannelOrderManager or become connection-state notifications. On failure it passes the current
 * orders, cancel-on-disconnect ids and listeners to connection.reconnect, which seeds the next
 * handler through the constructor.
 */
package eu.milaren.broker.client.impl.transport

import java.net.SocketAddress
import java.util.UUID

import com.typesafe.scalalogging.StrictLogging
import eu.milaren.broker.client.ConnectionListener.ConnectionState
import eu.milaren.broker.client.impl.Helpers._
import eu.milaren.broker.client.impl._
import eu.milaren.broker.client.model._
import eu.milaren.broker.client.impl.transport.BrokerChannelHandler._
import eu.milaren.broker.client.OrderListener
import eu.milaren.broker.proto.Conversions._
import eu.milaren.broker.proto.ServerMessage
import io.netty.channel._

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, ExecutionContextExecutor}
import scala.util.{Failure, Success}

/**
 * connectionProgress is a var because resolve() and withError() return an updated copy that must
 * replace it before the next failure or reconnect reads it.
 */
private[impl] class BrokerChannelHandler(
    manager: ConnectionManager,
    connection: ConnectionWrapper,
    orderListener: OrderListener,
    initialOrderStates: Map[UUID, OrderState],
    initialCancelOnDisconnectOrders: Set[UUID],
    initialOrderListeners: Map[UUID, Set[OrderListener]],
    var connectionProgress: ConnectionProgress,
    connectDelay: FiniteDuration
  ) extends ChannelDuplexHandler with StrictLogging {

  import State._

  /**
   * Starts as Initializing; only the AliveState values can move to Failed, and nothing here leaves
   * Failed afterwards.
   */
  private var state: State = Initializing

  private val orderManager = new ChannelOrderManager(
    connection, orderListener, initialOrderStates, initialCancelOnDisconnectOrders, initialOrderListeners)

  /**
   * Closes the channel and either reports Closed when the manager is shutting down or schedules a
   * reconnect. Initializing and Connected pass connectionProgress.aborted, while Connecting
   * records the error in the progress first.
   */
  private def failed(ctx: ChannelHandlerContext, reason: AnyRef): Unit = {
    state match {
      case Failed | Shutdown => // Supress multiple failures.
      case currentState: AliveState =>
        if (manager.shuttingDown()) {
          state = Shutdown
          ctx.close()
          connection.connectionStateUpdated(ConnectionState.Closed)
        } else {
          logger.error(s"[$connection] Connection failed (${ctx.channel()}): $reason")
          currentState match {
            case Initializing =>
              connection.connectionStateUpdated(ConnectionState.Disconnected(String.valueOf(reason)))
              connection.reconnect(
                orderManager.orders,
                orderManager.cancelOnDisconnectOrderIds,
                orderManager.listeners,
                connectionProgress.aborted
              )

            case Connected(address) =>
              connection.connectionStateUpdated(
                ConnectionState.Disconnected(s"Disconnected from $address: $reason"))
              connection.reconnect(
                orderManager.orders,
                orderManager.cancelOnDisconnectOrderIds,
                orderManager.listeners,
                connectionProgress.aborted
              )

            case Connecting =>
              val (maybeError, updatedProgress) = connectionProgress.withError(String.valueOf(reason))
              // A Disconnected notification is sent only when withError yields an error, but the
              // reconnect happens either way.
              maybeError.foreach { error =>
                connection.connectionStateUpdated(ConnectionState.Disconnected(error))
              }
              connection.reconnect(
                orderManager.orders,
                orderManager.cancelOnDisconnectOrderIds,
                orderManager.listeners,
                updatedProgress
              )
          }

          // Set only after reconnect is requested, so the channelInactive that follows the close
          // below falls into the suppressed first case.
          state = Failed
        }
    }
    // The shutdown branch has already closed the channel, so the isOpen check keeps it from
    // closing twice.
    if (ctx.channel().isOpen) {
      ctx.close()
    }
  }

  override def channelInactive(ctx: ChannelHandlerContext): Unit = {
    failed(ctx, "Channel closed")
  }

  override def exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable): Unit = {
    // Once Failed, further exceptions are neither logged nor handled again.
    if (state != Failed) {
      logger.error(s"[$connection] Exception caught", cause)
      failed(ctx, cause)
    }
  }

  override def channelRegistered(ctx: ChannelHandlerContext): Unit = {
    // The state check makes the delayed task do nothing if the channel failed or was shut down
    // during connectDelay.
    ctx.executor().schedule(connectDelay) {
      if (state == Initializing) {
        // Future callbacks run on the channel's own event loop, so the state and
        // connectionProgress writes below stay on that thread.
        implicit val ec: ExecutionContextExecutor = ExecutionContext.fromExecutor(ctx.executor())

        connectionProgress.resolve().onComplete {
          case Success((address, newProgress)) =>
            // Stored before connecting, so a failure while Connecting feeds the newer progress
            // into withError.
            connectionProgress = newProgress
            state = Connecting
            logger.debug(s"[$connection] Connecting to $address...")
            ctx.connect(address).addListener(new ChannelFutureListener {
              override def operationComplete(future: ChannelFuture): Unit = {
                if (!future.isSuccess) {
                  // Use submit() to marshall the call into Netty event loop thread.
                  ctx.executor().submit(failed(ctx, future.cause()))
                }
              }
            })

          case Failure(error) =>
            failed(ctx, error)
        }
      }
    }
  }

  override def userEventTriggered(ctx: ChannelHandlerContext, evt: scala.Any): Unit = {
    import HandshakeHandler._
    evt match {
      case HandshakeDone =>
        logger.info(s"[$connection] Connected to ${ctx.channel().remoteAddress}")
        state = Connected(ctx.channel().remoteAddress())

        // The listeners are already held by orderManager, so each resubscription sends
        // OrderListener.Empty and keeps only the order's cancel-on-disconnect flag.
        val cancelOnDisconnectOrders = orderManager.cancelOnDisconnectOrderIds
        for (id <- orderManager.orderIds) {
          sendStatusRequest(ctx, Subscribe(id, OrderListener.Empty, cancelOnDisconnectOrders.contains(id)))
        }

      case HandshakeFailed =>
        failed(ctx, "Invalid handshake response")
    }
  }

  /**
   * Place and Modify go out only while Connected. Any other state and message pair that no case
   * matches fails the promise, for example a Place while Connecting or anything while Failed.
   */
  override def write(
    ctx: ChannelHandlerContext,
    msg: scala.Any,
    promise: ChannelPromise
  ): Unit = (state, msg) match {
    case (Connected(_), placeRequest: Place) =>
      orderManager.orderPlaced(placeRequest)
      ctx.writeAndFlush(placeRequest, promise)

    case (Connected(_), modifyRequest: Modify) =>
      orderManager.modificationRequested(modifyRequest)
      ctx.writeAndFlush(modifyRequest, promise)
      // Automatically subscribing for order update
      orderManager.addSubscription(modifyRequest.orderId, modifyRequest.listener)

    case (Connected(_), subscribe: Subscribe) =>
      // A Subscribe goes to the server only when addSubscription returns false. The promise
      // succeeds at once, without waiting for that write.
      if (!orderManager.addSubscription(subscribe.orderId, subscribe.listener)) {
        sendStatusRequest(ctx, subscribe)
      }
      promise.setSuccess()

    // Before the handshake, subscriptions are only recorded; userEventTriggered sends them once
    // the handshake is done.
    case (Initializing | Connecting, subscribe: Subscribe) =>
      orderManager.addSubscription(subscribe.orderId, subscribe.listener)
      promise.setSuccess()

    // A shutdown request is honoured in every state except Failed, where it falls to the last case
    // and its promise fails.
    case (Initializing | Connecting | Connected(_) | Shutdown, BrokerChannelHandler.Shutdown) =>
      state = Shutdown
      ctx.close()
      connection.connectionStateUpdated(ConnectionState.Closed)
      promise.setSuccess()

    case (currentState, _) =>
      promise.tryFailure(new IllegalStateException(s"Unable to handle in state $currentState"))
  }

  private def sendStatusRequest(ctx: ChannelHandlerContext, subscribe: Subscribe): Unit = {
    // Send failures are resubmitted to the executor so that failed() runs on the event loop.
    ctx.writeAndFlush(subscribe).addListener(failureListener { error =>
      ctx.executor().submit(failed(ctx, error))
    })
  }

  private def handleConnectionStatusUpdate(
    ctx: ChannelHandlerContext,
    update: eu.milaren.broker.proto.ConnectionStatusUpdate
  ): Unit = {
    // A null server message is shown as "N/A".
    val text = Option(update.getMessage).getOrElse("N/A")
    val server = s"${ctx.channel().remoteAddress()}"
    val newState = update.getType match {
      case eu.milaren.broker.proto.ConnectionStatusUpdate.Type.COUNTERPARTY_FAILED =>
        ConnectionState.CounterpartyOffline(server, text)
      case eu.milaren.broker.proto.ConnectionStatusUpdate.Type.MAINTENANCE =>
        ConnectionState.Maintenance(server, text)
      case eu.milaren.broker.proto.ConnectionStatusUpdate.Type.ONLINE =>
        ConnectionState.Online(server)
    }
    connection.connectionStateUpdated(newState)
  }

  override def channelRead(ctx: ChannelHandlerContext, msg: AnyRef): Unit = {
    // The arrival time is captured before dispatch, so every handler gets the same receive
    // timestamp.
    val receiveNanos = System.nanoTime()

    state match {
      case Connected(_) =>
        msg match {
          case message: ServerMessage =>
            // Fields are checked in this order and only the first non-null one is handled; a
            // message with none of them set is ignored.
            if (message.getOrderUpdate != null) {
              orderManager.handleOrderUpdate(message.getOrderUpdate, receiveNanos)(failed(ctx, _))
            } else if (message.getModificationReject != null) {
              orderManager.handleModificationReject(message.getModificationReject, receiveNanos)
            } else if (message.getOrderRemoved != null) {
              orderManager.handleOrderRemoved(message.getOrderRemoved.getOrderId, receiveNanos)
            } else if (message.getConnectionStatusUpdate != null) {
              handleConnectionStatusUpdate(ctx, message.getConnectionStatusUpdate)
            }

          case otherMessage =>
            logger.error(s"Channel read error: received unknown message: $otherMessage")
        }

      // Messages that arrive before the handshake or after a failure or shutdown are dropped.
      case _ => // ignore
    }
  }
}

private[impl] object BrokerChannelHandler {

  private sealed trait State
  /**
   * AliveState marks the states in which a failure triggers a reconnect or a Closed notification
   * instead of being suppressed.
   */
  private sealed trait AliveState extends State

  private object State {
    case class Connected(address: SocketAddress) extends AliveState
    case object Initializing extends AliveState
    case object Connecting extends AliveState
    case object Failed extends State
    case object Shutdown extends State
  }

  /**
   * A message to write through the pipeline to close the connection; it is separate from
   * State.Shutdown.
   */
  case object Shutdown
}
