/*
 * Turns a JSON failure body into a message plus a string-to-string description map, and wraps that
 * in an exception whose message is the pretty-printed response.
 */
package eu.milaren.backoffice.api.impl

import com.velnelio.commons.json.JSONHelpers._
import com.velnelio.commons.utils.text.PrettyPrinting._
import com.google.gson._

private[impl] object FailureResponse {

  def parse(json: JsonObject) = FailureResponse(
    json.getAsString("message"),
    json.opt("description", _.getAsJsonObject).map(_.map { case (key, el) =>
      key -> el.getAsString
    }.toMap).getOrElse(Map.empty)
  )

  case class FailureResponseException(response: FailureResponse) extends Exception(response.toString) {
    /**
     * Shows the pretty-printed response, the same text as the exception message.
     */
    override def toString = getMessage
  }
}

private[impl] case class FailureResponse(
  message: String,
  description: Map[String, String]
) {
  override def toString = pp"Response ${message}: ${description}"
}
