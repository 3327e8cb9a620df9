/*
 * Supplies a shared Apache HTTP client plus helpers to build GET requests and read their
 * responses. buildRequest turns restrictions into query parameters and sets a connect timeout.
 * withResponse checks the status, hands the body stream to a callback, meters the bytes read and
 * releases the entity. shutdown closes the client.
 */
package eu.milaren.symboldb.impl

import java.io.InputStream
import com.codahale.metrics.Meter
import scala.concurrent.duration.FiniteDuration
import com.google.common.io.CountingInputStream
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.RequestBuilder
import org.apache.http.config.ConnectionConfig
import org.apache.http.impl.client.HttpClients
import org.apache.http.util.EntityUtils
import org.apache.http.HttpResponse
import eu.milaren.symboldb.Restriction

trait Loader {

  protected val client = {
    val connectionConfig: ConnectionConfig =
      ConnectionConfig.custom.build

    HttpClients.custom
      .setDefaultConnectionConfig(connectionConfig)
      .build
  }

  /**
   * Only status 200 is accepted, and any other status throws before fn runs. The outer finally
   * still consumes the entity on every path. The meter gets the bytes fn actually read, even if fn
   * throws.
   */
  protected def withResponse[A](response: HttpResponse, meter: Option[Meter] = None)(fn: InputStream => A): A = {
    val entity = response.getEntity
    try {
      if (response.getStatusLine.getStatusCode != 200) {
        throw new Exception(s"Invalid response status: ${response.getStatusLine}")
      }
      val inputStream = new CountingInputStream(entity.getContent)
      try {
        fn(inputStream)
      } finally {
        meter.foreach(_.mark(inputStream.getCount))
      }
    } finally {
      EntityUtils.consume(entity)
    }
  }

  def buildRequest(
      url: String,
      connectTimeout: FiniteDuration,
      restrictions: Restriction*
  ): RequestBuilder = {
    val builder = RequestBuilder
      .get()
      .setUri(url)

    // restrictions sharing a parameter name are sent as one parameter with comma-separated values
    val withParams =
      // For example, restrictions with parameters (type, a), (type, b) and (x, 1) give type=a,b
      // and x=1; groupBy gives no fixed order for parameter names.
      restrictions.groupBy(_.requestParameter._1).foldLeft(builder) {
        case (request, (name, sameName)) =>
          request.addParameter(
            name,
            sameName.map(_.requestParameter._2).mkString(",")
          )
      }

    // Only the connect timeout is set here, so other request timeouts keep the client defaults.
    withParams
      .setConfig(
        RequestConfig
          .custom()
          .setConnectTimeout(connectTimeout.toMillis.toInt)
          .build()
      )
  }

  def shutdown(): Unit = {
    client.close()
  }
}
