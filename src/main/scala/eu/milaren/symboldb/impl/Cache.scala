package eu.milaren.symboldb.impl

import java.io._
import java.nio.file._
import java.nio.file.attribute.{BasicFileAttributes, FileTime}
import java.util.zip.{ZipEntry, ZipInputStream, ZipOutputStream}

import com.typesafe.scalalogging.StrictLogging
import com.google.common.base.Charsets
import com.google.common.hash.Hashing
import com.google.common.io.ByteStreams
import com.google.gson._
import eu.milaren.bootstrap.Environment
import eu.milaren.symboldb.Restriction
import org.joda.time.{DateTime, Duration}

import scala.annotation.tailrec
import collection.JavaConverters._
import collection.immutable.TreeMap
import scala.collection.mutable
import scala.util.{Failure, Try}

private[impl] class Cache[T](environment: Environment, instance: String,
                              url: String,
                              parser: (String, JsonObject) => T,
                              restrictions: Seq[Restriction])
    extends StrictLogging {

  type Instruments = Map[String, Either[String, T]]
  type Schedules = Map[String, JsonObject]

  private val compressionLevel = environment.config.getInt("milaren.symboldb-client.compression-level")

  private val mergeThreshold = environment.config.getBytes("milaren.symboldb-client.cache-merge-threshold")

  private [impl] val cacheDir = {
    val hasher =
      Hashing.md5().newHasher()
        .putInt(Cache.Version)
        .putInt(compressionLevel)
        .putString(url, Charsets.UTF_8)
        .putChar('\u0000')

    val idHash =
      TreeMap(restrictions.map(arg => arg.requestParameter): _*).
        foldLeft(hasher) { case (hash, (key, value)) =>
          hash.
            putString(key, Charsets.UTF_8).putChar('\u0000').
            putString(value, Charsets.UTF_8).putChar('\u0000')
        }.hash.toString

    environment.dataDir.toPath
      .resolve("symboldb-cache")
      .resolve(s"$instance.$idHash")
  }

  private val cacheFile = cacheDir.resolve("cache.zip")
  private val schedulesCacheFile = cacheDir.resolve("cache-schedules.zip")
  private val cacheInfoFile = cacheDir.resolve(s"${Cache.CacheUpdatePrefix}-count")

  @volatile
  private var updatesCount: Int = 0

  def init(): Try[Map[String, Either[String, T]]] = {
    Cache.cleanup(cacheDir.getParent)

    if (!Files.exists(cacheDir))
      Files.createDirectories(cacheDir)

    // Remove leftover files that don't belong to the cache
    val obsoleteFiles =
      cacheDir.toFile.listFiles(
        (_: File, name: String) => !name.startsWith(Cache.CacheFilesPrefix)
      ).map { _.toPath }
    for (file <- obsoleteFiles) {
      Files.delete(file)
    }

    try {
      // Mark the cache directory as excluded from backups
      Files.createFile(cacheDir.resolve(".backup-exclude"))
    } catch {
      case _: FileAlreadyExistsException =>
    }

    if (Files.exists(cacheFile))
      Try(loadCache())
    else
      Failure(new FileNotFoundException(cacheFile.toString))
  }

  @tailrec
  private def readFrom(stream: ZipInputStream, into: Instruments)
                      (implicit schedules: Schedules): Instruments = {
    val nextEntry = stream.getNextEntry
    if (nextEntry != null) {
      if (nextEntry.isDirectory)
      readFrom(stream, into)
      else {
        val id = Utils.filenameToSymbolId(nextEntry.getName)
        val element = new JsonParser().parse(new InputStreamReader(stream, Charsets.UTF_8))
        // An empty entry (JSON null) marks a removed symbol
        if (element.isJsonNull) readFrom(stream, into - id) else {
        val json = element.getAsJsonObject
        if (schedules.nonEmpty) {
          val schedule = schedules(json.getAsJsonPrimitive("scheduleId").getAsString)
          json.add("schedule", schedule)
        }

        val value =
          try
            Right(parser(id, json))
          catch {
            case ex: Exception =>
              logger.error(s"Error while parsing symbol $id from $json", ex)
              // A symbol that fails to parse is kept as Left instead of failing the whole load
              Left(String.valueOf(ex))
          }
        readFrom(stream, into + (id -> value))
      }}
    } else into
  }

  private def loadCache() = {
    logger.debug("Loading cached symbols")

    implicit val schedules: Schedules = loadSchedules()

    var instruments: Instruments = readCacheData(cacheFile, Map.empty)

    readUpdatesCount() foreach { count =>
      updatesCount = count
      for (updateNum <- 1 to count) {
        instruments = readCacheData(resolveCacheUpdateFile(updateNum), instruments)
      }
    }

    instruments
  }

  private def loadSchedules() = withZipInput(schedulesCacheFile) { zipInputStream =>
    var schedules: Schedules = Map.empty

    for (entry <- zipEntries(zipInputStream)) {
      if (entry.getName startsWith Cache.SchedulesEntryNamePrefix)
      schedules = readSchedules(schedules, zipInputStream)
    }

    schedules
  }

  private def resolveCacheUpdateFile(updateNumber: Int) = cacheDir.resolve(s"${Cache.CacheUpdatePrefix}-$updateNumber.zip")

  private def readCacheData(file: Path, instruments: Instruments)
                           (implicit schedules: Schedules): Instruments = {
    logger.debug(s"Loading cached symbols from file: $file")
    val input = new FileInputStream(file.toFile)
    try {
      val zipInput = new ZipInputStream(input)
      readFrom(zipInput, instruments)
    } finally {
      input.close()
    }
  }

  private def readUpdatesCount() = {
    if (Files.exists(cacheInfoFile) && Files.size(cacheInfoFile) > 0) {
      val count = new String(Files.readAllBytes(cacheInfoFile), Charsets.ISO_8859_1).toInt
      Some(count)
    } else None
  }

  private def writeUpdatesCount(updatesCount: Int): Unit = {
    Files.write(cacheInfoFile, updatesCount.toString.getBytes(Charsets.ISO_8859_1),
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
  }

  private def readSchedules(schedules: Schedules, stream: ZipInputStream): Schedules = {
    val json = new JsonParser().parse(new InputStreamReader(stream, Charsets.UTF_8)).getAsJsonObject
    var merged = schedules
    for (entry <- json.entrySet.iterator.asScala) {
      merged = merged.updated(entry.getKey, entry.getValue.getAsJsonObject)
    }
    merged
  }

  def newUpdate(): CacheUpdateWriter = new CacheUpdateWriter(
    cacheDir.resolve("current-instruments-request.zip").toFile,
    cacheDir.resolve("current-schedules-request.zip").toFile,
    compressionLevel)

  def replaceSnapshot(updates: CacheUpdateWriter.CacheUpdates): Unit = {
    Files.move(updates.instrumentsUpdate.path, cacheFile, StandardCopyOption.ATOMIC_MOVE)
    Files.move(updates.schedulesUpdate.path, schedulesCacheFile, StandardCopyOption.ATOMIC_MOVE)

    // Remove all incremental updates
    for (update <- cacheDir.toFile.listFiles((_: File, name: String) => name startsWith Cache.CacheUpdatePrefix))
      Files.delete(update.toPath)
    updatesCount = 0
    if (cacheInfoFile.toFile.exists) Files.delete(cacheInfoFile)
  }

  private def withZipInput[B](at: Path)(fn: ZipInputStream => B): B = {
    val input = Files.newInputStream(at)
    try {
      val zipInputStream = new ZipInputStream(new BufferedInputStream(input))
      try {
        fn(zipInputStream)
      } finally {
        zipInputStream.close()
      }
    } finally {
      input.close()
    }
  }

  private def withZipOutput[B](at: Path)(fn: ZipOutputStream => B): B = {
    val output = Files.newOutputStream(at)
    try {
      val zipOutputStream = new ZipOutputStream(new BufferedOutputStream(output))
      zipOutputStream.setLevel(6) // FIXME: make configurable

      try {
        fn(zipOutputStream)
      } finally {
        zipOutputStream.close()
      }
    } finally {
      output.close()
    }
  }

  private def cacheFileToMergeWith(): (Int, Path) = {
    val lastCacheFile =
      if (updatesCount == 0) cacheFile else resolveCacheUpdateFile(updatesCount)

    if (Files.size(lastCacheFile) > mergeThreshold)
      (updatesCount + 1, resolveCacheUpdateFile(updatesCount + 1))
    else
      (updatesCount, lastCacheFile)
  }

  def mergeIncremental(update: CacheUpdateWriter.CacheUpdates): Unit = {
    if (update.instrumentsUpdate.nonEmpty) {
      val (updateNumber, path) = cacheFileToMergeWith()

      if (path.toFile.exists) {
        val tempFile = Files.createTempFile(cacheDir, ".merge", ".tmp")
        try {
          val removed = mutable.Set[String]()
          val updated = mutable.Set[String]()

          withZipOutput(tempFile) { result =>
            withZipInput(update.instrumentsUpdate.path) { updates =>
              for (entry <- zipEntries(updates)) {
                if (updates.read() != -1) { // Entry has some data
                  updated.add(entry.getName)
                } else {
                  removed.add(entry.getName)
                }
              }
            }

            withZipInput(path) { current =>
              for {entry <- zipEntries(current)
                   if !removed.contains(entry.getName) &&
                   !updated.contains(entry.getName) &&
                   !entry.getName.startsWith(Cache.SchedulesEntryNamePrefix)} {
                result.putNextEntry(new ZipEntry(entry.getName))
                ByteStreams.copy(current, result)
              }
            }

            withZipInput(update.instrumentsUpdate.path) { updates =>
              for {entry <- zipEntries(updates)
                   if (path != cacheFile || !removed.contains(entry.getName)) &&
                   !entry.getName.startsWith(Cache.SchedulesEntryNamePrefix)} {
                result.putNextEntry(new ZipEntry(entry.getName))
                ByteStreams.copy(updates, result)
              }
            }
          }

          Files.move(tempFile, path, StandardCopyOption.REPLACE_EXISTING)
          Files.delete(update.instrumentsUpdate.path)
        } finally {
          Files.deleteIfExists(tempFile)
        }
      } else {
        Files.move(update.instrumentsUpdate.path, path, StandardCopyOption.ATOMIC_MOVE)
        updatesCount = updateNumber
        writeUpdatesCount(updatesCount)
      }
    } else {
      Files.delete(update.instrumentsUpdate.path)
    }

    // Overwrite schedules cache file
    Files.move(update.schedulesUpdate.path, schedulesCacheFile, StandardCopyOption.ATOMIC_MOVE)

    // Touch the directory
    Files.setLastModifiedTime(cacheDir, FileTime.fromMillis(System.currentTimeMillis))
  }

  private def zipEntries(from: ZipInputStream) =
    Iterator.continually(from.getNextEntry).takeWhile(_ != null)

  def clear(): Unit = {
    Files.deleteIfExists(cacheFile)
  }
}

private[impl] object Cache extends StrictLogging {
  private val Version = 3
  private val CacheLifetime = Duration.standardDays(7)

  private val CacheFilesPrefix = "cache"
  private [impl] val CacheUpdatePrefix = s"$CacheFilesPrefix-update"

  /**
    * Prefix for schedules cache entries inside Zip archive.
    * Entries marked with this prefix are excluded from incremental updates.
    */
  val SchedulesEntryNamePrefix = "INSTRUMENT_SCHEDULES"

  private def cacheItemUnused(dir: File) =
    !dir.isDirectory || {
      val lastMtime = new DateTime(Try { dir.lastModified } getOrElse 0L)
      new Duration(lastMtime, new DateTime).isLongerThan(CacheLifetime)
    }

  def cleanup(baseDir: Path): Unit = synchronized {
    if (Files.exists(baseDir)) {
      for (cacheDir <- baseDir.toFile.listFiles if cacheItemUnused(cacheDir)) {
        logger.debug(s"Removing old/invalid cache directory $cacheDir")
        Files.walkFileTree(cacheDir.toPath, new SimpleFileVisitor[Path]() {
          override def visitFile(file: Path, attrs: BasicFileAttributes) = {
            Files.delete(file)
            super.visitFile(file, attrs)
          }
          override def visitFileFailed(file: Path, exc: IOException) = {
            Files.delete(file)
            super.visitFileFailed(file, exc)
          }
          override def postVisitDirectory(dir: Path, exc: IOException) = {
            if (exc != null)
              throw exc
            else {
              Files.delete(dir)
              super.postVisitDirectory(dir, exc)
            }
          }
        })
      }
    }
  }
}
