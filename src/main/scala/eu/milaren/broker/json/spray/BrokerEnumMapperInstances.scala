/*
 * Supplies implicit EnumMapper values for six model and protocol enum types, so that
 * enumMapperFormat in CommonFormats can build a JSON format for each.
 */
package eu.milaren.broker.json.spray

import eu.milaren.broker.model._
import eu.milaren.broker.proto.OrderStateFlag

trait BrokerEnumMapperInstances {
  implicit val orderSourceMapper = new EnumMapper[OrderSource]
  implicit val sideMapper = new EnumMapper[Side]
  implicit val errorCodeMapper = new EnumMapper[ErrorCode]
  implicit val errorGroupMapper = new EnumMapper[ErrorGroup]
  implicit val scheduleBehaviorMapper = new EnumMapper[ScheduleBehavior]
  implicit val stateFlagMapper = new EnumMapper[OrderStateFlag.StateFlag]
}

/**
 * Lets callers import these instances instead of mixing in the trait.
 */
object BrokerEnumMapperInstances extends BrokerEnumMapperInstances
