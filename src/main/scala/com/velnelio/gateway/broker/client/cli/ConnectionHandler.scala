/*
 * Connects a command pipe to broker connections. Pipe.handleCommands passes each (command name,
 * JSON object) pair to the handler partial function, which looks up a Connection in the
 * connections map and places, modifies or subscribes to orders, or opens and closes connections.
 * Connections are keyed by an id the caller chooses. The listeners built in connect tag each
 * library callback with that id and turn it into an event written back through the same pipe. An
 * optional initial URL is connected at construction, using the URL as its id, and becomes the
 * default connection for commands that name none.
 */
package com.velnelio.gateway.broker.client.cli

import java.util.UUID

import com.google.common.net.InetAddresses
import com.typesafe.scalalogging.StrictLogging
import eu.milaren.broker.client.model.{OrderState, PlaceParameters, ModificationAction}
import eu.milaren.broker.client.{ConnectionListener, Connection, ConnectionManager, OrderListener}
import eu.milaren.broker.client.ConnectionListener.ConnectionState
import eu.milaren.broker.model.{
  BrokerAccount,
  ErrorInfo,
  EventTimestamp,
  MacAddress,
  OrderDuration,
  OrderSource,
  OrderType,
  Originator,
  ScheduleBehavior,
  Side
}
import eu.milaren.gateway.client.commons.cli.Pipe
import org.joda.time.Instant
import scala.collection.mutable
import spray.json._

class ConnectionHandler(manager: ConnectionManager, initialUrl: Option[String]) extends StrictLogging {
  import eu.milaren.gateway.client.commons.cli.JsonHelpers._

  /**
   * Open connections keyed by caller-chosen id; entries are added by connect and removed by the
   * disconnect command.
   */
  private val connections: mutable.AnyRefMap[String, Connection] = mutable.AnyRefMap.empty
  private val pipe = new Pipe()

  // This must stay after connections and pipe, because class body statements run in order and
  // connect reads both fields. The URL doubles as the id, which is what lets withConnection fall
  // back to initialUrl as a key.
  initialUrl.foreach(url => connect(url, url))

  /**
   * A duplicate id is reported through the pipe instead of throwing, and the existing connection
   * is kept. The listeners close over id and ignore the library's address argument, so events
   * carry the name the caller used.
   */
  private def connect(id: String, url: String): Unit =
    if (connections.contains(id)) {
      pipe.reportError(s"Already connected to $id")
    } else {
      val connectionListener = new ConnectionListener {
        override def connectionStateChanged(address: String, state: ConnectionListener.ConnectionState): Unit =
          ConnectionHandler.this.connectionStateChanged(id, state)

        override def heartbeatResponseReceived(address: String, delta: Long): Unit =
          ConnectionHandler.this.heartbeatResponseReceived(id, delta)
      }
      val orderListener = new OrderListener {
        override def orderUpdated(orderId: UUID, order: OrderState, receiveNanos: Option[Long]): Unit =
          ConnectionHandler.this.orderUpdated(id, orderId, order)

        override def orderRemoved(orderId: UUID, receiveNanos: Option[Long]): Unit =
          ConnectionHandler.this.orderRemoved(id, orderId)

        override def modificationRejected(
          orderId: UUID,
          newModificationId: UUID,
          currentModificationId: UUID,
          timestamp: EventTimestamp,
          reject: ErrorInfo,
          receiveNanos: Option[Long]
        ): Unit = ConnectionHandler.this.modificationRejected(
          id,
          orderId,
          newModificationId,
          currentModificationId,
          timestamp,
          reject
        )
      }
      connections.update(id, manager.connect(url, connectionListener, orderListener))
    }

  /**
   * Runs the command loop on a new thread and blocks the caller until that loop returns.
   */
  def join(): Unit = {
    val thread = new Thread(new Runnable {
      override def run(): Unit = pipe.handleCommands(handler)
    })
    thread.start()
    thread.join()
  }

  /**
   * Resolves the connection from the message's "connection" field, falling back to initialUrl. For
   * example, with initialUrl Some("u") and no field, it looks up "u". Either lookup failure
   * becomes an IllegalArgumentException, so fn never runs.
   */
  private def withConnection(msg: JsObject)(fn: Connection => Unit): Unit = {
    val maybeConn = for {
      id <- msg.opt("connection").map(_.string).orElse(initialUrl).toRight("Connection ID is required").right
      connection <- connections.get(id).toRight(s"Not connected to $id").right
    } yield connection
    maybeConn match {
      case Left(error) => throw new IllegalArgumentException(error)
      case Right(connection) => fn(connection)
    }
  }

