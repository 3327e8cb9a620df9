// Stand-in for the broker gateway: the server that the broker client (eu.milaren.broker.client) reaches at
// tcp://host:port. It speaks the client's protocol with the project's own protostuff classes ("EXB1" handshake,
// 4-byte length frames, ONLINE status, heartbeat echo) and keeps and works in memory the orders it receives:
// a place is rejected for a reason computed from the order, else accepted and WORKING; a market order is filled at
// once at the instrument's price (from the prices given); cancel, replace and OCO group changes answer with a delta
// whose modification chain starts with the new id; a status request gets a snapshot or OrderRemoved; orders placed
// with cancel-on-disconnect are cancelled when their connection drops.
// Run: BrokerGateway PORT [PRICES-FILE] (lines "INSTRUMENT PRICE"; port 0 picks a free port).
package stubs.broker

import java.net.InetSocketAddress
import java.util
import java.util.UUID
import java.util.concurrent.TimeUnit

import com.typesafe.scalalogging.StrictLogging
import eu.milaren.broker.proto.Conversions._
import eu.milaren.broker.proto._
import eu.milaren.commons.protobuf.Decimal
import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.{ByteBuf, ByteBufInputStream, Unpooled}
import io.netty.channel._
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.{ByteToMessageDecoder, LengthFieldBasedFrameDecoder, LengthFieldPrepender}
import io.protostuff.{LinkedBuffer, ProtobufIOUtil}

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.io.Source

/**
 * Each connection's pipeline runs Handshake, which reads the first four bytes, closes the
 * connection on a mismatch and removes itself on a match. It then runs the length-frame decoder
 * and encoder, which accept at most 0x100000 bytes per frame and strip the 4-byte length, and then
 * Session. Session acts on the first non-null field among heartbeat, place, modify and status
 * request, and it ignores other messages. Every accepted change goes through update, which stamps
 * lastUpdate, appends the fills and sends one delta to each watcher. A modify is rejected unless
 * its current modification id equals the head of the order's chain. Rejected places are never
 * stored, so a later status request for such an id gets OrderRemoved, and the duplicate-id check
 * does not see them.
 */
object BrokerGateway extends StrictLogging {
  private val handshake = "EXB1".getBytes("US-ASCII")

  def main(args: Array[String]): Unit = {
    val prices = args.lift(1).fold(Map.empty[String, BigDecimal])(readPrices)
    val gateway = start(args(0).toInt, prices)
    logger.info(s"Broker gateway stand-in on port ${gateway.port}, prices: ${prices.mkString(", ")}")
  }

  /** Reads "INSTRUMENT PRICE" lines; blank lines and lines starting with # are skipped. */
  def readPrices(file: String): Map[String, BigDecimal] = {
    val source = Source.fromFile(file, "UTF-8")
    try source.getLines().map(_.trim).filterNot(line => line.isEmpty || line.startsWith("#")).map { line =>
      val Array(instrument, price) = line.split("\\s+")
      instrument -> BigDecimal(price)
    }.toMap
    finally source.close()
  }

  def start(port: Int, prices: Map[String, BigDecimal]): BrokerGateway = new BrokerGateway(port, prices)

  private def now = System.currentTimeMillis()

  private def timestamp = new EventTimestamp(now)

  private def status(kind: OrderStatus.Type) = new OrderStatus(kind)

  private def error(code: ErrorInfo.Code, text: String) =
    new ErrorInfo(text, text).setGroup(ErrorInfo.Group.MILAREN_ORDER_CHECK).setCode(code)

  /** An order as the gateway holds it; watchers are the connections that hold it too and get its deltas. */
  private class Order(val id: UUID, val place: OrderUpdate.PlaceParameters, val state: OrderUpdate.OrderState,
                      val owner: Channel, val cancelOnDisconnect: Boolean) {
    val fills = new util.ArrayList[OrderUpdate.FillUpdate]()
    val watchers = mutable.Set(owner)

    def terminated: Boolean = state.getStatus.getType match {
      case OrderStatus.Type.FILLED | OrderStatus.Type.CANCELLED | OrderStatus.Type.REJECTED => true
      case _ => false
    }

    def snapshot: OrderUpdate = new OrderUpdate(id).setSnapshot(new OrderUpdate.Snapshot(place, state).setFillList(fills))
  }
}

class BrokerGateway private (requestedPort: Int, prices: Map[String, BigDecimal]) extends StrictLogging {
  import BrokerGateway._

