/*
 * Runs a two-way byte handshake when a connection opens. When the channel becomes active it sends
 * a fixed byte marker, then waits until the peer has sent at least as many bytes and compares
 * them. A match fires HandshakeDone and removes this handler from the pipeline. A mismatch fires
 * HandshakeFailed as a user event for later handlers to act on.
 */
package eu.milaren.broker.client.impl.transport

import java.util

import com.google.common.base.Charsets
import eu.milaren.broker.client.impl.transport.HandshakeHandler.{HandshakeDone, HandshakeFailed}
import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.ByteToMessageDecoder

private[impl] object HandshakeHandler {

  private val handshake = "EXB1".getBytes(Charsets.UTF_8)

  case object HandshakeFailed
  case object HandshakeDone

}

private[impl] class HandshakeHandler extends ByteToMessageDecoder {

  def decode(ctx: ChannelHandlerContext, in: ByteBuf, out: util.List[AnyRef]): Unit = {
    // With too few bytes it returns without reading, and ByteToMessageDecoder keeps the bytes and
    // calls again when more arrive.
    if (in.readableBytes() >= HandshakeHandler.handshake.length) {
      val serverHandshake = new Array[Byte](HandshakeHandler.handshake.length)
      in.readBytes(serverHandshake)
      // Arrays compare by reference, so deep is needed to compare their contents.
      if (HandshakeHandler.handshake.deep != serverHandshake.deep) {
        ctx.fireUserEventTriggered(HandshakeFailed)
      } else {
        ctx.fireUserEventTriggered(HandshakeDone)
        // Once removed, the decoder passes any bytes still buffered after the marker on to the
        // next handler.
        ctx.pipeline().remove(this)
      }
    }
  }

  override def channelActive(ctx: ChannelHandlerContext): Unit = {
    val response = ctx.alloc().buffer(HandshakeHandler.handshake.length)
    response.writeBytes(HandshakeHandler.handshake)
    ctx.writeAndFlush(response)
    super.channelActive(ctx)
  }

}
