// Stands in for the symbol database server that eu.milaren.symboldb.Client polls (HTTP API in README
// "Symbol database client"). It re-reads, at each request, symbols.json (an object: symbol id -> symbol)
// and schedules.json (an array of schedules) of its data folder; each change of symbols.json or
// schedules.json makes a new event, and the number after the last "-" of an event id follows schedules.json.
package stubs.symboldb

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, Paths}
import java.time.LocalDate

import com.google.gson._
import com.sun.net.httpserver.{HttpExchange, HttpServer}

import scala.collection.JavaConverters._

class SymbolDb private (server: HttpServer, dataDir: Path) {
  private val run = System.currentTimeMillis
  // every event seen, with the symbols at that event
  private var events = Vector.empty[(String, Map[String, JsonObject])]

  def port: Int = server.getAddress.getPort

  def stop(): Unit = server.stop(0)

  private def read(name: String) = JsonParser.parseString(new String(Files.readAllBytes(dataDir.resolve(name)), UTF_8))

  private def schedules = read("schedules.json").getAsJsonArray.asScala.map(_.getAsJsonObject).toList

  private def current() = {
    val symbols = read("symbols.json").getAsJsonObject.entrySet.asScala.map(e => e.getKey -> e.getValue.getAsJsonObject).toMap
    val stamp = s"-${schedules.hashCode & Int.MaxValue}"
    if (events.isEmpty || events.last._2 != symbols || !events.last._1.endsWith(stamp))
      events :+= s"e$run.${events.size + 1}$stamp" -> symbols
    events.last
  }

  // the symbols that pass every restriction parameter received (values of one kind joined with ",")
  private def restrict(params: Map[String, String], symbols: Map[String, JsonObject]) = symbols.filter { case (id, symbol) =>
    def field(key: String) = Option(symbol.get(key)).filterNot(_.isJsonNull).map(_.getAsString)
    def matches(param: String, values: Iterable[String]) = params.get(param).forall(_.split(",").exists(values.toSet))
    val expired = field("expiration").exists(LocalDate.parse(_).isBefore(LocalDate.now))
    val brokers = Option(symbol.getAsJsonArray("brokerAccounts")).toList.flatMap(_.asScala.map(_.getAsJsonObject.get("providerName").getAsString))
    matches("symbolIds", Seq(id)) && matches("symbolTypes", field("symbolType")) &&
      matches("symbolStatus", Seq(if (expired) "expired" else "active")) && matches("feedProviders", field("feedGateway")) &&
      matches("brokerProviders", brokers) && matches("isNav", Seq(field("isNav").getOrElse("false"))) &&
      params.get("symbolId_regexp").forall(_.split(",").exists(id.matches))
  }

  // the whole (restricted) snapshot, or what changed since a known lastEventId, removals as "symbol": null
  private def snapshot(params: Map[String, String]) = {
    val (eventId, symbols) = current()
    val since = params.get("lastEventId").flatMap(id => events.find(_._1 == id))
    val now = restrict(params, symbols)
    val changes: Map[String, JsonElement] = since.map(e => restrict(params, e._2)).fold[Map[String, JsonElement]](now) { old =>
      now.filter { case (id, symbol) => !old.get(id).contains(symbol) } ++ (old.keySet -- now.keySet).map(_ -> JsonNull.INSTANCE)
    }
    val answer = new JsonObject
    answer.addProperty("eventId", eventId)
    answer.addProperty("lastEventId", since.map(_._1).orNull)
    val list = new JsonArray
    for ((id, symbol) <- changes) {
      val entry = new JsonObject
      entry.addProperty("symbolId", id)
      entry.add("symbol", symbol)
      list.add(entry)
    }
    answer.add("symbols", list)
    answer
  }

  // the schedules with a session date within from..to
  private def schedulesWithin(params: Map[String, String]) = {
    def within(date: LocalDate) = params.get("from").forall(from => !date.isBefore(LocalDate.parse(from))) &&
      params.get("to").forall(to => !date.isAfter(LocalDate.parse(to)))
    val list = new JsonArray
    schedules.filter(_.getAsJsonArray("intervals").asScala.exists(i => within(LocalDate.parse(i.getAsJsonObject.get("sessionDate").getAsString))))
      .foreach(list.add)
    list
  }

  private def symbolsOf(params: Map[String, String]) = {
    val answer = new JsonObject
    for ((id, symbol) <- restrict(params, current()._2)) answer.add(id, symbol)
    answer
  }

  private def handle(exchange: HttpExchange): Unit = try {
    val params = Option(exchange.getRequestURI.getRawQuery).toList.flatMap(_.split("&")).map(_.split("=", 2)).collect {
      case Array(key, value) => key -> URLDecoder.decode(value, "UTF-8")
    }.toMap
    val answer: Option[JsonElement] = exchange.getRequestURI.getPath.split("/").toList match {
      case List("", "api", _, "snapshot") => Some(snapshot(params))
      case List("", "api", _, "schedules") => Some(schedulesWithin(params))
      case List("", "api", _, "schedules", id) => schedules.find(_.get("_id").getAsString == id)
      case List("", "api", _, "symbols") => Some(symbolsOf(params))
      case _ => None
    }
    val body = answer.map(_.toString.getBytes(UTF_8))
    exchange.getResponseHeaders.set("Content-Type", "application/json; charset=utf-8")
    exchange.sendResponseHeaders(if (body.isDefined) 200 else 404, body.fold(-1L)(_.length.toLong))
    body.foreach(exchange.getResponseBody.write)
  } catch {
    case e: Exception =>
      e.printStackTrace()
      exchange.sendResponseHeaders(500, -1)
  } finally exchange.close()
}

object SymbolDb {
  /** args: port dataFolder */
  def main(args: Array[String]): Unit = {
    val db = start(args(0).toInt, Paths.get(args(1)))
    println(s"Symbol database stand-in on port ${db.port}, data from ${args(1)}")
  }

  def start(port: Int, dataDir: Path): SymbolDb = {
    val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
    val db = new SymbolDb(server, dataDir)
    server.createContext("/", db.handle(_))
    server.start()
    db
  }
}
