// Stands in for the backoffice server that the backoffice API client (eu.milaren.backoffice.api) calls.
// Each stream's records are the JSON lines of <dataDir>/<stream>.jsonl (e.g. positions.jsonl for
// api/v2.0/streams/positions): a stream sends them, then sync, then every line that appears when the file
// changes, and a heartbeat each second. The account summary and trade margin are computed from the
// metrics, positions, margin_coefficients, leverage_rates and accounts files.
package stubs.backoffice

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, Paths}
import java.util.concurrent.Executors

import com.google.gson.{JsonArray, JsonElement, JsonObject, JsonParser}
import com.sun.net.httpserver.{HttpExchange, HttpServer}

import scala.collection.JavaConverters._

/**
 * Each request runs on a cached thread pool and is routed by its path in handle. A Failure thrown
 * anywhere in the handling becomes a JSON reply whose message field carries the error text, with
 * the Failure's status, and a malformed number gives 400. Every request rereads the data files, so
 * editing them changes the next answer without a restart. A stream keeps its exchange open and
 * rereads its file every tick until stop. It sends only the lines that were absent from the
 * previous read, so a line identical to one already there is not sent again. Positions are reduced
 * to the last record for each pair of symbol and currency.
 */
object Backoffice {
  val HeartbeatMillis = 1000
  private val TickMillis = 100
  private val StreamPath = "/api/v[0-9.]+/streams/(\\w+)".r
  private val SummaryPath = "/api/v2.0/accounts/([^/]+)/summary(?:/(\\d{4}-\\d{2}-\\d{2}))?/([^/]+)".r
  private val MarginPath = "/api/v2.0/accounts/([^/]+)/trade/margin".r

  /** Arguments: port (0 picks a free one) and the data folder. */
  def main(args: Array[String]): Unit = {
    val backoffice = start(args(0).toInt, Paths.get(args(1)))
    println(s"Backoffice stand-in on port ${backoffice.port}, data in ${args(1)}")
  }

  def start(port: Int, dataDir: Path): Backoffice = new Backoffice(port, dataDir)

  private class Failure(val status: Int, message: String) extends Exception(message)
}

class Backoffice private (requestedPort: Int, dataDir: Path) {
  import Backoffice._

  @volatile private var stopped = false
  private val pool = Executors.newCachedThreadPool()
  private val server = HttpServer.create(new InetSocketAddress(requestedPort), 0)
  server.setExecutor(pool)
  server.createContext("/", (exchange: HttpExchange) => try handle(exchange) catch {
    case _: java.io.IOException | _: InterruptedException =>
  } finally exchange.close())
  server.start()

  def port: Int = server.getAddress.getPort

  def stop(): Unit = {
    stopped = true
    server.stop(0)
    pool.shutdownNow()
  }

  private def handle(exchange: HttpExchange): Unit = try {
    exchange.getRequestURI.getPath match {
      case StreamPath(name) => stream(exchange, name)
      case SummaryPath(account, _, currency) => reply(exchange, 200, summary(account, currency))
      case MarginPath(account) => reply(exchange, 200, margin(account, query(exchange)))
      case path => throw new Failure(404, s"Unknown path $path")
    }
  } catch {
    case e: Failure => reply(exchange, e.status, json("message" -> e.getMessage))
    case e: NumberFormatException => reply(exchange, 400, json("message" -> s"Bad number: ${e.getMessage}"))
  }

  /** The complete lines of a stream's file; a last line without its newline is still being written. */
  private def lines(name: String): Vector[String] = {
    val file = dataDir.resolve(name + ".jsonl")
    if (!Files.exists(file)) throw new Failure(404, s"Unknown stream $name")
    val text = new String(Files.readAllBytes(file), UTF_8)
    text.substring(0, text.lastIndexOf('\n') + 1).split('\n').map(_.trim).filter(_.nonEmpty).toVector
  }

  private def records(name: String): Vector[JsonObject] = lines(name).map(JsonParser.parseString(_).getAsJsonObject)

  private def stream(exchange: HttpExchange, name: String): Unit = {
    var sent = lines(name)
    exchange.getResponseHeaders.set("Content-Type", "application/x-json-stream")
    exchange.sendResponseHeaders(200, 0)
    val out = exchange.getResponseBody
    def send(lines: Seq[String]): Unit = if (lines.nonEmpty) {
      out.write(lines.map(_ + "\n").mkString.getBytes(UTF_8))
      out.flush()
    }
    send(sent :+ """{"$type":"sync"}""")
    var heartbeat = System.currentTimeMillis + HeartbeatMillis
    while (!stopped) {
      Thread.sleep(TickMillis)
      val now = lines(name)
      send(now.filterNot(sent.toSet))
      sent = now
      if (System.currentTimeMillis >= heartbeat) {
        send(Seq("""{"$type":"heartbeat"}"""))
        heartbeat += HeartbeatMillis
      }
    }
  }

