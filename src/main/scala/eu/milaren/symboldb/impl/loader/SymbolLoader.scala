/*
 * Fetches a symbol snapshot over HTTP and streams its JSON into a cache update, returning either a
 * full or an incremental refresh. load builds the request, schedules an abort for when the request
 * timeout elapses, and hands off to fetch. fetch copies the response body through a pipe filled by
 * a task on the executor, so read failures on that thread are recorded in a shared
 * AtomicReference. fetch then reads the top-level eventId, decides whether schedules need
 * reloading, and lets fetchSymbol walk the remaining fields, writing each symbol to the cache
 * update and parsing it.
 */
package eu.milaren.symboldb.impl.loader

import java.io._
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.{Callable, ScheduledExecutorService, TimeoutException}

import com.codahale.metrics.Meter
import com.velnelio.commons.utils.helpers.URLHelpers
import com.google.common.base.Charsets
import com.google.gson.stream.{JsonReader, JsonToken}
import com.google.gson.{JsonNull, JsonObject, JsonParser}
import com.typesafe.scalalogging.StrictLogging
import eu.milaren.symboldb.Restriction
import eu.milaren.symboldb.impl.Response.{FullRefresh, IncrementalRefresh}
import eu.milaren.symboldb.impl.loader.SymbolLoader._
import eu.milaren.symboldb.impl.{Cache, Loader, Response}
import org.apache.http.client.methods.HttpUriRequest

import scala.annotation.tailrec
import scala.concurrent.duration.FiniteDuration
import scala.util.{Failure, Success, Try}

