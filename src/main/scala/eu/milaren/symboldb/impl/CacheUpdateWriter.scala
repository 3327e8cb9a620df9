/*
 * Writes cache updates into two zip archives, one for instruments and one for schedules. Each
 * updated symbol becomes an entry holding its JSON on a single line, and each removed symbol
 * becomes an empty entry. Each schedules update becomes one numbered entry holding all given
 * schedules in one object. Both archives share one serialization buffer. finish closes both
 * archives and reports, for each path, whether anything was written, so it must come after all
 * updates.
 */
package eu.milaren.symboldb.impl

import java.io._
import java.nio.file.Path
import java.util.zip.{ZipEntry, ZipOutputStream}

import com.google.common.base.Charsets.UTF_8
import com.google.gson.{Gson, JsonObject}
import com.google.gson.stream.JsonWriter
import eu.milaren.symboldb.impl.Utils.symbolIdToFilename

private[impl] class CacheUpdateWriter(
  instrumentsFile: File, schedulesFile: File, compressionLevel: Int
) {
  import CacheUpdateWriter._

  private val instrumentZipFile = ZipFile(instrumentsFile, compressionLevel)
  private val schedulesZipFile =
    // If the schedules archive cannot be opened, the already opened instruments archive is closed
    // before rethrowing so its file is not left open.
    try ZipFile(schedulesFile, compressionLevel) catch { case e: Throwable => instrumentZipFile.close(); throw e }

  /**
   * Gives each schedules entry a distinct name: the third call writes the entry with suffix 2.
   */
  private var scheduleCounter: Int = 0

  private val buffer = new ByteArrayOutputStream(JsonWriterBufferSize)

  def updatedSymbol(id: String, entry: JsonObject): Unit = {
    // Marks the archive as written so finish reports it as non-empty.
    instrumentZipFile.empty = false
    writeJson(instrumentZipFile.stream, buffer, symbolIdToFilename(id), entry)
  }

  def updateSchedules(schedules: Map[String, JsonObject]): Unit = {
    schedulesZipFile.empty = false
    writeSchedules(
      schedules, schedulesZipFile.stream, buffer,
      entryName = s"${Cache.SchedulesEntryNamePrefix}_$scheduleCounter"
    )
    scheduleCounter += 1
  }

  def removedSymbol(id: String): Unit = {
    // Adding an empty entry to an instruments cache file is a way to specify that
    // the corresponding instrument is deleted.
    instrumentZipFile.empty = false
    instrumentZipFile.stream.putNextEntry(new ZipEntry(symbolIdToFilename(id)))
    instrumentZipFile.stream.closeEntry()
  }

  /**
   * The finally closes the schedules archive even when closing the instruments archive throws.
   */
  private def closeStreams(): Unit = try { instrumentZipFile.close() } finally { schedulesZipFile.close() }

  def finish(): CacheUpdates = {
    closeStreams()
    CacheUpdates(
      CacheUpdate(instrumentZipFile.file.toPath, instrumentZipFile.empty),
      CacheUpdate(schedulesZipFile.file.toPath, schedulesZipFile.empty)
    )
  }
}

object CacheUpdateWriter {
  /**
   * That is 32 KiB for the file buffer and 8 KiB initial capacity for the JSON buffer.
   */
  private val ZipStreamBufferSize = 1 << 15
  private val JsonWriterBufferSize = 1 << 13

  private[impl] case class CacheUpdates(instrumentsUpdate: CacheUpdate, schedulesUpdate: CacheUpdate)
  private[impl] case class CacheUpdate(path: Path, isEmpty: Boolean) { def nonEmpty: Boolean = !isEmpty }

  private case class ZipFile(file: File, compressionLevel: Int) {
    private val fileStream = new FileOutputStream(file)

    val stream = new ZipOutputStream(new BufferedOutputStream(fileStream, ZipStreamBufferSize), UTF_8)
    stream.setLevel(compressionLevel)

    var empty = true

    /**
     * fileStream is closed in finally so the file handle is released even if finishing the zip
     * fails.
     */
    def close(): Unit = try { stream.close() } finally { fileStream.close() }
  }

  private[impl] def writeSchedules(
    schedules: Map[String, JsonObject], zipStream: ZipOutputStream, buffer: ByteArrayOutputStream, entryName: String
  ): Unit = {
    val entry = new JsonObject
    for((id, schedule) <- schedules) entry.add(id, schedule)
    writeJson(zipStream, buffer, entryName, entry)
  }

  private[impl] def writeJson(
    zipStream: ZipOutputStream, buffer: ByteArrayOutputStream, entryName: String, entry: JsonObject
  ): Unit = {
    // Clears the previous entry's bytes, which would otherwise be written again.
    buffer.reset()
    val writer = new JsonWriter(new OutputStreamWriter(buffer, UTF_8))
    // With disabled indents Gson puts each json object on a single line, effectively making the stream a sequence
    // of lines.
    writer.setIndent("")
    new Gson().toJson(entry, writer)
    // Pushes the encoded characters into the buffer; without it the copied JSON could be cut
    // short.
    writer.flush()
    // The entry opens only after serialization succeeds, so a serialization failure leaves no
    // partial entry.
    zipStream.putNextEntry(new ZipEntry(entryName))
    buffer.writeTo(zipStream)
    zipStream.closeEntry()
  }
}
