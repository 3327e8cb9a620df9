/*
 * Reads records from the numbered log files in order, starting at the position saved in the
 * acknowledgement file and stopping at the appender's committed position. Construction restores
 * that position, or falls back to record 0 of the oldest file, and skips forward to it.
 * pendingMessages returns up to a chunk of messages tagged with packed positions, and moves to the
 * next file on a zero length or end of file. acknowledge saves a position through a temporary file
 * and a rename, then deletes older log files.
 */
package eu.milaren.logshipper
package impl
package file

import eu.milaren.logshipper.impl.ClientMessage.Data
import java.io.{EOFException, _}
import java.util

import com.typesafe.scalalogging.StrictLogging
import eu.milaren.logshipper.impl.file.Util._

import scala.annotation.tailrec
import scala.collection.mutable.ArrayBuffer

private[file] class FileReader(directory: File, appender: FileAppenderImpl)
    extends StorageBackend.Reader
    with StrictLogging {

  private val stateFile = new File(directory, lastAckFilename)

  /**
   * These are declared before currentFile because its initializer reads them.
   */
  private var (currentFileNumber, currentFilePosition) =
    unpackPosition(lastAckedPosition())

  private def openFile(number: Int) =
    new RandomAccessFile(fileWithNumber(directory, number), "r")

  private var currentFile: RandomAccessFile = {
    // records have variable length, so the already acknowledged ones
    // are skipped one by one
    @tailrec
    def doSkip(position: Long, records: Int, file: RandomAccessFile): Unit =
      if (records > 0) {
        val length = file.readInt()
        val newPos = position + 4 + hashLength + length
        file.seek(newPos)
        doSkip(newPos, records - 1, file)
      }
    val openedFile = openFile(currentFileNumber)
    // Skips currentFilePosition records from the start, so reading resumes at that record index.
    doSkip(openedFile.getFilePointer, currentFilePosition, openedFile)
    openedFile
  }

  private def loadAckedPosition(): Option[Long] =
    try {
      val is = new DataInputStream(new FileInputStream(stateFile))
      try {
        Some(is.readLong())
      } finally {
        is.close()
      }
    } catch {
      case _: IOException =>
        logger.debug(s"Unable to read state file $stateFile")
        None
    }

  private def lastAckedPosition(): Long = {
    loadAckedPosition() match {
      // A saved position beyond what the writer has committed is ignored, and so is a missing or
      // unreadable state file.
      case Some(position) if position <= appender.currentPosition =>
        position
      case _ => // either nothing was read or pointer is beyond current position
        packPosition(fileNumbers(directory).headOption.getOrElse(1), 0)
    }
  }

  @tailrec
  private def fetchChunk(result: ArrayBuffer[Data],
                         chunkSize: Int,
                         writerFileNumber: Int,
                         writerFilePosition: Int): ArrayBuffer[Data] = {
    // Stops once the chunk is full or the reader has caught up with the writer's committed file
    // and record; with the writer at 5/2, a reader at 4/10 keeps reading while one at 5/2 stops.
    if (result.length >= chunkSize ||
        (writerFileNumber <= currentFileNumber &&
        writerFilePosition <= currentFilePosition)) {
      result
    } else {
      val length = try { currentFile.readInt } catch {
        case _: EOFException => 0
      }
      if (length == 0) {
        // end of file reached
        currentFile.close()
        // Record indexes restart at 0 in each file, matching the writer's numbering.
        currentFileNumber += 1
        currentFilePosition = 0
        currentFile =
          new RandomAccessFile(fileWithNumber(directory, currentFileNumber), "r")

        fetchChunk(result, chunkSize, writerFileNumber, writerFilePosition)
      } else {
        val msgBuf = new Array[Byte](length)
        val hashBuf = new Array[Byte](hashLength)
        val message = try {
          currentFile.readFully(msgBuf)
          currentFile.readFully(hashBuf)
          if (!util.Arrays.equals(hashBuf, recordHash(msgBuf))) {
            // TODO: different type of exception?
            throw new IOException("Hash mismatch")
          }
          ClientMessage.DataMessage(
            packPosition(currentFileNumber, currentFilePosition),
            msgBuf)
        } catch {
          // A short read or a hash mismatch still yields a message at this position, flagged as
          // corrupted, and the position then moves past it.
          case e: IOException =>
            logger.error("Error while reading record", e)
            ClientMessage.CorruptedDataMessage(
              packPosition(currentFileNumber, currentFilePosition),
              msgBuf)
        }
        result += message
        currentFilePosition += 1
        fetchChunk(result, chunkSize, writerFileNumber, writerFilePosition)
      }
    }
  }

  def pendingMessages(chunkSize: Int): ArrayBuffer[Data] = {
    val (writerFileNumber, writerFilePosition) =
      // The writer's position is taken once per call, so records committed while this chunk is
      // read wait for the next call.
      unpackPosition(appender.currentPosition)
    fetchChunk(ArrayBuffer.empty[Data],
               chunkSize,
               writerFileNumber,
               writerFilePosition)
  }

  def acknowledge(position: Long): Unit = {
    try {
      // The value is written to a temporary file in the same directory and then renamed onto the
      // state file, rather than written in place.
      val f = File.createTempFile(stateFile.getName,
                                  null,
                                  stateFile.getParentFile)
      try {
        val out = new DataOutputStream(new FileOutputStream(f))
        try {
          out.writeLong(position)
          out.flush()
        } finally {
          out.close()
        }
        if (!f.renameTo(stateFile))
          throw new IOException(s"Unable to rename $f to $stateFile")
      } finally {
        // Removes the temporary file if the rename did not happen.
        f.delete()
      }

      // clean up unnecessary files
      val (fileNumber, _) = unpackPosition(position)
      // Only files numbered below the acknowledged one are deleted; the file holding the
      // acknowledged position is kept.
      for (number <- fileNumbers(stateFile.getParentFile)
           if number < fileNumber) {
        val file = fileWithNumber(stateFile.getParentFile, number)
        logger.debug(
          s"Log file no longer needed, removing: ${file.getAbsolutePath}")
        file.delete()
      }
    } catch {
      // Failures are logged, not thrown, so the caller is not told that the position went unsaved.
      case e: Exception =>
        logger.error("Unable to save acknowledged position", e)
    }
  }

  override def validate(): Unit = {}

  def close(): Unit = {
    currentFile.close()
  }
}