class SymbolLoader[T](
  baseUrl: String,
  parse: (String, JsonObject) => T,
  restrictions: Seq[Restriction],
  executor: ScheduledExecutorService,
  bytesReceived: Option[Meter],
  connectTimeout: FiniteDuration,
  requestTimeout: FiniteDuration,
  scheduleLoader: ScheduleLoader,
  withSchedules: Boolean
) extends Loader with StrictLogging {
  /**
   * The snapshot endpoint is baseUrl joined with the path segments api, v1.0 and snapshot.
   */
  val url = URLHelpers.join(baseUrl, "api", "v1.0", "snapshot").toASCIIString

  def load(
    prevEventId: Option[String],
    lastTimestamp: Option[Long],
    cache: Cache[_]
  ): Try[Response[T]] = Try {
    val request = buildSymbolRequest(prevEventId)

    // Abort the request once the request timeout has elapsed
    val timeout = executor.schedule(new Runnable {
      override def run(): Unit = request.abort()
    }, requestTimeout.length, requestTimeout.unit)

    // This is written by the pipe-copying task and read here after fetch fails, so it is shared
    // across threads.
    val errorHolder = new AtomicReference[Option[Throwable]](None)

    try {
      fetch(request, cache, prevEventId, lastTimestamp, errorHolder)
    } catch {
      case ex: Throwable =>
        // An error recorded by the copier wins over whatever the reading side threw. This applies
        // even though the copier also aborts the request, so such failures surface as
        // SymbolLoaderError rather than as a timeout.
        if (errorHolder.get.nonEmpty) {
          throw SymbolLoaderError(errorHolder.get.get)
        }
        // Only Exceptions map to a timeout; JVM Errors are rethrown unchanged even if the request
        // was aborted.
        if (ex.isInstanceOf[Exception] && request.isAborted) {
          throw new TimeoutException("Request timeout")
        }
        throw ex
    } finally {
      // Passing false lets an abort that is already running finish; on the normal path the pending
      // abort is simply dropped.
      timeout.cancel(false)
    }
  }

  def fetch(
    request: HttpUriRequest,
    cache: Cache[_],
    prevEventId: Option[String],
    lastTimestamp: Option[Long],
    errorHolder: AtomicReference[Option[Throwable]]
  ): Response[T] = {
    withResponse(client.execute(request), bytesReceived) { stream =>
      val pipedStream = createPipe(stream, request, errorHolder)

      val streamReader = new InputStreamReader(pipedStream, Charsets.UTF_8)
      val reader = new JsonReader(streamReader)
      try {
        reader.beginObject()
        val eventId = extractEventId(reader)
        // The timestamp is the last dash-separated part of eventId; for example, "42-17" gives 17.
        // A missing eventId becomes "", and a non-numeric tail such as "abc" fails toLong, so both
        // give None.
        val tsOpt = Try(eventId.getOrElse("").split("-").last.toLong).toOption
        val schedules = loadSchedules(lastTimestamp, tsOpt)
        // The call to eventId.get throws if no eventId field was found, and load rethrows that
        // failure.
        val response = fetchSymbol(eventId.get, reader, cache, prevEventId, schedules)(parse)
        reader.endObject()
        response
      } finally {
        pipedStream.close()
        reader.close()
        streamReader.close()
        stream.close()
      }
    }
  }

  // Copies the response body into a pipe on the executor; a read error is stored and aborts the request
  private def createPipe(
    stream: InputStream,
    request: HttpUriRequest,
    error: AtomicReference[Option[Throwable]]
  ): InputStream = {
    // The pipe holds 1 MiB. When it is full, the copier blocks on write until this thread reads
    // from the other end.
    val pipedStream = new PipedInputStream(1 << 20)
    val pipedOutputStream = new PipedOutputStream(pipedStream)
    executor.submit(new Callable[Try[Unit]] {
      override def call(): Try[Unit] = {
        val readBuf = new Array[Byte](1024)

        @tailrec
        def read(): Try[Unit] = {
          Try(stream.read(readBuf)) match {
            // Closing the output lets the reader see end of stream, and aborting the request ends
            // the HTTP exchange. The stored error then explains the failure to load.
            case Failure(ex) =>
              logger.error("Error reading http response", ex)
              error.set(Some(ex))
              pipedOutputStream.close()
              request.abort()
              Failure(ex)
            case Success(bytesRead) =>
              // A return of -1 means the body is exhausted. Closing the output signals end of
              // input to the JSON reader.
              if (bytesRead != -1) {
                pipedOutputStream.write(readBuf, 0, bytesRead)
                pipedOutputStream.flush()
                read()
              } else {
                pipedOutputStream.close()
                Success(())
              }
          }
        }

        read()
      }
    })
    pipedStream
  }

  /**
   * With no previous timestamp, schedules are fully reloaded. If the new timestamp is unknown or
   * equal to the last one, cached schedules are reused. For example, lastTimestamp 17 with tsOpt
   * Some(17) reuses, while Some(18) reloads.
   */
  private def loadSchedules(lastTimestamp: Option[Long], tsOpt: Option[Long]): Map[String, JsonObject] = {
    if (withSchedules) {
      (lastTimestamp, tsOpt) match {
        case (None, _) =>
          scheduleLoader.loadAll(reload = true)

        case (Some(lastTs), _) if tsOpt.isEmpty || tsOpt.contains(lastTs) =>
          scheduleLoader.loadAll(reload = false)

        case (Some(_), _) =>
          scheduleLoader.loadAll(reload = true)
      }
    } else {
      Map.empty
    }
  }

  private def buildSymbolRequest(eventId: Option[String]) = {
    // The server is always asked for symbols without schedules; schedules are attached on this
    // side in fetchSymbol.
    val builder = buildRequest(url, connectTimeout, restrictions: _*).addParameter("withSchedules", false.toString)
    // Apache's RequestBuilder.addParameter mutates the builder and returns it, so the parameter is
    // added even though the mapped result is discarded.
    eventId.map(x => builder.addParameter("lastEventId", x)).getOrElse(builder)
    builder.build()
  }

  @tailrec
  private def extractEventId(reader: JsonReader): Option[String] = {
    // Returns None once the object has no more fields; otherwise it returns the string value of
    // eventId.
    if (!reader.hasNext) {
      None
    } else reader.nextName match {
      case "eventId" => Some(reader.nextString())
      case _ => extractEventId(reader)
    }
  }

  private def fetchSymbol(
    eventId: String,
    reader: JsonReader,
    cache: Cache[_],
    prevEventId: Option[String],
    schedules: Map[String, JsonObject]
  )(parse: (String, JsonObject) => T): Response[T] = {
    var lastEventId = Option.empty[String]
    var symbols = Map.empty[String, Either[String, T]]
    var removedSymbols = Set.empty[String]
    val cacheUpdate = {
      // The update writer is finished on both the success and the failure path before any
      // exception propagates.
      val updateWriter = cache.newUpdate()
      updateWriter.updateSchedules(schedules)
      try {
        while (reader.hasNext) {
          reader.nextName() match {
            case "lastEventId" =>
              reader.peek() match {
                // A null lastEventId marks the payload as a full snapshot.
                case JsonToken.NULL =>
                  reader.nextNull()
                  lastEventId = None

                case _ =>
                  lastEventId = Some(reader.nextString())
              }

            case "symbols" =>
              reader.beginArray()
              while (reader.hasNext) {
                // Each array element is materialised as a JsonObject tree while the outer document
                // is still streamed.
                val symbolDescriptor = new JsonParser().parse(reader).getAsJsonObject
                val name = symbolDescriptor.getAsJsonPrimitive("symbolId").getAsString
                symbolDescriptor.get("symbol") match {
                  // A null symbol means the server removed it.
                  case _: JsonNull =>
                    updateWriter.removedSymbol(name)
                    removedSymbols += name

                  case symbol: JsonObject =>
                    updateWriter.updatedSymbol(name, symbol)
                    val data = try {
                      if (withSchedules) {
                        val scheduleId = symbol.getAsJsonPrimitive("scheduleId").getAsString
                        val schedule =
                          // If a schedule is not in the preloaded map, it is fetched individually
                          // and recorded in the cache update.
                          schedules.getOrElse(scheduleId, {
                            val loadedSchedule = scheduleLoader.loadOne(scheduleId)
                            updateWriter.updateSchedules(Map(scheduleId -> loadedSchedule))
                            loadedSchedule
                          })
                        symbol.add("schedule", schedule)
                      }
                      Right(parse(name, symbol))
                    } catch {
                      // A symbol that fails to parse is kept as a Left holding the exception text
                      // and does not abort the load.
                      case ex: Exception =>
                        logger.warn(s"Error while parsing symbol $name from $symbol", ex)
                        Left(s"$ex")
                    }
                    symbols += name -> data
                }
              }
              reader.endArray()
          }
        }
        updateWriter.finish()
      } catch {
        case ex: Exception =>
          updateWriter.finish()
          logger.warn("load error", ex)
          throw ex
      }
    }
    // If prevEventId is Some("e5") and lastEventId is Some("e5"), the result is an incremental
    // refresh. A null lastEventId gives a full refresh. Any other pairing, such as prevEventId
    // None with lastEventId Some("e5"), throws.
    if (prevEventId.isDefined && lastEventId == prevEventId) {
      IncrementalRefresh(eventId, symbols, removedSymbols, cacheUpdate)
    } else if (lastEventId.isEmpty) {
      FullRefresh(eventId, symbols, cacheUpdate)
    } else {
      throw new IllegalStateException(s"Invalid last_event_id: expected null or $prevEventId, got $lastEventId")
    }
  }
}

object SymbolLoader {

  /**
   * Wraps a failure recorded while copying the response body.
   */
  case class SymbolLoaderError(cause: Throwable) extends Exception(cause)

}
