/*
 * Fetches one API endpoint and hands its UTF-8 JSON body to a caller-supplied parser. The request
 * is built once at construction from the configured base URL, an API version and the method name,
 * and every load reuses it on the implicit execution context.
 */
package eu.milaren.symboldb.impl.loader

import java.io.InputStreamReader

import com.velnelio.commons.utils.helpers.URLHelpers
import com.google.common.base.Charsets
import com.google.gson.stream.JsonReader
import com.typesafe.config.Config
import com.typesafe.scalalogging.StrictLogging
import eu.milaren.symboldb.Restriction
import eu.milaren.symboldb.impl.Loader
import org.apache.http.client.methods.RequestBuilder

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

class DefaultLoader(
        config: Config,
        method: String,
        connectTimeout: FiniteDuration,
        restrictions: Restriction*
)(implicit ec: ExecutionContext) extends Loader with StrictLogging {
    /**
     * Without a "version" config entry, Try turns the missing key into None, so the path becomes
     * url/api/v1.0/method.
     */
    private val requestBuilder: RequestBuilder = buildRequest(
        URLHelpers.join(
            config.getString("url"),
            "api",
            Try(config.getString("version")).toOption.getOrElse("v1.0"),
            method
        ).toASCIIString,
        connectTimeout,
        restrictions:_*
    )

    def load[T](parser: (JsonReader) => T): Future[T] = Future {
        try {
            withResponse(client.execute(requestBuilder.build())) { stream =>
                val reader = new JsonReader(
                    new InputStreamReader(stream, Charsets.UTF_8)
                )

                parser(reader)
            }
        } finally {
            // shutdown runs whether the request or the parser throws, so a parse error still fails
            // the Future.
            shutdown()
        }
    }
}
