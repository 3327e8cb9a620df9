/*
 * Turns outgoing client Message values into a protobuf ClientMessage and writes its bytes into
 * Netty's outbound buffer. Each case builds its payload and stamps the message with a time. Place
 * and Modify use the time stored on the request, while Subscribe and Heartbeat use the current
 * clock. Protostuff writes the result without a length prefix, so any framing must come from
 * elsewhere in the pipeline.
 */
package eu.milaren.broker.client.impl.transport

import java.io.IOException

import com.typesafe.scalalogging.StrictLogging
import eu.milaren.broker.client.impl._
import eu.milaren.broker.proto.{ClientMessage, Conversions, RequestOrderStatus}
import io.netty.buffer.ByteBufOutputStream
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.MessageToByteEncoder
import io.protostuff.{LinkedBuffer, ProtobufIOUtil}

private[impl] class MessageEncoder(address: Address) extends MessageToByteEncoder[Message] with StrictLogging {

  import Converters._

  /**
   * The address id is read once here and added to every place-order conversion.
   */
  private val addressString = address.id

  def encode(ctx: ChannelHandlerContext, msg: Message, out: io.netty.buffer.ByteBuf): Unit = {
    val protoMessage = msg match {
      case place: Place => new ClientMessage(place.time.getMillis).setPlaceOrder(
        convertPlaceRequest(place, addressString)
      )
      case modify: Modify => new ClientMessage(modify.time.getMillis).setModifyOrder(
        convertModificationRequest(modify)
      )
      // The middle field of Subscribe is not sent.
      case Subscribe(orderId, _, cancelOnDisconnect) =>
        new ClientMessage(System.currentTimeMillis()).setRequestOrderStatus {
          new RequestOrderStatus()
            .setOrderId(Conversions.convertUUID(orderId))
            .setCancelOnDisconnect(cancelOnDisconnect)
        }
      case Heartbeat(timestamp) =>
        // The heartbeat's own timestamp goes inside the payload, separate from the envelope's send
        // time.
        new ClientMessage(System.currentTimeMillis()).setHeartbeat(new eu.milaren.broker.proto.Heartbeat(timestamp))
    }
    try
      // The generated message is passed as both the message and its schema. A new 512-byte scratch
      // buffer is allocated for each message.
      ProtobufIOUtil.writeTo(new ByteBufOutputStream(out), protoMessage, protoMessage, LinkedBuffer.allocate(512))
    catch {
      case err: IOException =>
        logger.error("Channel write error: failed to send message to server " + msg, err)
        // Rethrowing after logging lets the encoder's normal failure path fail the write.
        throw err
    }
  }
}
