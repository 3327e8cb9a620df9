package eu.milaren.symboldb.jhelpers

import com.google.gson.JsonObject

/**
 * Parses a symbol's JSON for callers written in Java.
 */
trait Parser[T] {
  def parse(id: String, value: JsonObject): T
}
