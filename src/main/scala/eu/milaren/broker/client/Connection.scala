package eu.milaren.broker.client

import java.util.UUID

import eu.milaren.broker.client.model.{ModificationAction, PlaceParameters}
import eu.milaren.broker.model.{BrokerAccount, Originator}
import org.joda.time.ReadableInstant

/**
  * Connection to broker
  */
trait Connection {

  /**
    * Place an order
    *
    * @param orderId         order ID
    * @param originator      order originator
    * @param time            current time
    * @param brokerAccount   broker account to use
    * @param milarenAccount   MilarenID of an account
    * @param instrument      instrument ID
    * @param parameters      order parameters including side, quantity, order type etc
    * @param listener        listener to send future order updates to
    * @return pending command
    */
  def placeOrder(orderId: UUID,
                 originator: Originator,
                 time: ReadableInstant,
                 brokerAccount: BrokerAccount,
                 milarenAccount: String,
                 instrument: String,
                 parameters: PlaceParameters,
                 listener: OrderListener): PendingCommand

  /**
    * Subscribe to order state changes.
    */
  def subscribe(orderId: UUID, listener: OrderListener): Unit

  /**
    * Order modification
    *
    * @param orderId              order ID
    * @param originator           order modification originator
    * @param time                 current time
    * @param newModificationId    modification ID
    * @param currentModificationId the last known modification ID
    * @param action               new order parameters
    * @return pending command
    */
  def modify(orderId: UUID, originator: Originator, time: ReadableInstant, newModificationId: UUID, currentModificationId: UUID, action: ModificationAction, listener: OrderListener): PendingCommand

  /**
    * Close this connection
    */
  def close(): Unit

}
