/*
 * Turns bytes from the server into ServerMessage values. Each message is one type byte, followed
 * by an 8-byte long for heartbeats and acknowledgements, or by nothing for the two flow-control
 * signals.
 */
package eu.milaren.logshipper.impl.sender

import java.util

import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.ByteToMessageDecoder

import ServerMessage._

// The decoder part of the protocol on the client side.
private[sender] class Decoder extends ByteToMessageDecoder
{
  override def decode(ctx: ChannelHandlerContext, in: ByteBuf, out: util.List[AnyRef]): Unit =
  {
    import MessageTypes._
    if(in.readableBytes() > 0) {
      // The MessageTypes names are capitalised, so Scala matches them as constant values rather
      // than binding new variables.
      val message = in.readByte() match {
        case ServerHeartbeat => Heartbeat(in.readLong())
        case Acknowledgement => ServerMessage.Acknowledgement(in.readLong())
        case StopSending => ServerMessage.StopSending
        case ResumeSending => ServerMessage.ResumeSending
      }
      out.add(message)
    }
  }
}
