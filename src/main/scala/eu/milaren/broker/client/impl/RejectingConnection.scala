/*
 * Implements a connection that turns down every order placement and every modification locally,
 * without sending anything on. For each request it logs the request to the order database client,
 * logs an internal rejection with the configured error, and tells the listeners about the outcome.
 * It then returns a command that has already failed. Subscribing and closing do nothing.
 */
package eu.milaren.broker.client.impl

import java.util.UUID

import eu.milaren.broker.client.impl.Helpers._
import eu.milaren.broker.client.model.{ModificationAction, PlaceParameters}
import eu.milaren.broker.client.{Connection, OrderListener, PendingCommand}
import eu.milaren.broker.model.{BrokerAccount, ErrorInfo, EventTimestamp, OrderStatus}
import eu.milaren.broker.model.Originator
import org.joda.time.{Instant, ReadableInstant}

import scala.util.control.NoStackTrace

private[impl] class RejectingConnection(
  orderdbClient: ODBClient,
  orderListener: OrderListener,
  brokerId: String,
  orderReject: ErrorInfo,
  modificationReject: ErrorInfo,
  moduleName: String
) extends Connection {
  import RejectingConnection._

  // Notifies the connection-wide listener, then the per-call one if it is a different listener
  private def notifyListeners(opListener: OrderListener)(fn: OrderListener => Unit): Unit = {
    fn(orderListener)
    // The comparison uses equality, so a per-call listener equal to the connection-wide one is
    // notified only once.
    if (orderListener != opListener) {
      fn(opListener)
    }
  }

  override def placeOrder(
    orderId: UUID,
    clientOriginator: Originator,
    time: ReadableInstant,
    brokerAccount: BrokerAccount,
    milarenAccount: String,
    instrument: String,
    parameters: PlaceParameters,
    listener: OrderListener
  ): PendingCommand = {
    val originator = clientOriginator.withModule(moduleName)
    val place = new Place(
      orderId,
      originator,
      time.toInstant,
      brokerAccount,
      milarenAccount,
      instrument,
      parameters,
      listener
    )
    // The request is logged before any notification, so the reject logged below follows its
    // request.
    orderdbClient.logPlaceRequest(brokerId, place)

    val state = place.initialOrderState
    // Listeners first see the order's initial state and only then its rejection, as two separate
    // updates.
    notifyListeners(listener)(_.orderUpdated(orderId, state, None))

    val now = Instant.now
    orderdbClient.logInternalOrderReject(
      orderId,
      state,
      now,
      orderReject
    )

    // This reuses the `now` that was passed to the reject log, so the logged time and the notified
    // time match.
    notifyListeners(listener)(_.orderUpdated(
      orderId,
      state.copy(
        status = OrderStatus.Rejected(orderReject),
        lastUpdate = EventTimestamp.local(now)
      ),
      None
    ))

    // The caller gets a command that has already failed with the shared WriteRejected error.
    PendingCommandImpl.failed(WriteRejected)
  }

  override def modify(
    orderId: UUID,
    clientOriginator: Originator,
    time: ReadableInstant,
    newModificationId: UUID,
    currentModificationId: UUID,
    action: ModificationAction,
    listener: OrderListener
  ): PendingCommand = {
    def modification = Modify(
      orderId,
      clientOriginator.withModule(moduleName),
      time.toInstant,
      newModificationId,
      currentModificationId,
      action,
      listener
    )
    orderdbClient.logModificationRequest(modification)

    val now = Instant.now
    // Both modification ids are logged with the reject, so the rejected change can be told apart
    // from the current one.
    orderdbClient.logInternalModificationReject(
      orderId,
      newModificationId,
      currentModificationId,
      now,
      modificationReject
    )
    notifyListeners(listener)(_.modificationRejected(
      orderId,
      newModificationId,
      currentModificationId,
      EventTimestamp.local(now),
      modificationReject,
      None
    ))

    PendingCommandImpl.failed(WriteRejected)
  }

  /**
   * Nothing is registered, so subscribers never receive updates from this connection.
   */
  override def subscribe(orderId: UUID, listener: OrderListener): Unit = ()

  override def close(): Unit = ()
}

private[impl] object RejectingConnection {
  /**
   * A single exception is shared by all failures, and NoStackTrace saves building a stack trace
   * each time.
   */
  private object WriteRejected extends Exception("Write rejected") with NoStackTrace
}
