/*
 * Spray-json formats for the broker client model, built on the broker's own protocol and on
 * NullOptions so that absent optional fields are written as null. A parent order is written as its
 * id alone. Order state is written with the generated 21-field format and then flattened.
 */
package com.velnelio.gateway.broker.client.cli

import eu.milaren.broker.client.model._
import eu.milaren.broker.json.spray.BrokerModelJsonProtocol
import eu.milaren.broker.model._
import spray.json._

object ClientModelFormats extends BrokerModelJsonProtocol with NullOptions {
  implicit val fillFormat = jsonFormat4(Fill)
  implicit val emulationFlags: RootJsonFormat[OrderEmulationFlags] = jsonFormat(OrderEmulationFlags.apply, "gtcEmulation", "stopEmulation")
  implicit val parentOrderFormat: JsonFormat[ParentOrder] = new JsonFormat[ParentOrder] {
    def write(obj: ParentOrder) = obj.id.toJson

    // Reading a parent order always throws, so any parse that reaches one fails.
    def read(json: JsValue): ParentOrder = throw new UnsupportedOperationException()
  }

  implicit object OrderStateWriter extends JsonWriter[OrderState] {
    private val baseFormat = jsonFormat21(OrderState)

    // nested order type, duration, status and emulation flags are written as top-level fields
    override def write(obj: OrderState): JsObject =
      // The four nested object fields are dropped, and their own fields are merged in at the top
      // level. With Map ++, a later key overrides an earlier one of the same name.
      JsObject(baseFormat.write(obj).asJsObject.fields.filterKeys {
        case "orderType" | "duration" | "status" | "emulationFlags" ⇒ false
        case _ ⇒ true
      }
        ++ inlined(obj.orderType)
        ++ inlined(obj.duration)
        ++ inlined(obj.status)
        ++ inlined(obj.emulationFlags)
      )

    /**
     * asJsObject throws if the writer yields a non-object, such as a plain string.
     */
    private def inlined[T: JsonWriter](value: T): Map[String, JsValue] = value.toJson.asJsObject.fields
  }

  implicit val changeOcoActionFormat = jsonFormat(ModificationAction.ChangeOcoGroup, "ocoGroup")
}
