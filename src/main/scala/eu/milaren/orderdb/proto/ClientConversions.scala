/*
 * Converts between the order database's Scala model and the protocol classes in the client
 * package, in both directions. The four implicit conversions are the entry points: two map client
 * requests and two map server responses. Orders are the largest payload, with their fills and
 * modification requests, and are handled by the two private convertOrder overloads, which are
 * reached only through the response conversions. Each encoder fills a new protocol object through
 * chained setters, and no state is shared between calls. Each decoder takes the first payload that
 * is present, in a fixed order, and throws IllegalArgumentException when none is present.
 */
package eu.milaren.orderdb.proto

import java.util.UUID

import eu.milaren.broker.model.OrderEmulationFlags
import eu.milaren.broker.proto.ModifyOrder
import eu.milaren.broker.proto.Conversions._
import eu.milaren.orderdb.model.client._
import eu.milaren.orderdb.proto.client.Order
import org.joda.time.Instant

import scala.collection.immutable.TreeMap
import scala.collection.JavaConverters._

object ClientConversions {
  /**
   * Copies each scalar field one to one. Optional strings are passed as null through orNull, and
   * the two Joda instants are sent as epoch milliseconds.
   */
  private def convertOrder(order: OrderInfo): Order = {
    val result = new Order()
      .setId(order.id)
      .setCurrentModificationId(order.currentModificationId)
      .setVersion(order.version)
      .setBrokerUrl(order.brokerUrl)
      .setOriginator(order.originator)
      .setBrokerAccount(order.brokerAccount)
      .setAccount(order.milarenAccount)
      .setInstrument(order.instrument)
      .setOcoGroup(order.ocoGroup)
      .setIfDoneParentId(order.ifDoneParentId)
      .setParentOrderId(order.parentOrderId)
      .setSide(order.side)
      .setDuration(order.duration)
      .setPlaceTime(order.placeTime.getMillis)
      .setLastUpdate(order.lastUpdate)
      .setLastEffectiveUpdateTime(order.lastEffectiveUpdate.getMillis)
      .setType(order.orderType)
      .setQuantity(order.quantity)
      .setStatus(order.status)
      .setExchangeOrderId(order.exchangeId.orNull)
      .setCounterpartyId(order.counterpartyId.orNull)
      .setOriginalCounterpartyId(order.originalCounterpartyId.orNull)
      .setOriginalQuantity(order.originalQuantity)
      .setOriginalLimitPrice(order.originalLimitPrice)
      .setOriginalStopPrice(order.originalStopPrice)
      .setOriginalPriceDistance(order.originalPriceDistance)
      .setClientTag(order.clientTag.orNull)

    // Only the values of the fills map are sent, and its keys are dropped. The decoder rebuilds
    // the keys as 0-based list positions, so keys other than 0..n-1 do not survive a round trip.
    order.fills.values.foreach { fill =>
      val protoFill = new Order.Fill()
        .setTime(fill.time)
        .setQuantity(fill.quantity)
        .setPrice(fill.price)
        .setPosition(fill.position)
      result.addFills(protoFill)
    }

    // The map key is the request's new modification id, and it becomes setNewModificationId on the
    // embedded ModifyOrder. The order's own id is copied into every request.
    order.modificationRequests.foreach {
      case (newModificationId, request) =>
        import ModifyOrder.Action
        val req = new ModifyOrder()
          .setOrderId(order.id)
          .setOriginator(request.originator)
          .setNewModificationId(newModificationId)
          .setCurrentModificationId(request.currentModificationId)
          .setTimestamp(request.creationTime.getMillis)
        request.requestType match {
          case ModificationRequest.Type.Cancel =>
            req.setAction(Action.CANCEL)

          // The fifth field is not encoded. The decoder always rebuilds it as emulated = false, so
          // it is lost on a round trip.
          case ModificationRequest.Type.Replace(newQuantity, newLimitPrice,
            newStopPrice, newPriceDistance, _, clientTag) =>
              val replaceParameters = new ModifyOrder.ReplaceParameters()
                .setQuantity(newQuantity)
                .setNewPrice(newLimitPrice)
                .setNewStopPrice(newStopPrice)
                .setNewPriceDistance(newPriceDistance)
              req
                .setAction(Action.REPLACE)
                .setReplaceParameters(replaceParameters)
              // The tag is set only when present. On decoding, Option turns a null tag back into
              // None.
              clientTag.foreach(t => req.setClientTag(t))

          case ModificationRequest.Type.ChangeOcoGroup(newGroup) =>
            req
              .setAction(Action.CHANGE_OCO_GROUP)
              .setOcoGroup(newGroup)
        }

      val protoRequest = new Order.ModificationRequest()
        .setRequest(req)
        .setLastUpdate(request.lastUpdate)

      import ModificationRequest.Status._
      import Order.ModificationRequest.{Status => ProtoStatus}
      // Only Rejected carries extra data, its reason, into setRejectReason. Pending and Accepted
      // set the status alone.
      request.status match {
        case Pending =>
          protoRequest.setStatus(ProtoStatus.PENDING)
        case Accepted =>
          protoRequest.setStatus(ProtoStatus.ACCEPTED)
        case Rejected(reason) =>
          protoRequest
            .setStatus(ProtoStatus.REJECTED)
            .setRejectReason(reason)
      }
      result.addModificationRequests(protoRequest)
    }

    result
  }