  // A single event loop serves every connection, so the orders are only ever touched by one thread.
  private val group = new NioEventLoopGroup(1)
  private val orders = mutable.Map.empty[UUID, Order]
  private val serverChannel = new ServerBootstrap()
    .group(group)
    .channel(classOf[NioServerSocketChannel])
    .childHandler(new ChannelInitializer[Channel] {
      override def initChannel(ch: Channel): Unit = ch.pipeline().addLast(
        new Handshake, new LengthFieldBasedFrameDecoder(0x100000, 0, 4, 0, 4), new LengthFieldPrepender(4), new Session)
    })
    .bind(requestedPort).syncUninterruptibly().channel()

  def port: Int = serverChannel.localAddress().asInstanceOf[InetSocketAddress].getPort

  def stop(): Unit = {
    serverChannel.close().syncUninterruptibly()
    group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly()
  }

  /** Sends "EXB1" on connect, expects it back, then reports ONLINE and hands the frames on. */
  private class Handshake extends ByteToMessageDecoder {
    override def channelActive(ctx: ChannelHandlerContext): Unit = {
      ctx.writeAndFlush(Unpooled.wrappedBuffer(handshake))
      super.channelActive(ctx)
    }

    def decode(ctx: ChannelHandlerContext, in: ByteBuf, out: util.List[AnyRef]): Unit =
      if (in.readableBytes() >= handshake.length) {
        val received = new Array[Byte](handshake.length)
        in.readBytes(received)
        if (!util.Arrays.equals(received, handshake)) ctx.close()
        else {
          ctx.pipeline().remove(this)
          send(ctx.channel(), _.setConnectionStatusUpdate(new ConnectionStatusUpdate(ConnectionStatusUpdate.Type.ONLINE)))
        }
      }
  }

  private class Session extends SimpleChannelInboundHandler[ByteBuf] {
    def channelRead0(ctx: ChannelHandlerContext, frame: ByteBuf): Unit = {
      val msg = new ClientMessage
      ProtobufIOUtil.mergeFrom(new ByteBufInputStream(frame), msg, msg)
      val ch = ctx.channel()
      if (msg.getHeartbeat != null) send(ch, _.setHeartbeat(new Heartbeat(msg.getHeartbeat.getId)))
      else if (msg.getPlaceOrder != null) place(ch, msg.getPlaceOrder)
      else if (msg.getModifyOrder != null) modify(ch, msg.getModifyOrder)
      else if (msg.getRequestOrderStatus != null) requestStatus(ch, msg.getRequestOrderStatus)
    }

    override def channelInactive(ctx: ChannelHandlerContext): Unit = disconnected(ctx.channel())

