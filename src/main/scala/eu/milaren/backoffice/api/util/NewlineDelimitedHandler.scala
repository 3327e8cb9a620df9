/*
 * Splits a streamed response body into newline-terminated lines. onLineReceived is called once per
 * complete line, without its newline. onChunkFinished is called after each body part that held at
 * least one newline. Bytes after a part's last newline are carried in a buffer and joined to the
 * head of the next part. A part with no newline is simply appended to the buffer.
 */
package eu.milaren.backoffice.api.util;

import io.netty.buffer.{ ByteBuf, Unpooled }
import org.asynchttpclient.AsyncHandler
import org.asynchttpclient.HttpResponseBodyPart

object NewlineDelimitedHandler {
  private val Newline = '\n'.toByte
}

abstract class NewlineDelimitedHandler[T] extends AsyncHandler[T] {
  import NewlineDelimitedHandler._

  def onLineReceived(line: ByteBuf): Unit

  def onChunkFinished(): Unit

  // Holds the incomplete trailing line carried over between body parts
  private val buffer = Unpooled.buffer

  @scala.annotation.tailrec
  private def processChunk(chunk: ByteBuf): Unit = {
    val indexOf =
      chunk.indexOf(chunk.readerIndex, chunk.readerIndex() + chunk.readableBytes(), Newline)
    if (indexOf == -1) {
      // Any earlier carry-over was already emitted as the first line, so only this part's tail is
      // kept.
      buffer.clear()
      buffer.writeBytes(chunk)
    } else {
      onLineReceived(chunk.slice(chunk.readerIndex, indexOf - chunk.readerIndex))
      chunk.skipBytes((indexOf - chunk.readerIndex) + 1)
      processChunk(chunk)
    }
  }

  override final def onBodyPartReceived(bodyPart: HttpResponseBodyPart): AsyncHandler.State = {
    val data = bodyPart.getBodyByteBuffer()
    val chunk: ByteBuf = Unpooled.wrappedBuffer(data)
    val chunkLength = chunk.readableBytes
    val indexOf = chunk.indexOf(0, chunkLength, Newline)
    if (indexOf == -1) {
      buffer.writeBytes(data)
    } else {
      val part = chunk.slice(0, indexOf)
      // The carried bytes and this part's head form one line. The slice shares the part's memory.
      onLineReceived(Unpooled.unmodifiableBuffer(buffer, part))

      chunk.skipBytes(indexOf + 1)

      processChunk(chunk)
      onChunkFinished()
    }

    AsyncHandler.State.CONTINUE
  }
}