  /**
   * Only username is read with value; every other field is optional. A missing source defaults to
   * OrderSource.Other. The source string is wrapped as a JSON string so the OrderSource format
   * from ClientModelFormats can parse it.
   */
  private def originator(msg: JsObject) = {
    import ClientModelFormats._
    Originator(
      username = msg.value("username").string,
      source = msg.opt("source").map(x => stringToJs(x.string).convertTo[OrderSource]).getOrElse(OrderSource.Other),
      module = msg.opt("sourceModule").map(_.string),
      tag = msg.opt("sourceTag").map(_.string),
      address = msg.opt("sourceAddress").map(x => InetAddresses.forString(x.string)),
      macAddress = msg.opt("sourceMacAddress").map(x => MacAddress.forString(x.string))
    )
  }

  /**
   * Dispatches on the command name.
   */
  private def handler: PartialFunction[(String, JsObject), Unit] = {
    // The accounts, id, timestamp and flags come from the top level. Instrument, quantity, side
    // and the OCO, if-done and tag fields come from the nested orderParameters object.
    case ("place", msg) =>
      import ClientModelFormats._
      withConnection(msg) { connection =>
        val id = msg.value("id").uuid
        val milarenAccount = msg.value("milarenAccount").string
        val brokerAccount = msg.value("brokerAccount").convertTo[BrokerAccount]
        val timestamp = msg.opt("timestamp").map(_.timestamp).getOrElse(Instant.now())
        val orderParameters = msg.value("orderParameters").asJsObject
        val instrument = orderParameters.value("instrument").string
        val quantity = orderParameters.value("quantity").decimal
        val side = orderParameters.value("side").convertTo[Side]
        // OrderType and OrderDuration are decoded from the whole orderParameters object, not from
        // a single field.
        val orderType = orderParameters.convertTo[OrderType]
        val duration = orderParameters.convertTo[OrderDuration]
        val ocoGroup = orderParameters.opt("ocoGroup").map(_.uuid)
        val ifDoneParentId = orderParameters.opt("ifDoneParentId").map(_.uuid)
        // Defaults when absent: cancelOnDisconnect true, scheduleBehavior Reject, and timestamp
        // the current instant.
        val cancelOnDisconnect = msg.opt("cancelOnDisconnect").map(_.boolean).getOrElse(true)
        val scheduleBehavior =
          msg.opt("scheduleBehavior").map(_.convertTo[ScheduleBehavior]).getOrElse(ScheduleBehavior.Reject)
        val clientTag = orderParameters.opt("clientTag").map(_.string)
        connection.placeOrder(
          id,
          originator(msg),
          timestamp,
          brokerAccount,
          milarenAccount,
          instrument,
          PlaceParameters(
            quantity = quantity,
            side = side,
            orderType = orderType,
            duration = duration,
            cancelOnDisconnect = cancelOnDisconnect,
            scheduleBehavior = scheduleBehavior,
            ocoGroup = ocoGroup,
            ifDoneParentId = ifDoneParentId,
            clientTag = clientTag
          ),
          OrderListener.Empty
        )
      }
    // All three actions share the modify call and differ only in the ModificationAction built. The
    // inner match covers exactly the names the outer pattern admits.
    case (action @ ("replace" | "cancel" | "change_oco_group"), msg) =>
      withConnection(msg) { connection =>
        import ClientModelFormats._
        val modificationAction =
          action match {
            case "replace" =>
              val quantity = msg.value("quantity").decimal
              val limitPrice = msg.opt("limitPrice").map(_.decimal)
              val stopPrice = msg.opt("stopPrice").map(_.decimal)
              // Absent allowEmulation means false, because exists on None yields false.
              val allowEmulation = msg.opt("allowEmulation").exists(_.boolean)
              val clientTag = msg.opt("clientTag").map(_.string)
              val priceDistance = msg.opt("priceDistance").map(_.decimal)

              ModificationAction.Replace(
                quantity = quantity,
                newPrice = limitPrice,
                newStopPrice = stopPrice,
                allowEmulation = allowEmulation,
                newPriceDistance = priceDistance,
                clientTag = clientTag
              )
            case "cancel" =>
              ModificationAction.Cancel
            case "change_oco_group" =>
              // The whole message is decoded as ChangeOcoGroup, so its fields sit at the top level
              // beside id and the modification ids.
              msg.convertTo[ModificationAction.ChangeOcoGroup]
          }
        val timestamp = msg.opt("timestamp").map(_.timestamp).getOrElse(Instant.now())
        connection.modify(
          orderId = msg.value("id").uuid,
          originator = originator(msg),
          time = timestamp,
          newModificationId = msg.value("newModificationId").uuid,
          currentModificationId = msg.value("currentModificationId").uuid,
          action = modificationAction,
          listener = OrderListener.Empty
        )
      }
    case ("subscribe", msg) => withConnection(msg)(_.subscribe(msg.value("id").uuid, OrderListener.Empty))
    // Unlike the other commands, both connection and url are required here; there is no initialUrl
    // fallback.
    case ("connect", msg) =>
      val connectionId = msg.value("connection").string
      val url = msg.value("url").string
      connect(connectionId, url)
    case ("disconnect", msg) =>
      withConnection(msg) { connection =>
        // The entry is removed under the id it was found by, so the id becomes free for a later
        // connect.
        connection.close()
        // ne compares references, so the entry goes regardless of how Connection defines equals.
        // close runs before the entry is dropped.
        connections.retain((_, open) => open ne connection)
      }
  }

