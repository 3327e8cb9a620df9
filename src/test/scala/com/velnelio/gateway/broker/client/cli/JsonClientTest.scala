/*
 * Runs the JSON client as a separate process against a BrokerGateway with two priced instruments.
 * The gateway is started once with port 0 and reached through the port it reports. Each test sends
 * JSON command lines and waits for the matching events. Commands are built from string templates,
 * so interpolated ids and fields must not break the JSON.
 */
package com.velnelio.gateway.broker.client.cli

import java.util.UUID

import com.velnelio.gateway.broker.client.JsonClientProcess
import com.velnelio.gateway.broker.client.JsonClientProcess.run
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import spray.json._
import stubs.broker.BrokerGateway

/** The JSON client run as a process (the real start), against the broker gateway stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JsonClientTest {
  /**
   * The PER_CLASS lifecycle lets this single gateway serve every test and lets the non-static
   * AfterAll method stop it.
   */
  private val gateway = BrokerGateway.start(0, Map("EURUSD" -> BigDecimal("1.085"), "AAPL.NASDAQ" -> BigDecimal("189.5")))
  private val url = s"tcp://localhost:${gateway.port}"

  @AfterAll def stop(): Unit = gateway.stop()

  /**
   * Lets bare strings stand for JsString in await's field pairs and in expected maps.
   */
  private implicit def js(value: String): JsValue = JsString(value)

  private def newId() = UUID.randomUUID().toString

  private def connect(client: JsonClientProcess, connection: String, to: String = url): JsObject = {
    client.send(s"""{"command":"connect","connection":"$connection","url":"$to"}""")
    client.await("connection_state", "connection" -> connection, "state" -> "online")
  }

  /**
   * The newline left by the margin template is removed, so each command goes out as a single stdin
   * line. orderParameters follows side and duration, so it must start with a field, not a comma.
   */
  private def place(id: String, orderParameters: String, connection: String = "c") =
    s"""{"command":"place","connection":"$connection","id":"$id","username":"ann","milarenAccount":"ACC1",
       |"brokerAccount":{"name":"main"},"orderParameters":{"side":"buy","duration":"day",$orderParameters}}""".stripMargin
      .replace("\n", "")

  /**
   * fields follows newModificationId, so it must begin with a comma; it is left empty for a
   * cancel.
   */
  private def modify(action: String, id: String, current: String, next: String, fields: String = "") =
    s"""{"command":"$action","connection":"c","id":"$id","username":"ann","currentModificationId":"$current",
       |"newModificationId":"$next"$fields}""".stripMargin.replace("\n", "")

  private val limitOrder = """"instrument":"EURUSD","quantity":1000,"type":"limit","limitPrice":1.08"""

  /**
   * Started with a URL, the client connects to it by itself, using the URL as the connection name.
   */
  @Test def connectAndDisconnect(): Unit = run(url) { client =>
    client.await("connection_state", "connection" -> url, "state" -> "online")
    connect(client, "c")
    assertTrue(client.await("heartbeat", "connection" -> "c").fields("rtt").asInstanceOf[JsNumber].value >= 0)
    // Connecting again under an existing name gives an error event.
    client.send(s"""{"command":"connect","connection":"c","url":"$url"}""")
    client.await("error", "message" -> "Already connected to c")
    client.send("""{"command":"disconnect","connection":"c"}""")
    client.await("connection_state", "connection" -> "c", "state" -> "closed")
    // without a "connection" field, the connection of the start URL
    client.send("""{"command":"disconnect"}""")
    client.await("connection_state", "connection" -> url, "state" -> "closed")
  }

  @Test def place(): Unit = run() { client =>
    connect(client, "c")
    val limit = newId()
    client.send(place(limit, limitOrder + ""","clientTag":"t1""""))
    val working = client.await("order_update", "id" -> limit, "status" -> "working")
    // filterKeys keeps only the compared fields, so other fields may vary. modificationIds starts
    // with the order id alone.
    assertEquals(
      Map[String, JsValue]("instrument" -> "EURUSD", "quantity" -> JsNumber(1000), "side" -> "buy", "type" -> "limit",
        "limitPrice" -> JsNumber(1.08), "duration" -> "day", "milarenAccount" -> "ACC1", "clientTag" -> "t1",
        "modificationIds" -> JsArray(js(limit)), "connection" -> "c"),
      working.fields.filterKeys(Set("instrument", "quantity", "side", "type", "limitPrice", "duration", "milarenAccount",
        "clientTag", "modificationIds", "connection")))

    val market = newId()
    client.send(place(market, """"instrument":"AAPL.NASDAQ","quantity":5,"type":"market""""))
    val fill = client.await("order_update", "id" -> market, "status" -> "filled").fields("fills")
      .asInstanceOf[JsArray].elements.head.asJsObject.fields
    // A market buy of 5 fills at the gateway's AAPL.NASDAQ price 189.5, as position 0.
    assertEquals(Seq[JsValue](JsNumber(0), JsNumber(5), JsNumber(189.5)), Seq("position", "quantity", "price").map(fill))

    val negative = newId()
    // A negative quantity produces an order_update with status rejected and reason code
    // invalid_quantity, not an error event.
    client.send(place(negative, """"instrument":"EURUSD","quantity":-1,"type":"market""""))
    val reason = client.await("order_update", "id" -> negative, "status" -> "rejected").fields("reason").asJsObject
    assertEquals(JsString("invalid_quantity"), reason.fields("code"))
  }

  @Test def modify(): Unit = run() { client =>
    connect(client, "c")
    val order = newId()
    client.send(place(order, limitOrder))
    client.await("order_update", "id" -> order, "status" -> "working")

    val replace = newId()
    // Each modification names the latest modification id as current. Here that is the order id,
    // since nothing has been modified yet.
    client.send(modify("replace", order, order, replace, ""","quantity":2000,"limitPrice":1.07"""))
    // modificationIds lists the newest first, e.g. [replace, order] after one replace.
    val replaced = client.await("order_update", "id" -> order, "modificationIds" -> JsArray(js(replace), js(order)))
    assertEquals((JsNumber(2000), JsNumber(1.07)), (replaced.fields("quantity"), replaced.fields("limitPrice")))

    val change = newId()
    val group = newId()
    client.send(modify("change_oco_group", order, replace, change, s""","ocoGroup":"$group""""))
    client.await("order_update", "id" -> order, "ocoGroup" -> group, "modificationIds" -> JsArray(js(change), js(replace), js(order)))

    val stale = newId()
    // After change_oco_group, change is the latest id, so naming replace as current is rejected
    // with unable_to_modify.
    client.send(modify("replace", order, replace, stale, ""","quantity":1"""))
    val reject = client.await("modification_reject", "id" -> order, "newModificationId" -> stale)
    assertEquals(JsString("unable_to_modify"), reject.fields("reason").asJsObject.fields("code"))

    // The cancel names change, the latest accepted id, so it succeeds.
    client.send(modify("cancel", order, change, newId()))
    client.await("order_update", "id" -> order, "status" -> "cancelled")
  }

  @Test def subscribe(): Unit = run() { client =>
    connect(client, "c")
    connect(client, "other")
    val order = newId()
    client.send(place(order, limitOrder))
    client.await("order_update", "id" -> order, "connection" -> "c", "status" -> "working")
    // Subscribing on the second connection delivers the current state of an order placed through
    // the first one.
    client.send(s"""{"command":"subscribe","connection":"other","id":"$order"}""")
    client.await("order_update", "id" -> order, "connection" -> "other", "status" -> "working", "instrument" -> "EURUSD")
    val unknown = newId()
    client.send(s"""{"command":"subscribe","connection":"other","id":"$unknown"}""")
    client.await("order_removed", "id" -> unknown, "connection" -> "other")
  }

  @Test def virtualBrokerRejectsLocally(): Unit = run() { client =>
    connect(client, "v", "broker-virtual://unroutable")
    val order = newId()
    client.send(place(order, limitOrder, connection = "v"))
    client.await("order_update", "id" -> order, "connection" -> "v", "status" -> "rejected")
  }

  @Test def badCommandsAndExit(): Unit = {
    run() { client =>
      client.send("not json")
      client.await("error")
      client.send("""{"command":"connect","connection":"c"}""")
      // A connect without url reports the missing-key exception text as its message.
      client.await("error", "message" -> "java.util.NoSuchElementException: key not found: url")
      connect(client, "c")
      client.send("""{"command":"shutdown"}""")
      // shutdown exits with code 0 while stdin is still open. The second run shows that closing
      // stdin also ends the client with code 0.
      assertEquals(0, client.exitCode(closeInput = false))
    }
    run()(client => assertEquals(0, client.exitCode(closeInput = true)))
  }
}
