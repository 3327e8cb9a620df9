package eu.milaren.gateway.client.commons.cli

import com.typesafe.scalalogging.StrictLogging
import java.io.{BufferedReader, InputStreamReader}
import spray.json._
import spray.json.DefaultJsonProtocol._

/**
 * The [[Pipe]] class provides an easy way to construct CLI tools
 * interacting with the outside world via stdin/stdout pipes.
 */
class Pipe extends StrictLogging {
  import JsonHelpers._

  /**
   * Report an event to the outer world.
   *
   * @param name the event name
   * @param fields other fields of the event
   */
  def reportEvent(name: String, fields: Map[String, JsValue]): Unit = {
    // Added last, so "event" overrides any same-named entry in fields.
    val allFields = fields.toMap + ("event" -> name.toJson)
    val event = JsObject(allFields)
    System.out.println(event.compactPrint)
    // Flushed per line so the reading process sees each event at once.
    System.out.flush()
  }

  /** Report an error while processing a command. */
  def reportError(message: String): Unit = reportEvent("error", Map("message" -> message))

  private def fallbackHandler: PartialFunction[(String, JsObject), Unit] = {
    case ("shutdown", _) => sys.exit(0)
    case (command, params) =>
      reportError(s"Unable to handle command ${command} (${params})")
  }

  /**
   * Run a loop reading commands from stdin and feeding them to the handler.
   * This method never returns; the process terminates once stdin is closed.
   */
  def handleCommands(commandHandler: PartialFunction[(String, JsObject), Unit]): Unit = {
    // The caller's handler wins, so "shutdown" exits only if it isn't handled there. Other unknown
    // commands are reported, not thrown.
    val handler = commandHandler orElse fallbackHandler
    val input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))
    while (true) {
      try {
        input.readLine() match {
          // readLine gives null once stdin is closed.
          case null => sys.exit(0)
          case line =>
            val json = line.parseJson.asJsObject
            val command = json.value("command").string
            handler(command, json)
        }
      } catch {
        // Parse and handler failures are logged and reported, and the loop keeps reading.
        case e: Exception =>
          logger.error("Error while handling command", e)
          reportError(s"${e}")
      }
    }
  }
}
