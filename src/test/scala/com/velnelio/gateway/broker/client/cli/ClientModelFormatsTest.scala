/*
 * Reads order-parameter JSON into OrderType and OrderDuration through ClientModelFormats and
 * checks the decoded values. It also checks that both forms round-trip and that malformed type
 * JSON is rejected.
 */
package com.velnelio.gateway.broker.client.cli

import eu.milaren.broker.model.{OrderDuration, OrderType}
import org.joda.time.Instant
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import spray.json._

/** The JSON forms of the order type and duration that a place command's orderParameters carry. */
class ClientModelFormatsTest {
  import ClientModelFormats._

  @Test def orderTypeAndDurationForms(): Unit = {
    val parameters = ("""{"type":"stop_limit","limitPrice":10.5,"stopPrice":11,"duration":"good_till_time",""" +
      """"gttExpiration":"2024-01-02T03:04:05.000Z","quantity":3}""").parseJson
    val orderType = parameters.convertTo[OrderType]
    val duration = parameters.convertTo[OrderDuration]
    assertEquals(OrderType.StopLimit(BigDecimal("10.5"), BigDecimal(11)), orderType)
    assertEquals(OrderDuration.GoodTillTime(new Instant("2024-01-02T03:04:05Z")), duration)
    // Writing each value back to JSON and reading it again must give an equal value.
    assertEquals((orderType, duration), (orderType.toJson.convertTo[OrderType], duration.toJson.convertTo[OrderDuration]))

    val market = """{"type":"market","duration":"immediate_or_cancel"}""".parseJson
    assertEquals((OrderType.Market, OrderDuration.ImmediateOrCancel), (market.convertTo[OrderType], market.convertTo[OrderDuration]))

    // A misspelled type, a limit without limitPrice and an object with no type each raise
    // DeserializationException.
    for (invalid <- Seq("""{"type":"limt","limitPrice":1}""", """{"type":"limit"}""", """{"duration":"day"}"""))
      assertThrows(classOf[DeserializationException], () => invalid.parseJson.convertTo[OrderType])
  }
}
