/*
 * Keeps the connection alive and detects a silent peer. On activation it schedules a repeating
 * task on the channel's own executor. That task raises a TimeoutException if nothing has been
 * acknowledged within heartbeatTimeout, and it sends a Heartbeat once the HandshakeDone event has
 * set the flag. Server heartbeat replies refresh the last-ack time and report the round trip to
 * the connection. Since the task and the handlers run on the same executor, the mutable fields
 * need no locking.
 */
package eu.milaren.broker.client.impl.transport

import com.typesafe.scalalogging.StrictLogging
import eu.milaren.broker.client.impl.Heartbeat
import eu.milaren.broker.client.impl.Helpers._
import eu.milaren.broker.client.impl.transport.HandshakeHandler.HandshakeDone
import eu.milaren.broker.proto.ServerMessage
import io.netty.channel.{ChannelHandlerContext, ChannelInboundHandlerAdapter}

import scala.concurrent.duration.FiniteDuration

private[impl] object HeartbeatHandler {

  class TimeoutException(reason: String) extends Exception(reason)

}

private[impl] class HeartbeatHandler(connection: ConnectionWrapper, heartbeatInterval: FiniteDuration, heartbeatTimeout: FiniteDuration)
  extends ChannelInboundHandlerAdapter with StrictLogging {

  import eu.milaren.broker.client.impl.transport.HeartbeatHandler._

  private var heartbeatTask = Option.empty[java.util.concurrent.Future[_]]
  private var lastAckedHeartbeat = 0L
  private var handshakeDone = false

  /**
   * cancel(false) lets a tick already running finish instead of interrupting it.
   */
  override def channelUnregistered(ctx: ChannelHandlerContext): Unit = {
    heartbeatTask.foreach(_.cancel(false))
    super.channelUnregistered(ctx)
  }

  override def channelActive(ctx: ChannelHandlerContext): Unit = {
    // Starting the clock here means the same timeout also bounds the handshake. With a timeout of
    // 10s and no reply, the first tick at or after 10s raises "Handshake timeout".
    lastAckedHeartbeat = System.currentTimeMillis()
    heartbeatTask = Some(ctx.executor().scheduleAtFixedRate(heartbeatInterval) {
      val now = System.currentTimeMillis()
      // The check does not stop the task, so each later tick past the limit fires the exception
      // again.
      if (Math.abs(now - lastAckedHeartbeat) >= heartbeatTimeout.toMillis) {
        val reason = if (handshakeDone) "Heartbeat timeout" else "Handshake timeout"
        ctx.fireExceptionCaught(new TimeoutException(reason))
      }
      if (handshakeDone) {
        ctx.writeAndFlush(Heartbeat(System.currentTimeMillis()))
      }
    })
    super.channelActive(ctx)
  }

  override def channelRead(ctx: ChannelHandlerContext, msg: AnyRef): Unit = {
    msg match {
      case serverMsg: ServerMessage if serverMsg.getHeartbeat != null =>
        val now = System.currentTimeMillis()
        val heartbeat = serverMsg.getHeartbeat
        // The reply's id is the send time it acknowledges, so the timeout is measured from that
        // send and not from when the reply arrived.
        lastAckedHeartbeat = heartbeat.getId
        // Round trip is arrival time minus send time. For example, an id of 1000 read at 1040
        // reports 40 ms.
        connection.heartbeatResponseReceived(now - heartbeat.getId)
      // Only server messages that carry a heartbeat stop here, and every other message goes on up
      // the pipeline.
      case _ => super.channelRead(ctx, msg)
    }
  }

  override def userEventTriggered(ctx: ChannelHandlerContext, evt: AnyRef): Unit = {
    evt match {
      case HandshakeDone => handshakeDone = true
      case _ =>
    }
    super.userEventTriggered(ctx, evt)
  }
}