  /**
   * The inverse of the encoder above. Lists absent from the message are treated as empty through
   * optionalList.
   */
  private def convertOrder(order: Order): OrderInfo = {

    val fills =
      // Fills are keyed by their position in the list, so three fills decode as keys 0, 1 and 2 in
      // list order, and a TreeMap keeps them sorted by that index.
      TreeMap(
        optionalList(order.getFillsList)
          .view.zipWithIndex
          .map {
            case (fill, index) =>
              index -> Fill(
                fill.getTime,
                fill.getQuantity,
                fill.getPrice,
                fill.getPosition)
          }.toSeq: _*)

    val modificationRequests =
      optionalList(order.getModificationRequestsList)
        .view.map { request =>

        import ModificationRequest.Status._
        import Order.ModificationRequest.{Status => ProtoStatus}
        // The match has no default case, so a status outside the three values, including null,
        // ends in a MatchError.
        val status = request.getStatus match {
          case ProtoStatus.PENDING => Pending
          case ProtoStatus.ACCEPTED => Accepted
          case ProtoStatus.REJECTED =>
            Rejected(request.getRejectReason)
        }

        import eu.milaren.broker.proto.ModifyOrder.{Action => ProtoAction}
        import ModificationRequest.{Type => RequestType}
        val requestType =
          // As with the status, an action other than the three handled here raises a MatchError.
          request.getRequest.getAction match {
            case ProtoAction.CANCEL =>
              RequestType.Cancel

            case ProtoAction.REPLACE =>
              val replaceParameters =
                request.getRequest.getReplaceParameters
              RequestType.Replace(
                replaceParameters.getQuantity,
                replaceParameters.getNewPrice,
                replaceParameters.getNewStopPrice,
                replaceParameters.getNewPriceDistance,
                emulated = false,
                Option(request.getRequest.getClientTag)
              )

            case ProtoAction.CHANGE_OCO_GROUP =>
              RequestType.ChangeOcoGroup(
                request.getRequest.getOcoGroup
              )
          }

        // The UUID ascription fixes the key type of the pairs that are later collected by toMap.
        val newModificationId: UUID = request.getRequest.getNewModificationId
        // If two requests share a new modification id, toMap keeps the last one in list order.
        newModificationId -> ModificationRequest(
          currentModificationId = request.getRequest.getCurrentModificationId,
          status = status,
          creationTime = new Instant(request.getRequest.getTimestamp.longValue),
          lastUpdate = request.getLastUpdate,
          originator = request.getRequest.getOriginator,
          requestType = requestType
        )
      }

    // Fields such as exchangeId, counterpartyId and clientTag go through Option, so null becomes
    // None. Emulation flags are never sent, so they always decode as OrderEmulationFlags.empty.
    OrderInfo(
      id = order.getId,
      placeTime = new Instant(order.getPlaceTime.longValue),
      version = order.getVersion,
      lastUpdate = order.getLastUpdate,
      lastEffectiveUpdate =
        optInstantFromProto(order.getLastEffectiveUpdateTime()).getOrElse(order.getLastUpdate.localTime),
      currentModificationId = order.getCurrentModificationId,
      brokerUrl = order.getBrokerUrl,
      originator = order.getOriginator,
      milarenAccount = order.getAccount,
      brokerAccount = order.getBrokerAccount,
      instrument = order.getInstrument,
      ocoGroup = order.getOcoGroup,
      ifDoneParentId = order.getIfDoneParentId,
      parentOrderId = order.getParentOrderId,
      clientTag = Option(order.getClientTag),
      emulationFlags = OrderEmulationFlags.empty,
      orderType = order.getType,
      duration = order.getDuration,
      side = order.getSide,
      quantity = order.getQuantity,
      status = order.getStatus,
      exchangeId = Option(order.getExchangeOrderId),
      counterpartyId = Option(order.getCounterpartyId),
      originalCounterpartyId =
        Option(order.getOriginalCounterpartyId),
      originalQuantity = order.getOriginalQuantity,
      originalLimitPrice = order.getOriginalLimitPrice,
      originalStopPrice = order.getOriginalStopPrice,
      originalPriceDistance = order.getOriginalPriceDistance,
      fills = fills,
      modificationRequests = modificationRequests.toMap
    )
  }