    override def exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable): Unit = {
      logger.warn(s"Closing ${ctx.channel()}", cause)
      ctx.close()
    }
  }

  private def send(ch: Channel, payload: ServerMessage => ServerMessage): Unit = {
    val msg = payload(new ServerMessage(now))
    ch.writeAndFlush(Unpooled.wrappedBuffer(ProtobufIOUtil.toByteArray(msg, msg, LinkedBuffer.allocate(512))))
  }

  /** Sets the order's state and sends it, with the new fills, to every connection that holds the order. */
  private def update(order: Order, fills: OrderUpdate.FillUpdate*)(change: OrderUpdate.OrderState => Unit): Unit = {
    change(order.state.setLastUpdate(timestamp))
    order.fills.addAll(fills.asJava)
    val delta = new OrderUpdate(order.id).setDeltaUpdate(new OrderUpdate.DeltaUpdate(order.state).setFillUpdateList(fills.asJava))
    order.watchers.foreach(send(_, _.setOrderUpdate(delta)))
  }

  private def checks(quantity: Decimal, limitPrice: Decimal, stopPrice: Decimal): Option[(ErrorInfo.Code, String)] = {
    def nonPositive(value: Decimal) = value != null && (value: BigDecimal) <= 0
    if (nonPositive(quantity)) Some(ErrorInfo.Code.INVALID_QUANTITY -> s"Quantity ${quantity: BigDecimal} is not positive")
    else if (nonPositive(limitPrice)) Some(ErrorInfo.Code.INVALID_PRICE -> s"Limit price ${limitPrice: BigDecimal} is not positive")
    else if (nonPositive(stopPrice)) Some(ErrorInfo.Code.INVALID_STOP_PRICE -> s"Stop price ${stopPrice: BigDecimal} is not positive")
    else None
  }

  private def place(ch: Channel, p: PlaceOrder): Unit = {
    val id: UUID = p.getOrderId
    val parameters = new OrderUpdate.PlaceParameters()
      .setOriginator(p.getOriginator).setBrokerAccount(p.getBrokerAccount).setAccount(p.getAccount)
      .setInstrument(p.getInstrument).setSide(p.getSide).setDuration(p.getDuration)
      .setTime(Option(p.getTimestamp).fold(now)(_.longValue)).setBrokerUrl(p.getBrokerUrl)
      .setIfDoneParentId(p.getIfDoneParentId).setParentOrderId(p.getParentOrderId)
      .setParentOrderFills(p.getParentOrderFills).setClientTag(p.getClientTag)
    val state = new OrderUpdate.OrderState(p.getType, p.getQuantity, status(OrderStatus.Type.ACCEPTED), timestamp)
      .setModificationIdChainList(new util.ArrayList(util.Arrays.asList(p.getOrderId)))
      .setOcoGroup(p.getOcoGroup)
    val order = new Order(id, parameters, state, ch, p.getCancelOnDisconnect == true)
    val price = prices.get(p.getInstrument)
    val reject =
      if (orders.contains(id)) Some(ErrorInfo.Code.DUPLICATE_ORDER_ID -> s"Order $id exists")
      else if (price.isEmpty) Some(ErrorInfo.Code.INVALID_INSTRUMENT -> s"No price for instrument ${p.getInstrument}")
      else if (p.getType.getType == OrderType.Type.UNKNOWN) Some(ErrorInfo.Code.UNSUPPORTED_ORDER_TYPE -> "Unknown order type")
      else if (p.getDuration.getType == OrderDuration.Type.UNKNOWN) Some(ErrorInfo.Code.UNSUPPORTED_DURATION -> "Unknown duration")
      else checks(p.getQuantity, p.getType.getLimitPrice, p.getType.getStopPrice)
    reject match {
      case Some((code, text)) =>
        state.setStatus(status(OrderStatus.Type.REJECTED).setRejectReason(error(code, text)))
        send(ch, _.setOrderUpdate(order.snapshot))
      case None =>
        orders(id) = order
        send(ch, _.setOrderUpdate(order.snapshot))
        update(order)(_.setStatus(status(OrderStatus.Type.WORKING)))
        if (p.getType.getType == OrderType.Type.MARKET)
          update(order, new OrderUpdate.FillUpdate(0, p.getQuantity, price.get, timestamp))(_.setStatus(status(OrderStatus.Type.FILLED)))
    }
  }

  private def modify(ch: Channel, m: ModifyOrder): Unit = {
    val id: UUID = m.getOrderId
    val replace = Option(m.getReplaceParameters)
    val reject = orders.get(id) match {
      case None => Some(ErrorInfo.Code.ORDER_MISSING_AT_GW -> s"Unknown order $id")
      case Some(order) if order.terminated => Some(ErrorInfo.Code.UNABLE_TO_MODIFY -> s"Order $id is ${order.state.getStatus.getType}")
      case Some(order) if order.state.getModificationIdChain(0) != m.getCurrentModificationId =>
        Some(ErrorInfo.Code.UNABLE_TO_MODIFY -> s"Current modification id is ${convertUUID(order.state.getModificationIdChain(0))}")
      case Some(_) => replace.flatMap(r => checks(r.getQuantity, r.getNewPrice, r.getNewStopPrice))
    }
    reject match {
      case Some((code, text)) => send(ch, _.setModificationReject(new ModificationReject(
        m.getOrderId, m.getNewModificationId, m.getCurrentModificationId, timestamp, error(code, text))))
      case None =>
        val order = orders(id)
        update(order) { state =>
          state.getModificationIdChainList.add(0, m.getNewModificationId)
          m.getAction match {
            case ModifyOrder.Action.CANCEL => state.setStatus(status(OrderStatus.Type.CANCELLED))
            case ModifyOrder.Action.REPLACE => for (r <- replace) {
              state.setQuantity(r.getQuantity)
              Option(r.getNewPrice).foreach(state.getType.setLimitPrice)
              Option(r.getNewStopPrice).foreach(state.getType.setStopPrice)
              Option(r.getNewPriceDistance).foreach(state.getType.setPriceDistance)
            }
            case ModifyOrder.Action.CHANGE_OCO_GROUP => state.setOcoGroup(m.getOcoGroup)
          }
        }
        // A connection that modifies an order it does not hold gets the whole order.
        if (order.watchers.add(ch)) send(ch, _.setOrderUpdate(order.snapshot))
    }
  }

  private def requestStatus(ch: Channel, request: RequestOrderStatus): Unit = orders.get(request.getOrderId) match {
    case Some(order) =>
      order.watchers += ch
      send(ch, _.setOrderUpdate(order.snapshot))
    case None => send(ch, _.setOrderRemoved(new OrderRemoved(request.getOrderId)))
  }

  private def disconnected(ch: Channel): Unit = orders.values.foreach { order =>
    order.watchers -= ch
    if (order.owner == ch && order.cancelOnDisconnect && !order.terminated)
      update(order)(_.setStatus(status(OrderStatus.Type.CANCELLED)))
  }
}
