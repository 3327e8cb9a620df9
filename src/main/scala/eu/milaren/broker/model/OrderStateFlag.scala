/*
 * The trait is sealed, so every flag case lives in this file and matches on it can be checked for
 * exhaustiveness.
 */
package eu.milaren.broker.model

sealed trait OrderStateFlag
object OrderStateFlag {
    case object ManualCancel extends OrderStateFlag

}
