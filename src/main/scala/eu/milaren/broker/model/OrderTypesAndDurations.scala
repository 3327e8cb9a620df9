/*
 * Builds a map from order type to its allowed durations out of a JSON object whose keys are type
 * names and whose values are arrays of duration names.
 */
package eu.milaren.broker.model

import com.velnelio.commons.json.JSONHelpers._
import com.google.gson.{JsonArray, JsonObject}

object OrderTypesAndDurations {
  private def parseDurations(from: JsonArray): Set[OrderDuration.Kind] =
    (for {
      elem ← from.view
      durationName = elem.getAsString
      // DISABLED entries are dropped before parsing.
      if durationName != "DISABLED"
      duration ← OrderDuration.parse(durationName)
    } yield duration).toSet

  def parse(from: JsonObject): Map[OrderType.Kind, Set[OrderDuration.Kind]] =
    (for {
      (jsonType, jsonDurations) ← from.view
      orderType ← OrderType.parse(jsonType)
      orderDurations = parseDurations(jsonDurations.getAsJsonArray)
      // Types left with no durations are omitted from the map.
      if orderDurations.nonEmpty
    } yield orderType → orderDurations).toMap
}
