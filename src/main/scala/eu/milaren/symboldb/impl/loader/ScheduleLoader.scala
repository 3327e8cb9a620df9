/*
 * Fetches schedule JSON objects and caches them in a map keyed by id. loadAll with reload set
 * replaces the whole map with what the server returns for a window around today. Without reload,
 * it returns the map as it stands, which is empty until the first reload. loadOne serves from that
 * map and requests a single schedule by id only on a miss, adding the result. The companion object
 * streams a JSON array into the keyed map.
 */
package eu.milaren.symboldb.impl.loader

import java.io.{InputStream, InputStreamReader}

import com.codahale.metrics.Meter
import com.velnelio.commons.utils.helpers.URLHelpers
import com.google.common.base.Charsets
import com.google.gson.stream.JsonReader
import com.google.gson.{JsonObject, JsonParser}
import com.typesafe.scalalogging.StrictLogging
import eu.milaren.symboldb.impl.Loader
import org.apache.http.client.methods.HttpUriRequest
import org.joda.time.format.DateTimeFormat
import org.joda.time.DateTime

import scala.annotation.tailrec
import scala.concurrent.duration.FiniteDuration

class ScheduleLoader(
        baseUrl: String,
        connectTimeout: FiniteDuration,
        bytesReceived: Option[Meter]
) extends Loader with StrictLogging {
    val url = URLHelpers.join(baseUrl, "api", "v1.0", "schedules").toASCIIString

    /**
     * Holds immutable maps that are swapped whole, and volatile makes each new map visible to
     * other threads.
     */
    @volatile private var schedules: Map[String, JsonObject] = Map.empty

    // Requests the schedules within ten days around today
    private def buildAllRequest: HttpUriRequest = {
        val format = DateTimeFormat.forPattern("yyyy-MM-dd")
        buildRequest(url, connectTimeout)
          .addParameter("from", format.print(DateTime.now().minusDays(10)))
          .addParameter("to", format.print(DateTime.now().plusDays(10)))
          .build()
    }

    private def buildOneRequest(scheduleId: String): HttpUriRequest =
        buildRequest(s"$url/$scheduleId", connectTimeout).build()

    def loadAll(reload: Boolean): Map[String, JsonObject] = {
        if (reload) {
            withResponse(client.execute(buildAllRequest), bytesReceived) { stream =>
                try {
                    // The fetched map replaces the cache rather than merging with it, so schedules
                    // added by loadOne outside the window are dropped.
                    schedules = ScheduleLoader.fetchSchedules(stream)
                    schedules
                } finally {
                    stream.close()
                }
            }
        } else {
            schedules
        }
    }

    def loadOne(scheduleId: String): JsonObject = {
        // A hit makes no request, including for schedules cached by the last loadAll.
        schedules.get(scheduleId) match {
            case Some(schedule) => schedule
            case None =>
                withResponse(client.execute(buildOneRequest(scheduleId)), bytesReceived) { stream =>
                    try {
                        val reader = new JsonReader(
                            new InputStreamReader(stream, Charsets.UTF_8)
                        )

                        val schedule = new JsonParser().parse(reader).getAsJsonObject
                        schedules = schedules + (scheduleId -> schedule)

                        schedule
                    } catch {
                        // A failed parse is rethrown and not cached, so the next call for this id
                        // requests it again.
                        case e: Exception =>
                            logger.warn(s"Error while parsing schedule $scheduleId", e)
                            throw e
                    } finally {
                        stream.close()
                    }
                }
        }
    }
}

object ScheduleLoader {
    def fetchSchedules(stream: InputStream): Map[String, JsonObject] = {
        val reader = new JsonReader(
            new InputStreamReader(stream, Charsets.UTF_8)
        )

        // The body must be a top-level JSON array, or beginArray and endArray throw; an empty
        // array yields an empty map.
        reader.beginArray()
        val schedules = fetchSchedule(reader, Map.empty)
        reader.endArray()

        schedules
    }

    @tailrec
    private def fetchSchedule(reader: JsonReader, acc: Map[String, JsonObject]): Map[String, JsonObject] =
        if (reader.hasNext) {
            val scheduleJson = new JsonParser().parse(reader).getAsJsonObject
            // Each element needs a string _id; a later element with the same id replaces the
            // earlier one in the map.
            val id = scheduleJson.getAsJsonPrimitive("_id").getAsString
            fetchSchedule(reader, acc + (id -> scheduleJson))
        } else {
            acc
        }
}