  private def str(record: JsonObject, key: String): Option[String] =
    Option(record.get(key)).filterNot(_.isJsonNull).map(_.getAsString)

  private def dec(record: JsonObject, key: String): Option[BigDecimal] =
    Option(record.get(key)).filterNot(_.isJsonNull).map(v => BigDecimal(v.getAsBigDecimal))

  /** The latest record of each key: a later line overrides an earlier one. */
  private def latest(records: Seq[JsonObject])(key: JsonObject => Any): Vector[JsonObject] =
    records.groupBy(key).values.map(_.last).toVector.sortBy(_.toString)

  private def positions(account: String): Vector[JsonObject] =
    latest(records("positions").filter(str(_, "accountId").contains(account)))(r => (str(r, "symbolId"), str(r, "currency")))

  private def checkAccount(account: String): Unit = {
    val known = records("accounts").flatMap(str(_, "id")) ++ records("metrics").flatMap(str(_, "accountId")) ++
      records("positions").flatMap(str(_, "accountId"))
    if (!known.contains(account)) throw new Failure(404, s"Unknown account $account")
  }

  private def coefficient(symbol: String): Option[JsonObject] =
    records("margin_coefficients").filter(str(_, "symbolId").contains(symbol)).lastOption

  private def summary(account: String, currency: String): JsonObject = {
    checkAccount(account)
    val metrics = new JsonObject
    records("metrics").filter(str(_, "accountId").contains(account)).lastOption.foreach { m =>
      Seq("netAssetValue", "freeMoney", "requiredMargin", "marginUtilization").filter(m.has).foreach(k => metrics.add(k, m.get(k)))
    }
    val symbolTypes = records("leverage_rates").flatMap(r => for (s <- str(r, "symbolId"); t <- str(r, "symbolType")) yield s -> t).toMap
    val entries = new JsonArray
    positions(account).filter(dec(_, "value").exists(_ != 0)).foreach { p =>
      val value = dec(p, "value").get
      entries.add(str(p, "symbolId") match {
        case None => json("type" -> "CURRENCY", "currency" -> str(p, "currency").get, "value" -> value)
        case Some(symbol) =>
          val price = coefficient(symbol).flatMap(dec(_, "price"))
          json(Seq("type" -> symbolTypes.getOrElse(symbol, "UNKNOWN"), "symbolId" -> symbol, "quantity" -> value,
            "currency" -> currency) ++ price.map("price" -> _) ++ price.map("value" -> _ * value): _*)
      })
    }
    val result = json("metrics" -> metrics)
    result.add("positions", entries)
    result
  }

  /** Margin = |quantity| x price x the symbol's coefficient (neg for a short, pos for a long); delta = the change
    * of the account's margin on the symbol when the trade is added to its position. */
  private def margin(account: String, query: Map[String, String]): JsonObject = {
    def param(name: String) = query.getOrElse(name, throw new Failure(400, s"Missing parameter $name"))
    checkAccount(account)
    val symbol = param("symbolId")
    val quantity = BigDecimal(param("quantity"))
    val coeff = coefficient(symbol).getOrElse(throw new Failure(404, s"Unknown symbol $symbol"))
    val price = query.get("price").map(BigDecimal(_)).orElse(dec(coeff, "price"))
      .getOrElse(throw new Failure(400, s"No price for symbol $symbol"))
    def marginOf(q: BigDecimal) = q.abs * price * dec(coeff, if (q < 0) "neg" else "pos").getOrElse(BigDecimal(0))
    val held = positions(account).filter(str(_, "symbolId").contains(symbol)).flatMap(dec(_, "value")).sum
    json("margin" -> marginOf(quantity), "delta" -> (marginOf(held + quantity) - marginOf(held)))
  }

  private def query(exchange: HttpExchange): Map[String, String] =
    Option(exchange.getRequestURI.getRawQuery).toSeq.flatMap(_.split('&')).map(_.split("=", 2)).collect {
      case Array(k, v) => URLDecoder.decode(k, "UTF-8") -> URLDecoder.decode(v, "UTF-8")
    }.toMap

  private def json(fields: (String, Any)*): JsonObject = {
    val o = new JsonObject
    fields.foreach {
      case (k, v: JsonElement) => o.add(k, v)
      case (k, v: BigDecimal) => o.addProperty(k, v.bigDecimal)
      case (k, v) => o.addProperty(k, v.toString)
    }
    o
  }

  private def reply(exchange: HttpExchange, status: Int, body: JsonObject): Unit = {
    val bytes = body.toString.getBytes(UTF_8)
    exchange.getResponseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.length)
    exchange.getResponseBody.write(bytes)
  }
}
