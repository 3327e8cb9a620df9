/*
 * Appends records to a sequence of numbered memory-mapped files in one directory, and starts a new
 * file when the next record would not fit in maxFileSize bytes. A caller's batch is written under
 * the object's monitor. The caller then waits on a phaser, and the phaser's advance runs commit,
 * so batches from concurrent callers can share one force. commit publishes the file number and
 * record index reached as a volatile packed position, which readers treat as their limit.
 */
package eu.milaren.logshipper.impl.file

import java.io.{File, IOException, RandomAccessFile}
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel.MapMode
import java.util.concurrent.Phaser

import com.typesafe.scalalogging.StrictLogging

private[file] class FileAppenderImpl(directory: File, startingFileNumber: Int,
                                     maxFileSize: Int, fsync: Boolean)
  extends StrictLogging {

  private var currentFileNumber = startingFileNumber
  private var currentFile = openFile(currentFileNumber)
  private var currentBuffer = mapFile(currentFile)
  /**
   * Index of the next record within the current file, not a byte offset; this is the value packed
   * into positions.
   */
  private var currentFilePosition = 0
  private var currentFileSize = 0

  /**
   * A phase advances once every registered append has arrived, and onAdvance then commits;
   * returning false keeps the phaser from terminating, so later batches can use it.
   */
  private val commitPhaser = new Phaser() {
    override def onAdvance(phase: Int, registeredParties: Int): Boolean = {
      commit()
      false
    }
  }

  @volatile private var currentPackedPos =
    Util.packPosition(currentFileNumber, currentFilePosition)

  logger.debug(s"Log writer started at $currentFileNumber/$currentFilePosition")

  private def openFile(fileNumber: Int): RandomAccessFile = {
    val file = Util.fileWithNumber(directory, fileNumber)
    if (file.exists())
      throw new IOException("File already exists: " + file.getAbsolutePath)

    new RandomAccessFile(file, "rw")
  }

  private def mapFile(file: RandomAccessFile): MappedByteBuffer = {
    file.getChannel.map(MapMode.READ_WRITE, 0, maxFileSize)
  }

  private def appendOne(message: Array[Byte]): Unit = {
    // A stored length of 0 is what readers take as the end of a file, so a real record must never
    // have one.
    require(message.length > 0, "Message can not be empty")
    // A record is a 4-byte length, then the message, then its hash; a 100-byte message occupies
    // 104 + hashLength bytes.
    val recordLength = 4 + Util.hashLength + message.length

    if (recordLength > maxFileSize)
      throw new IllegalArgumentException(
        s"Record length of $recordLength exceeds max file size of $maxFileSize")

    // The full file is forced and closed before the next number is opened, and the record then
    // goes at offset 0 of the new file.
    if (currentFileSize + recordLength > maxFileSize) {
      logger.debug(
        s"Switching to next file at $currentFileNumber/$currentFilePosition")

      currentBuffer.force()
      currentFile.close()

      currentFileNumber += 1
      currentFile = openFile(currentFileNumber)
      currentBuffer = mapFile(currentFile)
      currentFilePosition = 0
      currentFileSize = 0
    }

    currentBuffer.putInt(message.length)
    currentBuffer.put(message)
    currentBuffer.put(Util.recordHash(message))
    currentFilePosition += 1
    currentFileSize += recordLength
  }

  /**
    * Commits changes to disk storage (if fsync is enabled) and updates current
    * position
    */
  private def commit(): Unit = synchronized {
    if (fsync)
      currentBuffer.force()

    // This runs under the same monitor as the batch write, so the published position never points
    // into a half-written batch.
    currentPackedPos = Util.packPosition(currentFileNumber, currentFilePosition)
  }

  /**
    * Returns the packed position up to which messages are committed
    */
  def currentPosition: Long = currentPackedPos

  /**
    * Appends and commits a batch of messages.
    * Blocks until the batch is committed.
    *
    * @param messages a batch of messages to be appended
    * @return the arrival phase number of the commit phaser
    */
  def append(messages: Seq[Array[Byte]]): Int = {
    // Registering before writing makes the phase wait for this caller, so the commit that releases
    // it comes after its records are in the buffer.
    commitPhaser.register()
    try {
      synchronized {
        messages.foreach(appendOne)
      }
      commitPhaser.arriveAndAwaitAdvance()
    } finally {
      commitPhaser.arriveAndDeregister()
    }
  }

  def close(): Unit = {
    logger.debug(s"Shutting down at $currentFileNumber/$currentFilePosition")
    currentBuffer.force()
    currentFile.close()
  }
}
