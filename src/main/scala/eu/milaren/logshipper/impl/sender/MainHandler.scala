/*
 * Runs the connection once the handshake is done: it validates the storage reader and schedules
 * three repeating tasks on the channel's executor, for heartbeats, data polling and
 * acknowledgement flushing. The polling and flushing tasks only fire pipeline user events, so
 * reading and acknowledging happen inside userEventTriggered. Incoming server messages update the
 * state those handlers read: the last heartbeat time, the latest acknowledged position and the
 * throttle flag. Closing, inactivity or an exception report a failure to the sender, and
 * unregistration cancels the tasks and closes the reader.
 */
package eu.milaren.logshipper.impl.sender

import com.typesafe.scalalogging.StrictLogging
import eu.milaren.logshipper.impl
import eu.milaren.logshipper.impl.ClientMessage
import io.netty.channel.{ChannelDuplexHandler, ChannelHandlerContext}
import java.util.concurrent.Future
import scala.concurrent.duration.FiniteDuration

private[sender] class MainHandler(
  sender: Sender,
  backend: impl.StorageBackend,
  pollInterval: FiniteDuration,
  chunkSize: Int,
  heartbeatInterval: FiniteDuration,
  heartbeatTimeout: FiniteDuration,
  ackFlushInterval: FiniteDuration)
extends ChannelDuplexHandler with StrictLogging {
  import MainHandler._
  /**
   * The tasks are kept so that channelUnregistered can cancel them; they stay empty until the
   * handshake completes.
   */
  private var heartbeatTask = Option.empty[Future[_]]
  private var sendDataTask = Option.empty[Future[_]]
  private var flushAckTask = Option.empty[Future[_]]
  private var lastHeartbeat = System.currentTimeMillis
  private val reader = backend.newReader()
  private var throttled = false
  /**
   * Only the newest acknowledged position is kept, so several acks within one flush interval
   * become a single reader.acknowledge call.
   */
  private var pendingAck = Option.empty[Long]

  /**
   * cancel(false) lets a task that is already running finish instead of interrupting it.
   */
  override def channelUnregistered(ctx: ChannelHandlerContext) = {
    heartbeatTask.foreach(_.cancel(false))
    sendDataTask.foreach(_.cancel(false))
    flushAckTask.foreach(_.cancel(false))
    reader.close()
    super.channelUnregistered(ctx)
  }

  private def newHeartbeatTask(ctx: ChannelHandlerContext) = new Runnable {
    def run = {
      val now = System.currentTimeMillis
      // Local time is compared with the timestamp the server sent, and abs catches a gap in either
      // direction; for example, with a 10s timeout a 12s gap fails the channel.
      if (math.abs(now - lastHeartbeat) > heartbeatTimeout.toMillis)
        failed(ctx, "Heartbeat timeout")
      ctx.writeAndFlush(ClientMessage.Heartbeat(now))
    }
  }

  private def newSendDataTask(ctx: ChannelHandlerContext) = new Runnable {
    def run = ctx.channel.pipeline.fireUserEventTriggered(SendData)
  }

  private def newFlushAckTask(ctx: ChannelHandlerContext) = new Runnable {
    def run = ctx.channel.pipeline.fireUserEventTriggered(FlushAck)
  }

  override def userEventTriggered(ctx: ChannelHandlerContext, evt: Any) = evt match {
    case HandshakeHandler.HandshakeDone =>
      reader.validate()

      heartbeatTask = Some(
        ctx.executor.scheduleWithFixedDelay(
          newHeartbeatTask(ctx),
          0,
          heartbeatInterval.length,
          heartbeatInterval.unit
        )
      )

      sendDataTask = Some(
        ctx.executor.scheduleWithFixedDelay(
          newSendDataTask(ctx),
          0,
          pollInterval.length,
          pollInterval.unit
        )
      )

      flushAckTask = Some(
        ctx.executor.scheduleWithFixedDelay(
          newFlushAckTask(ctx),
          0,
          ackFlushInterval.length,
          ackFlushInterval.unit
        )
      )

      sender.connected(ctx.channel)

    case SendData =>
      // Nothing is sent while the server has asked to stop or the outbound buffer is full, and at
      // most chunkSize messages go out per tick.
      if (!throttled && ctx.channel.isWritable) {
        val pending = reader.pendingMessages(chunkSize)
        pending.foreach(message => ctx.write(message))
        // Writes are batched and flushed once per tick, and only if something was written.
        if (pending.nonEmpty) ctx.flush()
      }

    case FlushAck =>
      pendingAck.foreach(reader.acknowledge)
      pendingAck = None

    // Events are consumed here, and none are forwarded to later handlers.
    case _ =>
  }

  override def channelRead(ctx: ChannelHandlerContext, msg: Any) = msg match {
    case ServerMessage.Heartbeat(timestamp) => lastHeartbeat = timestamp
    case ServerMessage.Acknowledgement(position) => pendingAck = Some(position)
    case ServerMessage.StopSending =>
      throttled = true
      sender.throttled(ctx.channel)
    case ServerMessage.ResumeSending =>
      throttled = false
      sender.unthrottled(ctx.channel)
  }

  private def failed(ctx: ChannelHandlerContext, reason: String): Unit = {
    sender.fail(reason)
    ctx.channel.close()
  }

  override def channelInactive(ctx: ChannelHandlerContext) = {
    failed(ctx, "Connection closed")
    super.channelInactive(ctx)
  }

  override def exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) =
    failed(ctx, s"$cause")
}

private[sender] object MainHandler {
  // Events fired through the pipeline by the scheduled tasks
  private case object SendData
  private case object FlushAck
}
