/*
 * Runs client and server messages through the same pipeline as the sender, using an
 * EmbeddedChannel. Outbound messages pass through Encoder and then LengthFieldPrepender(4).
 * Inbound bytes pass through the frame decoder, which strips the 4-byte length, and then Decoder.
 * frame builds the expected bytes by hand: a big-endian length, one type byte, an optional 8-byte
 * value and the payload. Client types are 1 to 3 and server types 4 to 7, and any other type makes
 * decoding fail.
 */
package eu.milaren.logshipper.impl.sender

import java.nio.ByteBuffer

import eu.milaren.logshipper.impl.ClientMessage
import io.netty.buffer.{ByteBuf, Unpooled}
import io.netty.channel.embedded.EmbeddedChannel
import io.netty.handler.codec.{DecoderException, LengthFieldBasedFrameDecoder, LengthFieldPrepender}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class FramingTest {
  private val channel =
    // The frame decoder reads a 4-byte length at offset 0, makes no adjustment, strips those 4
    // bytes and accepts at most 0x100000 bytes in one frame.
    new EmbeddedChannel(new LengthFieldBasedFrameDecoder(0x100000, 0, 4, 0, 4), new LengthFieldPrepender(4), Encoder, new Decoder)

  private def frame(kind: Int, value: Option[Long], payload: String = ""): Array[Byte] = {
    // For example, frame(2, Some(7), "abc") has a body of 1 + 8 + 3 = 12 bytes, which is written
    // as the length. payload.length equals the byte count only because the payloads are ASCII.
    val body = 1 + 8 * value.size + payload.length
    val buffer = ByteBuffer.allocate(4 + body).putInt(body).put(kind.toByte)
    value.foreach(buffer.putLong)
    buffer.put(payload.getBytes).array
  }

  @Test
  def clientMessagesAreLengthPrefixedTypeAndBigEndianFields(): Unit = {
    channel.writeOutbound(ClientMessage.Heartbeat(5), ClientMessage.DataMessage(7, "abc".getBytes),
      ClientMessage.CorruptedDataMessage(8, "d".getBytes))
    val out = Unpooled.buffer()
    // Each outbound buffer is copied and then released, since Netty buffers are reference-counted.
    // The loop stops at the first null, when the channel holds no more output.
    Iterator.continually(channel.readOutbound[ByteBuf]()).takeWhile(_ != null).foreach(b => { out.writeBytes(b); b.release() })
    val bytes = new Array[Byte](out.readableBytes)
    out.readBytes(bytes)
    assertArrayEquals(frame(1, Some(5)) ++ frame(2, Some(7), "abc") ++ frame(3, Some(8), "d"), bytes)
  }

  @Test
  def serverMessagesAreDecodedAndAnUnknownTypeFails(): Unit = {
    channel.writeInbound(Unpooled.wrappedBuffer(frame(4, Some(11)) ++ frame(5, Some(12)) ++ frame(6, None) ++ frame(7, None)))
    assertEquals(Seq(ServerMessage.Heartbeat(11), ServerMessage.Acknowledgement(12), ServerMessage.StopSending, ServerMessage.ResumeSending),
      Iterator.continually(channel.readInbound[ServerMessage]()).takeWhile(_ != null).toList)
    // Type 9 is neither a client nor a server type, and the pipeline surfaces the failure as
    // DecoderException.
    assertThrows(classOf[DecoderException], () => channel.writeInbound(Unpooled.wrappedBuffer(frame(9, None))))
  }
}
