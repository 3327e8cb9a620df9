/*
 * Checks FileBackend's on-disk records and how it restarts. Each record is a 4-byte length, the
 * payload and its 20-byte SHA-1, so "ab" fills 4 + 2 + 20 = 26 bytes and the next length starts at
 * offset 26. Writing 'x' at offset 30 overwrites the first payload byte of "cd", so its hash no
 * longer matches and it comes back as CorruptedDataMessage. After a restart, reading resumes at
 * the acknowledged record, and new appends go into the next file.
 */
package eu.milaren.logshipper.impl.file

import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.file.Files
import java.security.MessageDigest

import eu.milaren.logshipper.impl.ClientMessage.{CorruptedDataMessage, Data, DataMessage}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class FileBufferTest {
  private val directory = Files.createTempDirectory("buffer").toFile

  private def shown(messages: Seq[Data]) = messages.map {
    // A position carries the file number in its high 32 bits and the index within that file in its
    // low 32 bits, so (2L << 32) | 0 is shown as (2, 0).
    case DataMessage(position, payload) => (position >> 32, position.toInt, new String(payload))
    case CorruptedDataMessage(position, _) => (position >> 32, position.toInt, "corrupted")
  }

  @Test
  def recordsAreLengthPayloadAndSha1AndAFailedHashIsShippedAsCorrupted(): Unit = {
    val backend = new FileBackend(directory, 1024, fsync = true)
    backend.append(Seq("ab".getBytes, "cd".getBytes))
    val bytes = Files.readAllBytes(directory.toPath.resolve("00000001.lsh"))
    val expected = ByteBuffer.allocate(26).putInt(2).put("ab".getBytes).put(MessageDigest.getInstance("SHA-1").digest("ab".getBytes))
    assertArrayEquals(expected.array, bytes.take(26))
    assertEquals(2, ByteBuffer.wrap(bytes, 26, 4).getInt)

    val file = new RandomAccessFile(directory.toPath.resolve("00000001.lsh").toFile, "rw")
    try { file.seek(26 + 4); file.write('x') } finally file.close()
    assertEquals(Seq((1, 0, "ab"), (1, 1, "corrupted")), shown(backend.newReader().pendingMessages(10)))
    backend.close()
  }

  @Test
  def aRestartReadsFromTheLastAcknowledgedRecordAndWritesANewFile(): Unit = {
    val first = new FileBackend(directory, 1024, fsync = false)
    first.append(Seq("a".getBytes, "b".getBytes, "c".getBytes))
    val reader = first.newReader()
    // Acknowledging "b", at (1, 1), still leaves "b" pending after the restart: the acknowledged
    // record itself is read again.
    reader.acknowledge(reader.pendingMessages(10)(1).asInstanceOf[DataMessage].position)
    reader.close()
    first.close()

    val second = new FileBackend(directory, 1024, fsync = false)
    second.append("d".getBytes)
    // "d" goes to file 2 at index 0 rather than being added to file 1.
    assertEquals(Seq((1, 1, "b"), (1, 2, "c"), (2, 0, "d")), shown(second.newReader().pendingMessages(10)))
    second.close()
  }
}