  /**
   * A null Java list becomes an empty Seq. Otherwise the list is wrapped by asScala for iteration.
   */
  private def optionalList[A](from: java.util.List[A]): Iterable[A] =
    if (from eq null) Seq.empty else from.asScala

  /**
   * Returns All only when the list is empty and the flag is set. Every other combination gives
   * Specific with the interned names, and duplicates collapse in the set. For example, an empty
   * list with everything = false gives Specific(empty), and ["a"] with everything = true gives
   * Specific({"a"}).
   */
  private def accounts(from: java.util.List[String], everything: Boolean): Accounts = {
    val accounts = optionalList(from)
    if (accounts.isEmpty && everything)
      Accounts.All
    else
      Accounts.Specific(accounts.iterator.map(_.intern).toSet)
  }

  /**
   * All is encoded as an empty list, and allAccounts sets the flag. Decoding an empty list with
   * the flag set gives back All.
   */
  private def accountList(from: Accounts): Seq[String] = from match {
    case Accounts.All => Nil
    case Accounts.Specific(a) => a.toSeq
  }

  /**
   * Paired with accountList: All gives true, and every Specific gives false, even an empty one, so
   * Specific(empty) round-trips as itself.
   */
  private def allAccounts(from: Accounts) = from match {
    case Accounts.All => true
    case _: Accounts.Specific => false
  }

  /**
   * Checks the alternatives in a fixed order: order status, then subscription, archive and
   * dependent-order subscription. The first non-null one wins. A missing request id becomes None.
   */
  implicit def convertRequest(from: client.ClientMessage): ClientMessage = {
    import ClientRequest._
    val orderStatusRequest = Option(from.getOrderStatusRequest).map { request =>
      OrderStatusRequest(request.getOrderId)
    }
    val subscriptionRequest = Option(from.getSubscriptionRequest).map { request =>
      SubscriptionRequest(accounts(request.getUserAccountList, request.getAllAccounts),
        request.getIncludeAutomationOrders, request.getMaxItems)
    }
    // The archive bounds arrive as epoch milliseconds and become Joda instants. A null bound would
    // fail on longValue.
    val archiveRequest = Option(from.getArchiveRequest).map { request =>
      ArchiveRequest(accounts(request.getUserAccountList, request.getAllAccounts),
        request.getIncludeAutomationOrders, request.getMaxItems,
        new Instant(request.getMinCreatedAt.longValue), new Instant(request.getMaxCreatedAt.longValue))
    }
    // Only the presence of this request matters. Its contents are ignored, and it maps to the
    // single DependentOrderSubscriptionRequest value.
    val dependentOrderRequest = Option(from.getDependentOrderSubscriptionRequest).map { request =>
      DependentOrderSubscriptionRequest
    }

    // The throw sits in the by-name argument of getOrElse, so it runs only when all four options
    // are None.
    ClientMessage(
      Option(from.getRequestId).map(_.intValue),
      orderStatusRequest orElse subscriptionRequest orElse
        archiveRequest orElse dependentOrderRequest getOrElse
        (throw new IllegalArgumentException("Unknown request type")))
  }

  /**
   * The inverse of the decoder above. Exactly one request field is set, chosen by the model's
   * request type.
   */
  implicit def convertRequest(from: ClientMessage): client.ClientMessage = {
    val result = new client.ClientMessage()
    from.requestId.foreach(id => result.setRequestId(id))

    import ClientRequest._

    from.request match {
      case OrderStatusRequest(orderId) =>
        result.setOrderStatusRequest(new client.OrderStatusRequest()
          .setOrderId(orderId))

      // The account list and the allAccounts flag are written together, so accounts() can tell All
      // from an empty Specific when decoding.
      case SubscriptionRequest(accounts, subscribeToAutomationOrders, maxItems) =>
        val r = new client.SubscriptionRequest()
          .setUserAccountList(accountList(accounts).asJava)
          .setMaxItems(maxItems)
          .setIncludeAutomationOrders(subscribeToAutomationOrders)
          .setAllAccounts(allAccounts(accounts))
        result.setSubscriptionRequest(r)

      case ArchiveRequest(accounts, includeAutomationOrders, maxItems, minDate, maxDate) =>
        val r = new client.ArchiveRequest()
          .setUserAccountList(accountList(accounts).asJava)
          .setMaxItems(maxItems)
          .setIncludeAutomationOrders(includeAutomationOrders)
          .setMinCreatedAt(minDate.getMillis)
          .setMaxCreatedAt(maxDate.getMillis)
          .setAllAccounts(allAccounts(accounts))
        result.setArchiveRequest(r)

      case DependentOrderSubscriptionRequest =>
        result.setDependentOrderSubscriptionRequest(new client.DependentOrderSubscriptionRequest())
    }
  }