  /**
   * Turns each state case into a name plus an optional server and reason. For example,
   * Disconnected(r) gives state "disconnected" with a message and no server, while Closed gives
   * only connection and state.
   */
  def connectionStateChanged(connectionId: String, state: ConnectionState): Unit = {
    import ClientModelFormats._
    val (stateName, server, reason) =
      state match {
        case ConnectionState.Online(server) => ("online", Some(server), None)
        case ConnectionState.Maintenance(server, reason) => ("maintenance", Some(server), Some(reason))
        case ConnectionState.Disconnected(reason) => ("disconnected", None, Some(reason))
        case ConnectionState.CounterpartyOffline(server, reason) =>
          ("counterparty_offline", Some(server), Some(reason))
        case ConnectionState.Closed => ("closed", None, None)
      }
    var fields = Map[String, JsValue](
      "connection" -> connectionId.toJson,
      "state" -> stateName.toJson
    ) ++ server.map(x => "server" -> x.toJson) ++ reason.map(x => "message" -> x.toJson)
    server.foreach(x => fields += "server" -> x)
    reason.foreach(x => fields += "message" -> x)
    pipe.reportEvent("connection_state", fields)
  }

  /**
   * The library's delta is passed through unchanged under the field name rtt.
   */
  def heartbeatResponseReceived(connectionId: String, delta: Long): Unit = {
    pipe.reportEvent(
      "heartbeat",
      Map(
        "connection" -> connectionId,
        "rtt" -> JsNumber(delta)
      )
    )
  }

  def orderRemoved(connectionId: String, orderId: UUID): Unit =
    pipe.reportEvent(
      "order_removed",
      Map(
        "connection" -> connectionId,
        "id" -> orderId
      )
    )

  def modificationRejected(
    connectionId: String,
    orderId: UUID,
    newModificationId: UUID,
    currentModificationId: UUID,
    timestamp: EventTimestamp,
    reject: ErrorInfo
  ): Unit = {
    import ClientModelFormats._
    // The reject details go under "reason", serialized by the ErrorInfo format from
    // ClientModelFormats.
    pipe.reportEvent(
      "modification_reject",
      Map(
        "connection" -> connectionId,
        "id" -> orderId,
        "newModificationId" -> newModificationId.toJson,
        "currentModificationId" -> currentModificationId.toJson,
        "timestamp" -> timestamp.toJson,
        "reason" -> reject.toJson
      )
    )
  }

  /**
   * The order's own fields come first. Map + then sets connection and id, overriding any keys with
   * those names that OrderStateWriter produced.
   */
  def orderUpdated(connectionId: String, orderId: UUID, order: OrderState): Unit = {
    import ClientModelFormats._
    pipe.reportEvent(
      "order_update",
      order.toJson(OrderStateWriter).asJsObject.fields + (
        "connection" -> connectionId.toJson,
        "id" -> orderId.toJson
      )
    )
  }
}
