/*
 * Runs a symmetric handshake when a connection opens: it sends four magic bytes, then waits for as
 * many bytes and compares them. A match fires HandshakeDone and removes this handler, and a
 * mismatch throws.
 */
package eu.milaren.logshipper.impl.sender

import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.ByteToMessageDecoder
import java.util

// Absolutely nothing interesting, just a simple handshake:
// both sides send the same magic bytes and check what they receive.
private[sender] class HandshakeHandler() extends ByteToMessageDecoder
{
  import HandshakeHandler._

  def decode(ctx: ChannelHandlerContext, in: ByteBuf, out: util.List[AnyRef]): Unit =
  {
    // With fewer bytes than the handshake, nothing is read and they stay buffered until more
    // arrive.
    if(in.readableBytes() >= Handshake.length) {
      val serverHandshake = new Array[Byte](Handshake.length)
      in.readBytes(serverHandshake)
      if (Handshake sameElements serverHandshake) {
        ctx.fireUserEventTriggered(HandshakeDone)
        // After removal, later bytes go to the next handler, and ByteToMessageDecoder passes on
        // any bytes it still holds.
        ctx.pipeline().remove(this)
      }
      else throw new IllegalArgumentException("Handshake failed")
    }
  }

  override def channelActive(ctx: ChannelHandlerContext): Unit =
  {
    val response = ctx.alloc().buffer(Handshake.length)
    response.writeBytes(Handshake)
    ctx.writeAndFlush(response)
    super.channelActive(ctx)
  }
}

private[sender] object HandshakeHandler
{
  case object HandshakeDone
  private val Handshake: Array[Byte] = "EXL2".getBytes
}
