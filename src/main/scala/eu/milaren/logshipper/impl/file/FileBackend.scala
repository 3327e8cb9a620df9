/*
 * Prepares a log directory, then acts as the storage backend: it appends through a
 * FileAppenderImpl and creates FileReaders bound to that appender. At startup it deletes files
 * that are neither log files nor the acknowledgement file, and it shrinks log files that hold no
 * records, all before the appender picks its first file number.
 */
package eu.milaren.logshipper.impl.file

import java.io.{File, IOException, RandomAccessFile}

import com.typesafe.scalalogging.StrictLogging
import eu.milaren.logshipper.FileAppender
import eu.milaren.logshipper.impl.StorageBackend

private[logshipper] class FileBackend(directory: File,
                                      maxFileSize: Int,
                                      fsync: Boolean)
    extends StorageBackend
    with FileAppender
    with StrictLogging {

  // This runs before appenderImpl is built, so cleanup and truncation finish before the starting
  // file number is chosen.
  locally {
    FileBackend.initDirectory(directory)
  }

  private val appenderImpl = {
    val startingFileNumber =
      // Writing starts one past the highest existing number, or at 1 in an empty directory; with
      // files 3, 4 and 5 present it starts in file 6.
      Util.fileNumbers(directory).lastOption.map(_ + 1).getOrElse(1)
    new FileAppenderImpl(directory, startingFileNumber, maxFileSize, fsync)
  }

  def append(messages: Seq[Array[Byte]]): Unit = {
    appenderImpl.append(messages)
  }

  def newReader() = new FileReader(directory, appenderImpl)

  def close(): Unit = {
    appenderImpl.close()
  }
}

private[logshipper] object FileBackend extends StrictLogging {

  private def truncateIfEmpty(file: File): Unit = {
    val f = new RandomAccessFile(file, "rws")
    try {
      // A file too short to hold a length is reset to a single zero length, which readers treat as
      // the end of the file.
      if (f.length() < 4) {
        f.setLength(0)
        f.seek(0)
        f.writeInt(0) // write four nulls
      } else {
        val firstValue = f.readInt()
        if (firstValue == 0) {
          // file holds no records, drop the preallocated space
          f.setLength(4)
        }
      }
    } finally {
      f.close()
    }
  }

  private def initDirectory(directory: File): Unit = {
    import Util._

    if (!directory.exists()) {
      if (!directory.mkdirs())
        throw new IOException(
          s"Unable to create directory: ${directory.getAbsolutePath}")
    } else if (directory.exists() && !directory.isDirectory) {
      throw new IOException(
        s"Path exists but isn't a directory: ${directory.getAbsolutePath}")
    }

    // Only the acknowledgement file and log files are kept, so stray files, such as leftover
    // temporary state files, are removed here.
    directory.listFiles().foreach { file =>
      if (file.getName == lastAckFilename || isLogFile(file)) {
        if (isLogFile(file)) truncateIfEmpty(file)
      } else {
        logger.info(s"Removing unused file ${file.getAbsolutePath}")
        file.delete()
      }
    }
  }
}
