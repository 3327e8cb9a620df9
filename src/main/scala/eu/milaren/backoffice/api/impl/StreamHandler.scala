/*
 * Keeps one streaming HTTP subscription open per data stream, holds the latest snapshot and passes
 * it on to listeners. Activation first asks a cache supervisor actor for a stored snapshot, then
 * registers a JMX bean and opens the GET request. The StreamResponseHandler for that request calls
 * back into syncReceived, dataUpdated, heartbeatReceived and streamFailed. Mutable state other
 * than the volatile data and status fields is handled on one Netty event loop taken from the HTTP
 * client, and callbacks are matched to the current handler by identity. A failure aborts the
 * request, cancels the timers and schedules startSubscriber again after the restart interval.
 */
package eu.milaren.backoffice.api.impl

import java.lang.management.ManagementFactory
import java.util.concurrent.TimeUnit

import akka.actor.{ActorSystem, ActorRef, Props}
import akka.pattern.ask
import akka.persistence.Recovery
import akka.util.Timeout
import com.typesafe.scalalogging.StrictLogging
import com.udojava.jmx.wrapper.JMXBeanWrapper
import eu.milaren.backoffice.api.impl.cache.{CacheSupervisorActor, CacheActor}
import eu.milaren.backoffice.api.{StreamStatus, StreamingDataSource, Subscription, UpdateListener}
import eu.milaren.bootstrap.Environment
import eu.milaren.monitor.client.{Indicator, IndicatorStatus}
import io.netty.channel.EventLoop
import org.asynchttpclient.{DefaultAsyncHttpClient, ListenableFuture}
import org.joda.time.{DateTimeZone, DateTime}

import scala.collection.JavaConversions._
import scala.concurrent.duration.Duration
import scala.concurrent.duration._
import scala.concurrent.{Future, ExecutionContext}
import scala.util.control.NonFatal
import scala.util.{Success, Failure}

/**
 * The props function is handed to CacheSupervisorActor.props, and the implicit ActorSystem creates
 * the cache supervisor when the handler is constructed.
 */
