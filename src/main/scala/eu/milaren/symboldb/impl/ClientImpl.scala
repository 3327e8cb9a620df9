/*
 * Keeps an in-memory map of parsed entries in step with a remote service by polling it on a fixed
 * delay, and reports every change to a listener. The start task first seeds the map from a local
 * cache, then schedules the periodic update, so seeding always finishes before the first poll.
 * Each poll diffs the loader's response against the map, then notifies the listener, stores the
 * event id, updates the cache and reports status. The companion registry allows one live client
 * per instance name.
 */
package eu.milaren.symboldb.impl

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.{Callable, ConcurrentHashMap, ScheduledThreadPoolExecutor, TimeUnit, TimeoutException}

import com.google.common.util.concurrent.ThreadFactoryBuilder
import com.google.gson.JsonObject
import com.typesafe.scalalogging.StrictLogging
import eu.milaren.bootstrap.Environment
import eu.milaren.symboldb.impl.Response.{FullRefresh, IncrementalRefresh}
import eu.milaren.symboldb.impl.loader.{ScheduleLoader, SymbolLoader}
import eu.milaren.symboldb.{Listener, Restriction, Subscription}

import scala.collection.concurrent
import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.concurrent.duration.FiniteDuration
import scala.util.{Failure, Success, Try}

