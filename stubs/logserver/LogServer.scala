// Stand-in for the log server that the log shipper (eu.milaren.logshipper) ships to: the "EXL2" protocol.
// It exchanges the handshake, sends a heartbeat every 200 ms, keeps each Data record in order of position (a
// position at or below the last kept one is a duplicate after a reconnect and is dropped), acknowledges it, and
// sends StopSending while the file `pause` exists in its folder (ResumeSending once it is gone).
// What it keeps goes to <folder>/received.log, a line a record: the position, then the record shown as order-DB
// updates when it decodes as eu.milaren.orderdb.proto.broker.Update, else as UTF-8 text. A restart on the same
// folder goes on after the last position there.
//   mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.logserver.LogServer -Dexec.args="PORT FOLDER"
package stubs.logserver

import java.io._
import java.net.{InetSocketAddress, ServerSocket, Socket}
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.nio.file.StandardOpenOption.{APPEND, CREATE}
import java.util.concurrent.{ConcurrentHashMap, Executors, TimeUnit}

import eu.milaren.orderdb.proto.BrokerConversions
import eu.milaren.orderdb.proto.broker.Update
import io.protostuff.ProtobufIOUtil

import scala.collection.JavaConverters._

class LogServer private (server: ServerSocket, folder: File) {
  val port: Int = server.getLocalPort
  private val log = new File(folder, "received.log")
  private val pause = new File(folder, "pause")
  private var last =
    if (log.exists) Files.readAllLines(log.toPath).asScala.lastOption.fold(Long.MinValue)(_.split(" ")(0).toLong)
    else Long.MinValue
  private val clients = ConcurrentHashMap.newKeySet[Socket]()
  private val timer = Executors.newSingleThreadScheduledExecutor()

  private def thread(body: => Unit): Thread = {
    val t = new Thread(new Runnable { def run(): Unit = body })
    t.setDaemon(true)
    t.start()
    t
  }

  private val acceptor = thread {
    try while (true) {
      val client = server.accept()
      clients.add(client)
      thread(serve(client))
    } catch { case _: IOException => } // stopped
  }

  private def serve(client: Socket): Unit = {
    val in = new DataInputStream(new BufferedInputStream(client.getInputStream))
    val out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream))
    def send(kind: Int, value: Option[Long]): Unit = out.synchronized {
      out.writeInt(1 + 8 * value.size)
      out.writeByte(kind)
      value.foreach(out.writeLong)
      out.flush()
    }
    var paused = false
    def tick(): Unit = {
      send(4, Some(System.currentTimeMillis))
      if (pause.exists != paused) {
        paused = !paused
        send(if (paused) 6 else 7, None)
      }
    }
    out.write("EXL2".getBytes(UTF_8))
    val ticks = timer.scheduleWithFixedDelay(new Runnable { def run(): Unit = tick() }, 0, 200, TimeUnit.MILLISECONDS)
    try {
      val handshake = new Array[Byte](4)
      in.readFully(handshake)
      if (new String(handshake, UTF_8) != "EXL2") throw new IOException("Handshake failed")
      while (true) {
        val body = new Array[Byte](in.readInt())
        in.readFully(body)
        if (body(0) == 2 || body(0) == 3) {
          val position = ByteBuffer.wrap(body, 1, 8).getLong
          keep(position, body.drop(9), corrupted = body(0) == 3)
          send(5, Some(position))
        }
      }
    } catch {
      case e: IOException => System.err.println(s"Log server stand-in: ${client.getRemoteSocketAddress} closed: $e")
    } finally {
      ticks.cancel(false)
      clients.remove(client)
      client.close()
    }
  }

  private def keep(position: Long, payload: Array[Byte], corrupted: Boolean): Unit = synchronized {
    if (position > last) {
      val line = s"$position ${if (corrupted) "corrupted " else ""}${show(payload)}\n"
      Files.write(log.toPath, line.getBytes(UTF_8), CREATE, APPEND)
      last = position
    }
  }

  private def show(payload: Array[Byte]): String =
    try {
      val update = new Update
      ProtobufIOUtil.mergeFrom(payload, update, update)
      BrokerConversions.convertUpdate(update).mkString("; ")
    } catch {
      case _: Exception => new String(payload, UTF_8)
    }

  def stop(): Unit = {
    server.close()
    acceptor.join() // the port is free only once the blocked accept has ended
    clients.asScala.foreach(_.close())
    timer.shutdownNow()
  }
}

object LogServer {
  def start(port: Int, folder: File): LogServer = {
    folder.mkdirs()
    val server = new ServerSocket()
    server.setReuseAddress(true)
    server.bind(new InetSocketAddress(port))
    new LogServer(server, folder)
  }

  def main(args: Array[String]): Unit = {
    val server = start(args(0).toInt, new File(args(1)))
    System.err.println(s"Log server stand-in on port ${server.port}, writing to ${new File(args(1), "received.log")}")
    Thread.currentThread.join()
  }
}