private[impl] class StreamHandler[A <: AnyRef](environment: Environment,
                                               client: DefaultAsyncHttpClient,
                                               config: ClientConfig,
                                               descriptor: DataStreamDescriptor[A],
                                               props: (String, ActorRef, Option[Indicator], Recovery) => Props
                                              )
                                              (implicit ec: ExecutionContext, system: ActorSystem)
  extends StrictLogging with StreamingDataSource[A] {

  import StreamHandler._

  /**
   * Volatile because initializedData and currentData read it from caller threads, while writes
   * happen on the event loop.
   */
  @volatile private var data: Option[A] = None

  /**
   * Bounds the ask in initCache. It is read in nanoseconds from config so that sub-millisecond
   * settings are kept.
   */
  private implicit val timeout = Timeout(Duration.fromNanos(environment.config.getDuration("milaren.backoffice-client.cache.initialization-timeout", TimeUnit.NANOSECONDS)))

  /**
   * A def, so each call looks the counter up again; activate calls it once so the metric exists
   * before any failure.
   */
  private def failures = environment.metrics.counter(s"backoffice-client.streams.${descriptor.metricPrefix}.failures")

  /**
   * All timers below are scheduled on this single loop, so their tasks never run concurrently with
   * onEventLoop blocks.
   */
  private val loop: EventLoop = client.getEventLoopGroup.next()

  /**
   * None when no indicatorPrefix is configured, and every status update through foreach is then
   * skipped.
   */
  private val indicator: Option[Indicator] = config.indicatorPrefix.map(prefix =>
    environment.monitor.indicator("backoffice-client.connection", Some(config.streamUrl(descriptor)), prefix :+ descriptor.id :+ "stream"))

  private val cacheIndicator: Option[Indicator] = config.indicatorPrefix.map(prefix =>
    environment.monitor.indicator("backoffice-client.cache", prefix :+ descriptor.id :+ "cache"))

  /**
   * Used where both immediate and coalescing listeners must hear the same event, such as a full
   * sync or a status change.
   */
  private def allSubscriptions: Iterator[ListenerSubscription] =
    subscriptions.iterator ++ coalescingSubscriptions.iterator

  /**
   * The vars from here down are read and written only inside onEventLoop blocks or tasks scheduled
   * on loop.
   */
  private var started = false
  private var subscriptions: Set[ListenerSubscription] = Set.empty
  private var coalescingSubscriptions: Set[ListenerSubscription] = Set.empty
  private var heartbeatDeadline: Deadline = Deadline.now
  private var currentRequest: Option[CurrentRequest[A]] = None
  private var syncTimeoutTask: Option[java.util.concurrent.ScheduledFuture[_]] = None
  private var heartbeatTimeoutTask: Option[java.util.concurrent.ScheduledFuture[_]] = None
  private var reconnectTimer: Option[java.util.concurrent.ScheduledFuture[_]] = None
  private var coalescedUpdateTimer: Option[java.util.concurrent.ScheduledFuture[_]] = None
  
  /**
   * Runs inline when already on the loop, otherwise enqueues it. Callers off the loop therefore
   * return before fn has run.
   */
  private def onEventLoop(fn: => Unit): Unit = {
    if (loop.inEventLoop) {
      fn
    } else {
      loop.execute(runnable(fn))
    }
  }

  /**
   * Does nothing while a request is in flight. The cache actor is reset to empty data before the
   * new stream starts. If no sync arrives within streamSyncTimeout, the scheduled task fails this
   * handler.
   */
  private def startSubscriber(): Unit =
    if (currentRequest.isEmpty) {
      logger.debug(s"Starting subscriber for ${descriptor.id}")
      cacheStorage ! CacheActor.Reset(descriptor.emptyData)
      val handler = new StreamResponseHandler[A](environment.metrics, client, config, descriptor, this, cacheStorage)
      val future = client.prepareGet(config.streamUrl(descriptor))
        .setHeader("Accept", StreamResponseHandler.ContentType)
        .execute(handler)
      syncTimeoutTask = Some(loop.schedule(syncTimeoutTask(handler), config.streamSyncTimeout.length, config.streamSyncTimeout.unit))
      currentRequest = Some(CurrentRequest(handler, future))
    }

  private val cacheStorage = {
    // Spaces become underscores, so id "main feed" gives "cache_main_feed".
    val cacheId = "cache_" + descriptor.id.replace(" ", "_")
    system.actorOf(CacheSupervisorActor.props(cacheId, cacheIndicator, props))
  }

  /**
   * A restored snapshot equal to emptyData counts as no cache, so listeners are not notified. Any
   * reply other than StateRestored is reported as a failure. The returned future completes either
   * way, and activate continues on any outcome.
   */
  private def initCache(storage: ActorRef): Future[_] = {
    cacheIndicator.foreach(_.setStatus(IndicatorStatus.WARN, "Initializing", "", "initializing"))
    val f = storage ? CacheSupervisorActor.InitCache
    f onComplete {
      case Success(CacheActor.StateRestored(timestamp, cache : A)) => onEventLoop {
        if (cache != descriptor.emptyData){
          cacheIndicator.foreach(_.setStatus(IndicatorStatus.OK, "Loaded", s"Loaded data for ${new DateTime(timestamp,DateTimeZone.UTC).toString()}", "Loaded"))
          this.data = Some(cache)
          allSubscriptions.foreach(_.dataUpdated(cache))
        }else{
          cacheIndicator.foreach(_.setStatus(IndicatorStatus.OK, "Empty", "There is no cache for this stream", "Empty"))
        }
      }
      case Success(_) =>
        cacheIndicator.foreach(_.setStatus(IndicatorStatus.ERROR, "Failed", s"Cache restoring failure", "failed"))
      case Failure(e) => {
        cacheIndicator.foreach(_.setStatus(IndicatorStatus.ERROR, "Failed", s"Cache restoring failure: $e", "failed"))
        logger.warn(s"Cache restoring failure: $e")
      }
    }
    f
  }

  /**
   * Fires only if the same handler is still current. A sync already received cancels the task, and
   * a later request replaces the handler.
   */
  private def syncTimeoutTask(handler: StreamResponseHandler[A]): Runnable = runnable {
    withCurrentRequest(handler) { request =>
      streamFailed(handler, new java.util.concurrent.TimeoutException("Sync timeout"))
    }
  }

  /**
   * The task repeats at a fixed delay while heartbeats only push the deadline forward. For
   * example, with a 30s timeout a heartbeat at 20s moves the deadline to 50s, so the 30s check
   * passes and the 60s check fails unless another heartbeat came.
   */
  private def heartbeatTimeoutTask(handler: StreamResponseHandler[A]): Runnable = runnable {
    withCurrentRequest(handler) { request =>
      if (heartbeatDeadline.isOverdue()) {
        streamFailed(handler, new java.util.concurrent.TimeoutException("Heartbeat timeout"))
      }
    }
  }

  @volatile private var _status: StreamStatus = StreamStatus.Initializing

  /**
   * Invoked on the event loop. _status is written before notifying, so listeners that read status
   * see the new value.
   */
  private def setStatus(newStatus: StreamStatus): Unit = {
    _status = newStatus
    allSubscriptions.foreach(_.statusUpdated(newStatus))
  }

  /**
   * Reference equality (eq) drops callbacks from handlers of aborted or replaced requests.
   */
  private def withCurrentRequest(handler: StreamResponseHandler[A])(fn: CurrentRequest[A] => Unit): Unit = onEventLoop {
    currentRequest.filter(_.handler eq handler).foreach(fn)
  }

  private[impl] def heartbeatReceived(handler: StreamResponseHandler[A]): Unit =
    withCurrentRequest(handler) { request =>
      heartbeatDeadline = config.streamHeartbeatTimeout.fromNow
    }

  /**
   * The first sync stops the sync timer, starts heartbeat checks and publishes the full snapshot
   * to both kinds of listeners at once before moving to Streaming.
   */
  private[impl] def syncReceived(handler: StreamResponseHandler[A], snapshotMessages: Long, snapshotTime: Long, data: A) = {
    withCurrentRequest(handler) { request =>
      syncTimeoutTask.foreach(_.cancel(false))
      heartbeatDeadline = config.streamHeartbeatTimeout.fromNow
      heartbeatTimeoutTask = Some(loop.scheduleWithFixedDelay(heartbeatTimeoutTask(handler),
        config.streamHeartbeatTimeout.length,
        config.streamHeartbeatTimeout.length,
        config.streamHeartbeatTimeout.unit))
      val humanReadableDuration = Utils.durationToString(snapshotTime)
      indicator.foreach(_.setStatus(IndicatorStatus.OK,
        "Connected", s"Sync at $snapshotMessages messages, in $humanReadableDuration", "ok"))
      logger.info(s"Subscriber for ${descriptor.id} received sync after $humanReadableDuration ($snapshotMessages messages)")
      this.data = Some(data)
      allSubscriptions.foreach(_.dataUpdated(data))
      setStatus(StreamStatus.Streaming)
    }
  }

  /**
   * Clears the timer first, so the next dataUpdated schedules a fresh one. Coalescing listeners
   * get only the latest data, once per timer.
   */
  private[impl] def fireCoalescedUpdates(): Unit = {
    coalescedUpdateTimer = None
    this.data.foreach { data =>
      coalescingSubscriptions.foreach(_.dataUpdated(data))
    }
  }

  private def runnable(fn: => Unit): Runnable = new Runnable {
    override def run(): Unit = fn
  }

  /**
   * Immediate listeners get every update. Coalescing listeners get at most one delivery per
   * coalescing interval, holding whatever data is newest when the timer fires.
   */
  private[impl] def dataUpdated(handler: StreamResponseHandler[A], data: A) = {
    withCurrentRequest(handler) { request =>
      this.data = Some(data)
      subscriptions.foreach(_.dataUpdated(data))
      if (coalescedUpdateTimer.isEmpty) {
        coalescedUpdateTimer = Some(loop.schedule(runnable(fireCoalescedUpdates()),
          config.streamCoalescingInterval.length, config.streamCoalescingInterval.unit))
      }
    }
  }

  /**
   * Keeps at most one pending reconnect. The timer clears itself before restarting, so a later
   * failure can schedule again.
   */
  private def scheduleReconnect(): Unit = {
    if (reconnectTimer.isEmpty) {
      reconnectTimer = Some(loop.schedule(runnable {
        reconnectTimer = None
        startSubscriber()
      }, config.streamRestartInterval.length, config.streamRestartInterval.unit))
    }
  }

  private[impl] def streamFailed(handler: StreamResponseHandler[A], reason: Throwable): Unit = {
    withCurrentRequest(handler) { request =>
      logger.error(s"Subscriber for ${descriptor.id} failed: $reason", reason)
      indicator.foreach(_.setStatus(IndicatorStatus.ERROR, "Disconnected", String.valueOf(reason), "failed"))
      failures.inc()

      // Cleared before abort, so any callback that the abort triggers on this handler fails the
      // identity check and is ignored.
      currentRequest = None
      request.future.abort(new java.util.concurrent.CancellationException("Request aborted"))
      syncTimeoutTask.foreach(_.cancel(false))
      heartbeatTimeoutTask.foreach(_.cancel(false))
      syncTimeoutTask = None
      heartbeatTimeoutTask = None
      // Disconnected(true) tells listeners that the last known data is still available from
      // currentData.
      setStatus(StreamStatus.Disconnected(data.nonEmpty))
      scheduleReconnect()
    }
  }

  /**
   * Idempotent through started. The indicator, MBean and subscriber steps run only after cache
   * initialization completes, successfully or not.
   */
  override def activate(): this.type = {
    onEventLoop {
      if (!started) {
        started = true
        failures // register metric
        initCache(cacheStorage)
          .onComplete {_ => onEventLoop {
            indicator.foreach(_.setStatus(IndicatorStatus.WARN, "Initializing", "", "initializing"))
            config.objectName("stream", Some(descriptor.metricPrefix)).foreach { objectName =>
              val bean = new JMXBeanWrapper(descriptor.jmxExposer(cacheStorage, this))
              ManagementFactory.getPlatformMBeanServer.registerMBean(bean, objectName)
            }
            startSubscriber()
        }}

      }
    }
    this
  }

  /**
   * Unregisters only if activate ran. Non-fatal errors, such as a bean that was never registered,
   * are swallowed.
   */
  def cleanup(): Unit = {
    config.objectName("stream", Some(descriptor.metricPrefix)).foreach { objectName =>
      onEventLoop {
        if (started) {
          try {
            ManagementFactory.getPlatformMBeanServer.unregisterMBean(objectName)
          } catch {
            case NonFatal(e) =>
          }
        }
      }
    }
  }

  /**
   * Returns at once, while registration happens later on the loop. If data is already known, the
   * new listener first gets the current status and snapshot.
   */
  override def addListener(listener: UpdateListener[A], coalesce: Boolean): Subscription = {
    val subscription = new ListenerSubscription(listener, coalesce)
    onEventLoop {
      data.foreach { data =>
        subscription.statusUpdated(status)
        subscription.dataUpdated(data)
      }
      if (subscription.coalescing) {
        coalescingSubscriptions = coalescingSubscriptions + subscription
      } else {
        subscriptions = subscriptions + subscription
      }
    }
    subscription
  }

  /**
   * Only aborts the request. A new subscriber starts only once streamFailed runs for the aborted
   * handler and schedules the reconnect.
   */
  def reconnect(): Unit = {
    onEventLoop {
      currentRequest.foreach(_.future.abort(new Exception("Forced reconnect")))
    }
  }

  /**
   * Affects the cache actor only; the in-memory data and listeners are left unchanged.
   */
  def dropCache(): Unit = {
    cacheStorage ! CacheActor.Cleanup
  }

  override def emptyData: A = descriptor.emptyData

  override def initializedData: Option[A] = data

  override def status: StreamStatus = _status

  /**
   * Falls back to emptyData until a cache restore or a sync has supplied data.
   */
  override def currentData = data.getOrElse(descriptor.emptyData)

  /**
   * Catches listener exceptions so that one failing listener cannot stop the foreach from reaching
   * the others.
   */
  private class ListenerSubscription(listener: UpdateListener[A], val coalescing: Boolean) extends UpdateListener[A] with Subscription {
    override def dataUpdated(currentSnapshot: A): Unit = {
      try {
        listener.dataUpdated(currentSnapshot)
      } catch {
        case e: Exception =>
          logger.error(s"Error while notifying listener for ${descriptor.id} $listener", e)
      }
    }

    override def statusUpdated(status: StreamStatus): Unit = {
      try {
        listener.statusUpdated(status)
      } catch {
        case e: Exception =>
          logger.error(s"Error while notifying listener for ${descriptor.id} $listener", e)
      }
    }

    /**
     * Removal runs on the loop, so it never races with iteration over the subscription sets.
     */
    override def cancel(): Unit = onEventLoop {
      if (coalescing) {
        coalescingSubscriptions -= this
      } else {
        subscriptions -= this
      }
    }
  }

}

private[impl] object StreamHandler {

  /**
   * Pairs the handler used for identity checks with the future that streamFailed and reconnect
   * abort.
   */
  case class CurrentRequest[A <: AnyRef](handler: StreamResponseHandler[A], future: ListenableFuture[Unit])

}
