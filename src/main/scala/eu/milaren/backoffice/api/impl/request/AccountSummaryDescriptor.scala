/*
 * Builds the GET request for an account summary and turns the JSON reply into an AccountSummary.
 * prepareRequest assembles the URL path from the request's fields. parseResponse reads the
 * "positions" array and sends each element through parseEntry to the currency or instrument
 * parser. It takes the margin figures from "metrics". Account, currency and session date are
 * copied from the request, not read from the reply.
 */
package eu.milaren.backoffice.api.impl.request

import java.net.URI

import com.google.gson.{JsonElement, JsonObject}
import eu.milaren.backoffice.api.impl.JsonRequestDescriptor
import com.velnelio.commons.utils.helpers.URLHelpers
import eu.milaren.backoffice.api.impl.Utils._
import eu.milaren.backoffice.api.model.accsummary.{AccountSummary, AccountSummaryEntry}
import org.asynchttpclient.{AsyncHttpClient, Request}
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

import collection.JavaConverters._

private[impl] object AccountSummaryDescriptor extends JsonRequestDescriptor[AccountSummaryRequest, AccountSummary] {
  override def id: String = "account summary"

  override def prepareRequest(client: AsyncHttpClient, baseUrl: URI, request: AccountSummaryRequest): Request = {
    val base = URLHelpers.join(baseUrl, "api", "v2.0", "accounts", request.account, "summary")
    // A present date adds a yyyy-MM-dd segment between "summary" and the currency. Without a date
    // the path ends in summary/{currency}.
    val withDate = request.date.map(d => URLHelpers.join(base, ISODateTimeFormat.date().print(d))).getOrElse(base)
    val withCurrency = URLHelpers.join(withDate, request.currency)
    client.prepareGet(withCurrency.toASCIIString).build()
  }

  private def parseCurrencyEntry(from: JsonObject) = {
    AccountSummaryEntry.Currency(
      code = from.string("currency"),
      value = from.decimal("value"),
      convertedValue = from.optDecimal("convertedValue")
    )
  }

  private def parseSymbolEntry(from: JsonObject, symbolType: String) = {
    AccountSummaryEntry.Instrument(
      id = from.string("symbolId"),
      symbolType = symbolType,
      quantity = from.decimal("quantity"),
      currency = from.string("currency"),
      price = from.optDecimal("price"),
      averagePrice = from.optDecimal("averagePrice"),
      pnl = from.optDecimal("pnl"),
      convertedPnl = from.optDecimal("convertedPnl"),
      value = from.optDecimal("value"),
      convertedValue = from.optDecimal("convertedValue")
    )
  }

  /**
   * Only "CURRENCY" is handled as a special case. Any other type string becomes the instrument's
   * symbolType, so unknown types still parse as instruments.
   */
  private def parseEntry(entry: JsonObject): AccountSummaryEntry = {
    entry.string("type") match {
      case "CURRENCY" => parseCurrencyEntry(entry)
      case other => parseSymbolEntry(entry, other)
    }
  }

  override def parseResponse(request: AccountSummaryRequest, timestamp: DateTime, content: JsonElement): AccountSummary = {
    val summary = content.getAsJsonObject
    // A missing "positions" array gives an empty entry list instead of an error. The lazy iterator
    // is only consumed by toVector below.
    val entries = Option(summary.getAsJsonArray("positions")).iterator.flatMap(
      _.iterator().asScala.map {
        sourceEntry => parseEntry(sourceEntry.getAsJsonObject)
      }
    )
    // Every metric is optional. The reply's "requiredMargin" field fills moneyUsedForMargin.
    val metrics = summary.getAsJsonObject("metrics")
    AccountSummary(
      account = request.account,
      currency = request.currency,
      sessionDate = request.date,
      timestamp = timestamp,
      netAssetValue = metrics.optDecimal("netAssetValue"),
      freeMoney = metrics.optDecimal("freeMoney"),
      moneyUsedForMargin = metrics.optDecimal("requiredMargin"),
      marginUtilization = metrics.optDecimal("marginUtilization"),
      entries = entries.toVector
    )
  }
}
