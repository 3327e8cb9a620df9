/*
 * Builds a GET request for an account's trade margin and turns the JSON reply into a TradeMargin.
 * prepareRequest puts the symbol, quantity and currency, plus an optional price, into the query
 * string. parseResponse copies those request fields back unchanged and reads only margin and delta
 * from the reply.
 */
package eu.milaren.backoffice.api.impl.request

import java.net.URI

import com.google.gson.JsonElement
import eu.milaren.backoffice.api.impl.Utils.RichJsonObject
import eu.milaren.backoffice.api.model.TradeMargin
import eu.milaren.backoffice.api.impl.JsonRequestDescriptor
import org.asynchttpclient.{AsyncHttpClient, Request}
import org.joda.time.DateTime

private[impl] object TradeMarginDescriptor extends JsonRequestDescriptor[TradeMarginRequest, TradeMargin] {

  override def id: String = "trade margin"

  def prepareRequest(client: AsyncHttpClient, baseUrl: URI, request: TradeMarginRequest): Request = {
    import request._
    import com.velnelio.commons.utils.helpers.URLHelpers._
    val result = client.prepareGet(
      join(baseUrl, "api", "v2.0", "accounts", account, "trade", "margin").toASCIIString
    ).addQueryParam(
      "symbolId", symbolId
    ).addQueryParam(
      "quantity", quantity.bigDecimal.toPlainString
    ).addQueryParam(
      "currency", currency
    )
    // Price is added only when present; like quantity, it goes through toPlainString, so 1E+3 is
    // sent as 1000, not in exponent notation.
    price.foreach(price => result.addQueryParam("price", price.bigDecimal.toPlainString))
    result.build()
  }

  override def parseResponse(request: TradeMarginRequest, timestamp: DateTime, content: JsonElement): TradeMargin = {
    val result = content.getAsJsonObject
    import request._
    TradeMargin(
      account, symbolId, currency, quantity, price,
      margin = result.decimal("margin"), marginDelta = result.decimal("delta")
    )
  }
}
