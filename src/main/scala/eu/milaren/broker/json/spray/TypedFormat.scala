/*
 * Builds a spray-json format for a base type T whose JSON objects carry a string field naming the
 * concrete subtype. Start with `of` and chain `register` calls, each returning a new immutable
 * copy that adds one subtype to both maps. Writing finds the writer by the value's runtime class
 * and adds the name; reading finds the reader by the field's value.
 */
package eu.milaren.broker.json.spray

import spray.json._
import spray.json.DefaultJsonProtocol._

import scala.collection.immutable.ListMap

object TypedFormat {

  case class WriteMapper[T](typeName: String, writer: JsonWriter[T])

  def of[T: Manifest](typeField: String) = TypedFormat[T](typeField, Map.empty, Map.empty)
}

// Polymorphic format: the concrete subtype is chosen by the name stored in `typeField`.
case class TypedFormat[T: Manifest] private (
  typeField: String,
  writeMappers: Map[Class[T], TypedFormat.WriteMapper[T]],
  readMappers: Map[String, JsonReader[T]]
) extends RootJsonFormat[T] {

  import TypedFormat._

  private def rootType: String = implicitly[Manifest[T]].runtimeClass.getName

  def register[A <: T : Manifest](
    typeName: String,
    format: JsonFormat[A]
  ) = {
    // Keyed by the exact runtime class, so `write` fails for an unregistered subclass of A.
    val cls = implicitly[Manifest[A]].runtimeClass.asInstanceOf[Class[T]]
    // Registering a class or name twice throws IllegalArgumentException.
    require(!writeMappers.contains(cls), s"TypedFormat[$rootType] $cls already registered")
    require(!readMappers.contains(typeName), s"TypedFormat[$rootType]: $typeName already registered")
    copy(
      writeMappers = writeMappers + (cls -> WriteMapper[T](typeName, format.asInstanceOf[JsonFormat[T]])),
      readMappers = readMappers + (typeName -> format.asInstanceOf[JsonFormat[T]])
    )
  }
  
  override def read(json: JsValue): T = {
    val obj = json.asJsObject
    val typeName = obj.fields.get(typeField) match {
      case Some(JsString(name)) => name
      case Some(other) => deserializationError(s"Invalid value of $typeField: $other (while deserializing $rootType)")
      case None => deserializationError(s"Unable to find $typeField (while deserializing $rootType)")
    }
    // The reader receives the whole object, type field included; the error default runs only on a
    // missing name.
    readMappers.getOrElse(typeName, deserializationError(s"Unknown $rootType type: $typeName")).read(obj)
  }
  
  override def write(obj: T): JsObject = {
    val WriteMapper(typeName, writer) =
      writeMappers.getOrElse(obj.getClass.asInstanceOf[Class[T]], serializationError(s"Unknown $rootType: $obj"))
    val data = writer.write(obj).asJsObject
    // With typeField "kind" and name "cat", output starts {"kind":"cat", …}; a same-named data
    // field would override it.
    JsObject(ListMap(typeField -> typeName.toJson) ++ data.fields)
  }
}
