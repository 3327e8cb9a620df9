package examples

import com.google.gson.{JsonObject, JsonParser}
import eu.milaren.bootstrap.Environment
import eu.milaren.symboldb.{Client, Listener, ScheduleParser}

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.io.StdIn

/**
 * Subscribes to the symbol database at milaren.symboldb-client.url, prints each change with the
 * symbol's trading intervals, loads the symbols once through the api "symbols" method, and stops on Enter.
 */
object SymbolDbExample {
  def main(args: Array[String]): Unit = {
    val environment = Environment("symboldb-example")
    val parse = (id: String, json: JsonObject) =>
      s"${json.get("description").getAsString} ${ScheduleParser.scheduleParser()(json).map(_.period).mkString(", ")}"
    val listener = new Listener[String] {
      override def symbolsChanged(created: Map[String, Either[String, String]], updated: Map[String, Either[String, String]],
                                  removed: Set[String]): Unit = {
        created.foreach { case (id, symbol) => println(s"created $id: $symbol") }
        updated.foreach { case (id, symbol) => println(s"updated $id: $symbol") }
        removed.foreach(id => println(s"removed $id"))
      }
    }
    val subscription = Client.subscribe(environment, "example", listener, parse)
    val loaded = Client.load(environment, "example", "symbols")(reader => new JsonParser().parse(reader).getAsJsonObject)
    println(s"load symbols: ${Await.result(loaded, 30.seconds).keySet}")
    StdIn.readLine()
    subscription.cancel()
  }
}
