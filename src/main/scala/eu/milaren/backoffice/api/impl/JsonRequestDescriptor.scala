/*
 * Describes one JSON call: it builds the HTTP request from a typed request and base URL, then
 * turns the JSON reply, with the original request and a timestamp, into a result.
 */
package eu.milaren.backoffice.api.impl

import java.net.URI

import org.asynchttpclient._
import com.google.gson._
import org.joda.time.DateTime

private[impl] trait JsonRequestDescriptor[Req, Result] {
  def id: String

  /**
   * Same derivation as the stream descriptors, e.g. "Orders_V2" gives "orders-v-".
   */
  def metricPrefix: String = id.toLowerCase.replaceAll("[^-a-z]", "-")

  def prepareRequest(
    client: AsyncHttpClient,
    baseUrl: URI,
    request: Req
  ): Request

  def parseResponse(request: Req, timestamp: DateTime, content: JsonElement): Result
}
