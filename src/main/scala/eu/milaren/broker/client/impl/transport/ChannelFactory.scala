/*
 * Builds Netty client channels for a broker connection. Each channel gets its own pipeline: a
 * handshake handler, then 4-byte length framing, protobuf decoding into ServerMessage, outbound
 * encoding, heartbeats and finally BrokerChannelHandler, which receives the order state and
 * listeners to start from. The shared manager, event loop group and heartbeat settings come from
 * the constructor. makeChannel only registers the channel with the event loop and does not connect
 * it.
 */
package eu.milaren.broker.client.impl.transport

import java.util
import java.util.UUID

import eu.milaren.broker.client.OrderListener
import eu.milaren.broker.client.model.OrderState
import eu.milaren.broker.proto.ServerMessage
import io.netty.bootstrap.Bootstrap
import io.netty.buffer.{ByteBuf, ByteBufInputStream}
import io.netty.channel._
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.codec.{ByteToMessageDecoder, LengthFieldBasedFrameDecoder, LengthFieldPrepender}
import io.protostuff.ProtobufIOUtil

import scala.concurrent.duration.FiniteDuration

private[impl] class ChannelFactory(
                                    manager: ConnectionManager,
                                    eventLoopGroup: EventLoopGroup,
                                    heartbeatInterval: FiniteDuration,
                                    heartbeatTimeout: FiniteDuration
                                  ) {
  def makeChannel(
                   connection: ConnectionWrapper,
                   orderListener: OrderListener,
                   initialOrderStates: Map[UUID, OrderState],
                   initialCancelOnDisconnectOrders: Set[UUID],
                   initialOrderListeners: Map[UUID, Set[OrderListener]],
                   connectionProgress: ConnectionProgress,
                   connectDelay: FiniteDuration
                 ): Channel = {
    val bootstrap: Bootstrap = new Bootstrap()
      .group(eventLoopGroup)
      .channel(classOf[NioSocketChannel])
      .handler(new ChannelInitializer[Channel] {
        // Runs once per channel, so every handler here is created fresh and no handler state is
        // shared between channels.
        override def initChannel(ch: Channel): Unit = {
          val pipeline = ch.pipeline()

          pipeline.addLast(new HandshakeHandler())
          // Reads a 4-byte length at offset 0 and strips it from the frame. Frames longer than
          // 0x100000 bytes fail as soon as their length is read, because failFast is true.
          pipeline.addLast(new LengthFieldBasedFrameDecoder(0x100000, 0, 4, 0, 4, true))
          // Outbound messages travel from tail to head, so MessageEncoder output passes through
          // here and gets a 4-byte length prefix.
          pipeline.addLast(new LengthFieldPrepender(4))
          pipeline.addLast(
            new ByteToMessageDecoder {
              override def decode(ctx: ChannelHandlerContext,
                                  msg: ByteBuf,
                                  out: util.List[AnyRef]): Unit = {

                val result = new ServerMessage
                // The fresh ServerMessage serves as both the target and its own schema, so each
                // frame yields one decoded message.
                ProtobufIOUtil.mergeFrom(new ByteBufInputStream(msg), result, result)
                out.add(result)
              }
            })
          pipeline.addLast(new MessageEncoder(connection.address))

          // Sits before BrokerChannelHandler, so inbound decoded messages reach the heartbeat
          // logic first.
          pipeline.addLast(new HeartbeatHandler(connection, heartbeatInterval, heartbeatTimeout))

          pipeline.addLast(
            new BrokerChannelHandler(
              manager,
              connection,
              orderListener,
              initialOrderStates,
              initialCancelOnDisconnectOrders,
              initialOrderListeners,
              connectionProgress,
              connectDelay
            ))
        }
      })
      .option[java.lang.Boolean](ChannelOption.SO_KEEPALIVE, true)
      .option[java.lang.Boolean](ChannelOption.TCP_NODELAY, true)
      .option[Integer](ChannelOption.CONNECT_TIMEOUT_MILLIS, heartbeatTimeout.toMillis.toInt)

    // Returns the channel as soon as registration is started, without waiting for it to finish or
    // for any connection.
    bootstrap.register().channel()
  }
}
