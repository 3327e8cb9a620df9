/*
 * Writes ClientMessage values for the server as one type byte and an 8-byte timestamp or position,
 * then, for data messages, the payload bytes with no length prefix. It keeps no state, so one
 * shared instance can serve every channel.
 */
package eu.milaren.logshipper.impl.sender

import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandler.Sharable
import io.netty.channel.ChannelHandlerContext

import io.netty.handler.codec.MessageToByteEncoder

import eu.milaren.logshipper.impl.ClientMessage
import eu.milaren.logshipper.impl.ClientMessage._

// The encoder part of the protocol on the client side
@Sharable
private[sender] object Encoder extends MessageToByteEncoder[ClientMessage]
{
  def encode(ctx: ChannelHandlerContext, msg: ClientMessage, out: ByteBuf): Unit =
  {
    import MessageTypes._
    msg match {
      case Heartbeat(timestamp) =>
        out.writeByte(ClientHeartbeat)
        out.writeLong(timestamp)
      case DataMessage(position, payload) =>
        out.writeByte(Data)
        out.writeLong(position)
        out.writeBytes(payload)
      // Corrupted data uses the same layout as normal data and differs only in its type byte.
      case CorruptedDataMessage(position, payload) =>
        out.writeByte(CorruptedData)
        out.writeLong(position)
        out.writeBytes(payload)
    }
  }
}
