/*
 * Implicit conversions let Gson arrays and objects be used as Scala iterables, and JsonObjectOps
 * adds optional reads that treat a missing key and JSON null alike.
 */
package com.velnelio.commons.json

import com.google.gson.{JsonArray, JsonElement, JsonObject}

import scala.collection.JavaConverters._
import scala.language.implicitConversions

object JSONHelpers {
  implicit def jsonArrayToIterable(array: JsonArray): Iterable[JsonElement] =
    array.asScala

  implicit def jsonObjectToIterable(obj: JsonObject): Iterable[(String, JsonElement)] =
    obj.entrySet().asScala.map(e => e.getKey -> e.getValue)

  implicit class JsonObjectOps(val obj: JsonObject) extends AnyVal {
    /**
     * None when the key is missing or holds JSON null.
     */
    def opt[T](key: String)(f: JsonElement => T): Option[T] =
      Option(obj.get(key)).filterNot(_.isJsonNull).map(f)

    /**
     * The DummyImplicit gives this overload an erased signature distinct from the curried one.
     */
    def opt[T](key: String, f: JsonElement => T)(implicit d: DummyImplicit): Option[T] =
      opt(key)(f)

    def getAsString(key: String): String =
      obj.get(key).getAsString
  }
}
