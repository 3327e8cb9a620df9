/*
 * Converts constants of one Java enum to another and back, using two EnumMaps filled from the
 * constructor's pairs; construction throws IllegalArgumentException unless every constant of both
 * enums is covered.
 */
package eu.milaren.broker.proto

import java.util

import scala.reflect.ClassTag

private class EnumMapper[Model <: Enum[Model]: ClassTag, Proto <: Enum[Proto]: ClassTag](
    items: (Model, Proto)*) {
  private val modelToProto = EnumMapper.enumMap[Model, Proto]
  private val protoToModel = EnumMapper.enumMap[Proto, Model]

  // If a constant appears in several pairs, the last pair wins in that direction.
  for ((model, proto) <- items) {
    modelToProto.put(model, proto)
    protoToModel.put(proto, model)
  }

  for (model <- EnumMapper.enumValues[Model]) {
    require(modelToProto.containsKey(model), s"No mapping defined for model constant $model")
  }

  for (proto <- EnumMapper.enumValues[Proto]) {
    require(protoToModel.containsKey(proto), s"No mapping defined for model constant $proto")
  }

  def toProto(model: Model): Proto = modelToProto.get(model)

  def toModel(proto: Proto): Model = protoToModel.get(proto)
}

private object EnumMapper {
  def enumMap[K <: Enum[K]: ClassTag, V] =
    new util.EnumMap[K, V](implicitly[ClassTag[K]].runtimeClass.asInstanceOf[Class[K]])

  /**
   * Reads the enum's constants through its runtime class, obtained from the ClassTag.
   */
  def enumValues[T <: Enum[T]: ClassTag]: Seq[T] =
    implicitly[ClassTag[T]].runtimeClass.getEnumConstants.asInstanceOf[Array[T]]
}
