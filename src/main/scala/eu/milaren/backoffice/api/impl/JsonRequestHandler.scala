/*
 * Turns an asynchronous HTTP call into a cancellable Request whose future holds a parsed result.
 * executeRequest has the descriptor build the HTTP call. On completion, handleResponse checks the
 * status and the JSON content type and parses the body while counting its bytes. The descriptor
 * then maps that JSON and the server's Date header to the result. A scheduled timeout and cancel()
 * both fail the shared promise and abort the call, and trySuccess/tryFailure let only the first
 * outcome stand.
 */
package eu.milaren.backoffice.api.impl

import java.io.InputStreamReader
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalQuery
import java.util.concurrent.{CancellationException, TimeUnit, TimeoutException}

import com.google.common.base.Charsets.UTF_8
import com.google.common.io.CountingInputStream
import com.google.gson.{JsonElement, JsonParser}
import eu.milaren.backoffice.api.Request
import eu.milaren.backoffice.api.impl.FailureResponse.FailureResponseException
import eu.milaren.bootstrap.Environment
import org.asynchttpclient.{AsyncCompletionHandler, DefaultAsyncHttpClient, Response}
import org.joda.time.DateTime

import scala.concurrent.{ExecutionContext, Promise}

private[impl] object JsonRequestHandler {
  case class JsonResponse(json: JsonElement, byteCount: Long)

  def getJsonResponse(response: Response): JsonResponse = {
    val contentType = response.getHeaders.get(ContentTypeHeader)
    // The header must match exactly, so a value such as "application/json; charset=utf-8" fails
    // this require.
    require(contentType == ContentType)
    val stream = new CountingInputStream(response.getResponseBodyAsStream)
    try {
      val json = new JsonParser().parse(new InputStreamReader(stream, UTF_8))
      // The count is read after parsing, so byteCount is the number of body bytes the parser
      // consumed.
      JsonResponse(json, stream.getCount)
    } finally {
      stream.close();
    }
  }

  def handleResponse(response: Response): JsonResponse = {
    val statusCode = response.getStatusCode
    // Integer division groups statuses by class, e.g. 204/100 = 2 and 404/100 = 4. Only 4xx bodies
    // are parsed as failure details; 3xx and 5xx fail without reading the body.
    if (statusCode / 100 == 2) {
      getJsonResponse(response)
    } else if (statusCode / 100 == 4) {
      val json = getJsonResponse(response).json
      throw new FailureResponseException(FailureResponse.parse(json.getAsJsonObject))
    } else {
      throw new IllegalArgumentException(s"Invalid response status: ${response.getStatusCode} ${response.getStatusText}")
    }
  }

  val ContentTypeHeader = "Content-Type"
  val ContentType = "application/json"

  val temporalQueryInstant: TemporalQuery[Instant] = Instant.from(_)
}

private[impl] class JsonRequestHandler[Req, Result](environment: Environment, client: DefaultAsyncHttpClient, config: ClientConfig, descriptor: JsonRequestDescriptor[Req, Result]) {
  def executeRequest(request: Req): Request[Result] = {
    val startTime = System.nanoTime()
    val promise = Promise[Result]()
    val preparedRequest = descriptor.prepareRequest(client, config.baseUrl, request)
    val responseFuture = client.executeRequest(preparedRequest, new AsyncCompletionHandler[Unit] {
      override def onCompleted(response: Response) {
        val jsonContent = JsonRequestHandler.handleResponse(response)
        // The result's timestamp comes from the server's RFC 1123 Date header, not from the local
        // clock.
        val timestamp = DateTimeFormatter.RFC_1123_DATE_TIME.parse(response.getHeaders.get("Date"), JsonRequestHandler.temporalQueryInstant)
        val result = descriptor.parseResponse(request, new DateTime(timestamp.toEpochMilli), jsonContent.json)
        // Success latency is recorded only after parsing has succeeded; failures are timed in
        // onComplete below.
        successes.update(System.nanoTime() - startTime, TimeUnit.NANOSECONDS)
        responseSizes.update(jsonContent.byteCount)
        promise.trySuccess(result)
      }

      override def onThrowable(t: Throwable) {
        promise.tryFailure(t)
      }
    })

    // Completion callbacks run on the HTTP client's own event loop.
    implicit val executor = ExecutionContext.fromExecutor(client.getEventLoopGroup)
    val f = promise.future
    // Fails the request and aborts the HTTP call once the configured timeout elapses
    val timeoutTask = client.getEventLoopGroup.schedule(new Runnable {
      override def run(): Unit = {
        promise.tryFailure(new TimeoutException())
        responseFuture.cancel(true)
      }
    }, config.requestTimeout.length, config.requestTimeout.unit)
    // Runs for success, timeout and cancellation alike, so the pending timeout never fires after
    // the future completes.
    f.onComplete { result =>
      timeoutTask.cancel(false)
      if(result.isFailure) {
        failures.update(System.nanoTime() - startTime, TimeUnit.NANOSECONDS)
      }
    }

    new Request[Result] {
      override val future = f

      // If the future has already completed, tryFailure leaves the result unchanged.
      override def cancel(): Unit = {
        responseFuture.cancel(true)
        promise.tryFailure(new CancellationException)
      }
    }
  }

  private val successes = environment.metrics.timer(s"backoffice-client.requests.${descriptor.metricPrefix}.successful-requests")
  private val failures = environment.metrics.timer(s"backoffice-client.requests.${descriptor.metricPrefix}.failed-requests")
  private val responseSizes = environment.metrics.histogram(s"backoffice-client.requests.${descriptor.metricPrefix}.response-sizes")
}
