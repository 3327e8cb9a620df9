/*
 * Holds a JSON object response together with its timestamp.
 */
package eu.milaren.backoffice.api.impl

import com.google.gson.JsonObject
import org.joda.time.DateTime

private[impl] case class SimpleJsonResponse(date: DateTime, response: JsonObject)