private[symboldb] class ClientImpl[T](environment: Environment,
                                      instance: String,
                                      baseUrl: String,
                                      connectTimeout: FiniteDuration,
                                      requestTimeout: FiniteDuration,
                                      updateInterval: FiniteDuration,
                                      listener: Listener[T],
                                      parse: (String, JsonObject) => T,
                                      withSchedules: Boolean,
                                      restrictions: Seq[Restriction])
  extends Subscription with StrictLogging {

  // Registration runs during construction, so building a second client with a name already in use
  // throws IllegalArgumentException before any pool or loader exists.
  ClientImpl.register(instance, this)

  private val shutdown = new AtomicBoolean(false)
  private val statusReporter = new StatusReporter(environment.monitor, baseUrl, instance)
  private val updateHandler = new UpdateHandler(environment, instance, listener)

  /**
   * The pool is shared with SymbolLoader. With these policies, cancel() drops pending periodic and
   * delayed tasks, so awaitTermination waits only for work already running.
   */
  private val threadPool = {
    val threadPool = new ScheduledThreadPoolExecutor(3,
      new ThreadFactoryBuilder()
        .setNameFormat(s"symboldb-$instance-thread-%d")
        .setDaemon(true)
        .build())
    threadPool.setRemoveOnCancelPolicy(true)
    threadPool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false)
    threadPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false)
    threadPool
  }

  /**
   * Wrapped in Some because both loaders take an optional meter.
   */
  private val meter = Some(environment.metrics.meter(Utils.metricName(instance, "http.bytes-received")))
  private val scheduleLoader = new ScheduleLoader(baseUrl, connectTimeout, meter)
  private val symbolLoader = new SymbolLoader(baseUrl, parse, restrictions, threadPool, meter,
    connectTimeout, requestTimeout, scheduleLoader, withSchedules)
  private val cache = new Cache(environment, instance, symbolLoader.url, parse, restrictions)

  private val requestTimer = environment.metrics.timer(Utils.metricName(instance, "http.requests"))
  private val failures = environment.metrics.counter(Utils.metricName(instance, "http.failures"))

  /**
   * Only the start task and the fixed-delay update task touch this map and the two vars below.
   * Fixed-delay runs never overlap, and updates are scheduled only after seeding ends.
   */
  private val currentSymbols = mutable.AnyRefMap.empty[String, Either[String, T]]
  private var lastEventId: Option[String] = None
  private var lastTimestamp: Option[Long] = None

  /**
   * Exceptions are swallowed so the periodic task keeps running. An IOException counts as
   * transient, while any other Throwable cancels the whole client unless shutdown has begun.
   */
  private def checkRun(fn: => Unit): Runnable = {
    new Runnable() {
      override def run(): Unit = try {
        fn
      } catch {
        case io: IOException =>
          logger.error("IO exception while updating", io)
          statusReporter.updateProblems(io)
        case t: Throwable =>
          logger.error("Fatal error while updating", t)
          if (!shutdown.get()) {
            statusReporter.updateFailed(t)
            // cancel waits for this pool to end, so it cannot run on one of the pool's threads
            new Thread(() => cancel(), s"symboldb-$instance-cancel").start()
          }
      }
    }
  }

  def start(): Unit = {
    threadPool.submit(checkRun {
      cache.init() match {
        case Success(initialContent) =>
          // An empty cache triggers no listener call. A failed load clears the cache, and polling
          // starts anyway.
          if (initialContent.nonEmpty) {
            logger.debug("Symbols loaded from cache")
            currentSymbols ++= initialContent
            // On seeding, the full map is also passed as the created entries, with nothing updated
            // or removed.
            updateHandler.symbolsChanged(initialContent, initialContent, Map.empty, Set.empty)
            statusReporter.cacheLoaded()
          }
        case Failure(reason) =>
          logger.warn("Unable to load cached data", reason)
          cache.clear()
      }
      scheduleUpdates()
    })
  }

  private def scheduleUpdates(): Unit = {
    // The initial delay is zero, so the first poll runs at once with lastEventId still None unless
    // an earlier poll has set it.
    threadPool.scheduleWithFixedDelay(checkRun(doUpdate()), 0,
      updateInterval.length, updateInterval.unit)
  }

  private def doUpdate(): Unit = {
    val response = requestTimer.time(new Callable[Try[Response[T]]] {
      override def call(): Try[Response[T]] = {
        logger.debug(s"Starting request with last event id ${lastEventId}")
        symbolLoader.load(lastEventId, lastTimestamp, cache)
      }
    })

    response match {
      case Success(FullRefresh(eventId, newSymbols, cacheUpdate)) =>
        // For current {a->1, b->2} and new {a->1, b->3, c->4}, created is {c->4}, updated is
        // {b->3} and removed is empty. Unchanged values are never reported.
        val created = newSymbols.view
          .filter { case (name, value) => !currentSymbols.contains(name) }
          .toMap
        val updated = newSymbols.view
          .filter { case (name, value) => currentSymbols.get(name).exists(_ != value) }
          .toMap
        val removed = currentSymbols.view
          .collect { case (name, value) if !newSymbols.contains(name) => name }
          .toSet
        currentSymbols ++= created
        currentSymbols ++= updated
        currentSymbols --= removed
        updateHandler.symbolsChanged(currentSymbols, created, updated, removed)
        lastEventId = Some(eventId)
        // The timestamp is the last dash-separated part of the event id, so "x-1700" gives 1700. A
        // non-numeric tail gives None while the event id is still kept.
        lastTimestamp = Try(eventId.split("-").last.toLong).toOption
        cache.replaceSnapshot(cacheUpdate)
        statusReporter.updateSucceeded()
        logger.debug(s"Full refresh complete, new event id = $eventId")
      case Success(IncrementalRefresh(eventId, updatedSymbols, maybeRemoved, cacheUpdate)) =>
        val created = updatedSymbols.view
          .filter { case (name, value) => !currentSymbols.contains(name) }
          .toMap
        val updated = updatedSymbols.view
          .filter { case (name, value) => currentSymbols.get(name).exists(_ != value) }
          .toMap
        // Names missing from the current map are left out, so the listener never sees removals of
        // unknown entries.
        val removed = maybeRemoved.view
          .filter(currentSymbols.contains).toSet
        currentSymbols ++= created
        currentSymbols ++= updated
        currentSymbols --= removed
        updateHandler.symbolsChanged(currentSymbols, created, updated, removed)
        lastEventId = Some(eventId)
        lastTimestamp = Try(eventId.split("-").last.toLong).toOption
        cache.mergeIncremental(cacheUpdate)
        statusReporter.updateSucceeded()
        logger.debug(s"Incremental refresh complete, new event id = $eventId")
      // On failure, lastEventId and lastTimestamp stay as they were, so the next poll resumes from
      // the same point.
      case Failure(reason) =>
        logger.error("Update failed", reason)
        failures.inc()
        if (!shutdown.get()) {
          statusReporter.updateFailed(reason)
        }
    }
  }

  override def cancel(): Unit = {
    // The compare-and-set makes cancel idempotent. A second or concurrent call returns at once
    // without waiting for the pool.
    if (shutdown.compareAndSet(false, true)) {
      threadPool.shutdown()
      symbolLoader.shutdown()
      // The wait is effectively unbounded. The name is unregistered only after the pool has
      // terminated.
      if (!threadPool.awaitTermination(365, TimeUnit.DAYS))
        throw new TimeoutException(s"Unable to shutdown instance $instance")
      ClientImpl.unregister(instance, this)
    }
  }
}

private[symboldb] object ClientImpl {
  private val instances: concurrent.Map[String, ClientImpl[_]] =
    new ConcurrentHashMap[String, ClientImpl[_]]().asScala

  private[ClientImpl] def register(instance: String, client: ClientImpl[_]): Unit = {
    require(instances.putIfAbsent(instance, client).isEmpty, s"Instance $instance already registered")
  }

  private[ClientImpl] def unregister(instance: String, client: ClientImpl[_]): Boolean = {
    // The two-argument remove deletes the entry only while it still maps to this client.
    instances.remove(instance, client)
  }
}