  /**
   * Sets exactly one response field. The request id is copied only when present.
   */
  implicit def convertResponse(from: ServerMessage): client.ServerMessage = {
    val result = new client.ServerMessage()
    from.requestId.foreach(id => result.setRequestId(id))

    import ServerResponse._

    from.response match {
      case Heartbeat(timestamp) =>
        result.setHeartbeat(new client.Heartbeat()
          .setTimestamp(timestamp.getMillis))
      case UnknownOrder(gatewayId) =>
        result.setUnknownOrder(new client.UnknownOrder()
          .setOrderId(gatewayId))
      case SnapshotStart(requestedOrders) =>
        result.setSnapshotStart(new client.SnapshotStart()
          .setRequestedOrders(requestedOrders))
      case SnapshotEnd(fetchedOrders, totalOrders, requestedOrders) =>
        val end = new client.SnapshotEnd()
          .setFetchedOrders(fetchedOrders)
          .setTotalOrders(totalOrders)
          .setRequestedOrders(requestedOrders)
        result.setSnapshotEnd(end)

      // An OrderInfo is itself a server response, so it is matched by type and encoded with the
      // private order converter.
      case orderInfo: OrderInfo =>
        result.setOrder(convertOrder(orderInfo))

      case TriggerOcoGroup(OcoGroup(id, account)) =>
        val g = new client.TriggerOcoGroup()
          .setGroupId(id)
          .setAccount(account)
        result.setTriggerOcoGroup(g)

      case RemoveOcoGroup(OcoGroup(id, account)) =>
        val g = new client.RemoveOcoGroup()
          .setGroupId(id)
          .setAccount(account)
        result.setRemoveOcoGroup(g)

      case TriggerIfDone(parentId, action) =>
        import TriggerIfDone.Action._
        import client.TriggerIfDone.{Action => ProtoAction}
        // Maps the model action to its protocol enum. The two cases cover both model actions in
        // the Action import.
        val protoAction = action match {
          case Activate => ProtoAction.ACTIVATE
          case Terminate => ProtoAction.TERMINATE
        }
        result.setTriggerIfDone(new client.TriggerIfDone()
          .setParentId(parentId)
          .setAction(protoAction))

      case RemoveIfDone(parentId) =>
        result.setRemoveIfDone(new client.RemoveIfDone()
          .setParentId(parentId))
    }
  }

  /**
   * Probes the payload fields in a fixed order: heartbeat, snapshot start, snapshot end, unknown
   * order, order, the two OCO group messages, trigger if-done and remove if-done. The first
   * non-null one decides the response, and the rest are ignored.
   */
  implicit def convertResponse(from: client.ServerMessage): ServerMessage = {
    import ServerResponse._
    val requestId = Option(from.getRequestId).map(_.intValue)

    val response: ServerResponse =
      if (from.getHeartbeat ne null)
        Heartbeat(new Instant(from.getHeartbeat.getTimestamp.longValue))
      else if (from.getSnapshotStart ne null)
        SnapshotStart(from.getSnapshotStart.getRequestedOrders)
      else if (from.getSnapshotEnd ne null) {
        val se = from.getSnapshotEnd
        SnapshotEnd(se.getFetchedOrders, se.getTotalOrders, se.getRequestedOrders)
      }
      else if (from.getUnknownOrder ne null)
        UnknownOrder(from.getUnknownOrder.getOrderId)
      else if (from.getOrder ne null)
        // Reaches the private order decoder, which turns null fill and modification request lists
        // into empty maps.
        convertOrder(from.getOrder)
      else if (from.getTriggerOcoGroup ne null) {
        val grp = from.getTriggerOcoGroup
        TriggerOcoGroup(OcoGroup(grp.getGroupId, grp.getAccount))
      }
      else if (from.getRemoveOcoGroup ne null) {
        val grp = from.getRemoveOcoGroup
        RemoveOcoGroup(OcoGroup(grp.getGroupId, grp.getAccount))
      }
      else if (from.getTriggerIfDone ne null) {
        val ifDone = from.getTriggerIfDone
        import TriggerIfDone.Action._
        // Only ACTIVATE and TERMINATE are mapped. Any other value, including null, raises a
        // MatchError.
        val action = ifDone.getAction match {
          case client.TriggerIfDone.Action.ACTIVATE => Activate
          case client.TriggerIfDone.Action.TERMINATE => Terminate
        }
        TriggerIfDone(ifDone.getParentId, action)
      }
      else if (from.getRemoveIfDone ne null)
        RemoveIfDone(from.getRemoveIfDone.getParentId)
      else
        // Raised when the message carries none of the known payloads.
        throw new IllegalArgumentException("No valid updates")

    ServerMessage(requestId, response)
  }
}
