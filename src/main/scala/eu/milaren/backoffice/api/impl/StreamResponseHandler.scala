/*
 * Reads a newline-delimited JSON stream over HTTP and folds each message into a state value
 * through the descriptor, reporting to the parent handler. Messages before the "sync" message
 * build a snapshot. On "sync" the snapshot is finalized, its size and build time are published as
 * gauges, and the parent receives syncReceived. After that, each message updates the state and may
 * set a changed flag, which onChunkFinished turns into a single dataUpdated call per chunk. A
 * non-2xx status, a wrong content type, a second sync or the server closing the stream all end as
 * failures.
 */
package eu.milaren.backoffice.api.impl

import java.io.{EOFException, InputStreamReader}
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit

import akka.actor.ActorRef
import com.codahale.metrics.MetricRegistry
import com.google.gson.JsonParser
import com.typesafe.scalalogging.StrictLogging
import eu.milaren.backoffice.api.util.NewlineDelimitedHandler
import eu.milaren.metrics.MetricRegistryExtensions._
import eu.milaren.metrics.SettableGauge
import io.netty.buffer.{ByteBuf, ByteBufInputStream}
import org.asynchttpclient.{AsyncHandler, AsyncHttpClient, HttpResponseHeaders, HttpResponseStatus}
import org.joda.time.Period

import scala.concurrent.duration.Duration
import scala.concurrent.{Await, ExecutionContext}
import scala.util.{Failure, Success}

/**
 * One instance serves one response, and syncStartTime is taken at construction, so the reported
 * snapshot time runs from creating the handler to the sync message.
 */
private[impl] class StreamResponseHandler[A <: AnyRef](metricRegistry: MetricRegistry,
                                                       client: AsyncHttpClient,
                                                       config: ClientConfig,
                                                       descriptor: DataStreamDescriptor[A],
                                                       parent: StreamHandler[A],
                                                       cacheStorage: ActorRef)
                                                      (implicit ec: ExecutionContext)
  extends NewlineDelimitedHandler[Unit] with StrictLogging {
  import Utils._
  import StreamResponseHandler._

  private val bytesReceived = metricRegistry.meter(s"backoffice-client.streams.${descriptor.metricPrefix}.bytes-received")
  private val messagesReceived = metricRegistry.meter(s"backoffice-client.streams.${descriptor.metricPrefix}.messages-received")
  /**
   * Starts from descriptor.emptyData and is replaced only by a successful descriptor result.
   */
  private var currentState: A = descriptor.emptyData
  /**
   * Set once, on the first sync, and it splits the stream into a snapshot phase and an update
   * phase.
   */
  private var syncReceived = false
  private val syncStartTime = System.nanoTime()
  /**
   * Counts only messages applied successfully before sync; failed messages are not counted.
   */
  private var syncMessages = 0
  /**
   * Set by update-phase messages and cleared in onChunkFinished once the parent has been told.
   */
  private var changed = false

  /**
   * Parsing happens before the try, so a line that is not a JSON object fails with Gson's own
   * exception, not the wrapped one below.
   */
  override def onLineReceived(chunk: ByteBuf): Unit = {
    messagesReceived.mark()
    bytesReceived.mark(chunk.readableBytes())

    val currentMessage =
      new JsonParser().parse(new InputStreamReader(new ByteBufInputStream(chunk), StandardCharsets.UTF_8)).getAsJsonObject
    try {
      logger.trace(s"Stream message has been received ${currentMessage}")
      handleMessage(currentMessage)
    } catch {
      // A MatchError from code called here, such as optDecimal meeting an object or array, is only
      // logged and the stream goes on; any other exception is rethrown with the message text
      // attached.
      case e: MatchError =>
        logger.warn(s"Unknown message $currentMessage")
      case x: Exception =>
        throw new Exception(s"Error while handling message $currentMessage", x)
    }
  }

  private def handleMessage(message: com.google.gson.JsonObject) = {
    // A missing "$type" makes string throw IllegalArgumentException, which is wrapped and
    // rethrown.
    message.string("$type") match {
      case "heartbeat" =>
        // Heartbeats before the snapshot is complete are ignored.
        if (syncReceived) {
          parent.heartbeatReceived(this)
        }

      case "sync" => {
        // Example: a sync arriving 2.5 s after construction gives 2500 ms.
        val snapshotTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - syncStartTime)
        if (!syncReceived) {
          syncReceived = true

          // Waited for, like each message, so the snapshot is finalized after all its messages.
          Await.ready(descriptor.finalizeSnapshot(cacheStorage, currentState), Duration.Inf).value.get match {
            case Success(res) =>
              currentState = res
              metricRegistry.getOrRegister(s"backoffice-client.streams.${descriptor.metricPrefix}.snapshot-size",
                new SettableGauge(syncMessages)).update(syncMessages)
              metricRegistry.getOrRegister(s"backoffice-client.streams.${descriptor.metricPrefix}.snapshot-time",
                new SettableGauge(snapshotTime)).update(snapshotTime)
              parent.syncReceived(this, syncMessages, snapshotTime, currentState)

            case Failure(ex) =>
              // A failed finalize is rethrown, so onLineReceived wraps it and the stream fails.
              throw ex
          }
        } else {
          throw new IllegalStateException(s"Duplicate sync message received at ${new Period(snapshotTime)}")
        }
      }
      case messageType =>
        // Each answer is waited for, so messages are applied in the order they arrived and the next
        // one starts from this state. `changed` compares the new state by reference: a descriptor
        // that returns the same instance for a no-op causes no notification.
        val prevState = currentState
        Await.ready(descriptor.handleMessage(cacheStorage, currentState, messageType, message), Duration.Inf).value.get match {
          case Success(state) =>
            currentState = state
            if (syncReceived) {
              changed |= (prevState ne currentState)
            } else {
              syncMessages += 1
            }
          // The message is skipped and the state stays as it was; in the snapshot phase it is also
          // left out of syncMessages.
          case Failure(e) => logger.warn(s"Can't apply new message $message to current snapshot. Reason: $e")
        }
    }
  }

  /**
   * Batches all changes from one chunk into one notification; nothing is sent before sync.
   */
  override def onChunkFinished(): Unit = {
    if (syncReceived && changed) {
      parent.dataUpdated(this, currentState)
      changed = false
    }
  }

  /**
   * Transport errors reach the parent the same way as the remote close in onCompleted.
   */
  override def onThrowable(t: Throwable): Unit = parent.streamFailed(this, t)

  override def onStatusReceived(responseStatus: HttpResponseStatus): AsyncHandler.State = {
    // Integer division keeps only the class: 204 / 100 = 2 continues, while 301 / 100 = 3 throws.
    if (responseStatus.getStatusCode / 100 != 2) {
      throw new Exception("Invalid response status: %d (%s)".format(responseStatus.getStatusCode, responseStatus.getStatusText))
    }
    AsyncHandler.State.CONTINUE
  }

  override def onHeadersReceived(headers: HttpResponseHeaders): AsyncHandler.State = {
    val responseContentType = headers.getHeaders.get("Content-Type")
    // This is an exact string match, so a value with parameters such as a charset, or a missing
    // header (null), fails.
    require(responseContentType == ContentType, s"Invalid response content type, expecting $ContentType, got $responseContentType")
    AsyncHandler.State.CONTINUE
  }

  /**
   * The stream has no normal end here, so completion reaches the parent as a failure.
   */
  override def onCompleted(): Unit = {
    parent.streamFailed(this, new EOFException("Stream closed remotely"))
  }
}

private[impl] object StreamResponseHandler {
  val ContentType = "application/x-json-stream"
}
