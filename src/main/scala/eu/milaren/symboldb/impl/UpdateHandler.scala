/*
 * Forwards each batch of symbol changes to a wrapped Listener, then reports the full current
 * symbol set to monitoring through two gauges (total and invalid counts) and a status indicator.
 * The indicator is set to WARN when the handler is constructed. It stays at WARN until the first
 * symbolsChanged call, which is handled even when the batch is empty. Later calls with no changes
 * are skipped. An exception thrown by the listener is logged, and the debug logging and indicator
 * update still run.
 */
package eu.milaren.symboldb.impl

import com.velnelio.commons.utils.text.PrettyPrinting._
import com.typesafe.scalalogging.StrictLogging
import eu.milaren.bootstrap.Environment
import eu.milaren.metrics.MetricRegistryExtensions._
import eu.milaren.metrics.SettableGauge
import eu.milaren.monitor.client.IndicatorStatus
import eu.milaren.symboldb.Listener
import eu.milaren.symboldb.impl.Utils._

import scala.collection.immutable.TreeMap

private[symboldb] class UpdateHandler[T](
    environment: Environment,
    instance: String,
    underlying: Listener[T])
  extends StrictLogging {
  private val symbolIndicator = environment.monitor.indicator(
    "symboldb.symbols",
    indicatorPath(instance, "symbols")
  )
  /**
   * Lets the first call through even with an empty batch, so an empty initial snapshot still
   * clears the WARN state.
   */
  private var initialized = false

  symbolIndicator.setStatus(IndicatorStatus.WARN, "Initializing", "", "initializing")

  private def logUpdates(
      created: Map[String, Either[String, T]],
      updated: Map[String, Either[String, T]],
      removed: Set[String]): Unit = {
    logger.whenDebugEnabled {
      for ((id, value) <- created) logger.debug(pp"New symbol $id: $value")
      for ((id, value) <- updated) logger.debug(pp"Updated symbol $id: $value")
      removed.foreach { id => logger.debug(pp"Removed symbol ${id}") }
    }
  }

  private def updateSymbolCount(count: Long): Unit = {
    // Looks up or registers the gauge under the per-instance metric name, then sets it to count.
    environment.metrics
      .getOrRegister(
        metricName(instance, "symbols.total"),
        new SettableGauge[Long](count))
      .update(count)
  }

  private def updateInvalidSymbolCount(count: Long): Unit = {
    environment.metrics
      .getOrRegister(
        metricName(instance, "symbols.invalid"),
        new SettableGauge[Long](count))
      .update(count)
  }

  private def updateIndicator(symbols: scala.collection.Map[String, Either[String, T]]): Unit = {
    // Left entries are invalid symbols carrying their error text; the TreeMap orders them by id
    // for the report.
    val failed = TreeMap(symbols.collect {
      case (id, Left(error)) => (id, error)
    }.toSeq: _*)
    val failedCount = failed.size
    // With 10 symbols of which 2 are Left, okCount is 8 and failedCount is 2, so the status
    // becomes ERROR.
    val okCount = symbols.size - failedCount
    updateSymbolCount(symbols.size)
    updateInvalidSymbolCount(failedCount)
    if (failed.isEmpty) {
      symbolIndicator.setStatus(IndicatorStatus.OK,
        "OK", s"$okCount valid symbols", "ok")
      return
    }
    val failedDescription = failed.view.map { case (id, error) =>
      s" - $id: $error"
    }.mkString("\n")
    val report =
      s"""$okCount valid symbols
             |
             |$failedCount invalid symbols:
             |$failedDescription
           """.stripMargin
    symbolIndicator.setStatus(IndicatorStatus.ERROR,
      "Invalid symbols found", report, "some-invalid")
  }

  def symbolsChanged(
      currentSymbols: scala.collection.Map[String, Either[String, T]],
      created: Map[String, Either[String, T]],
      updated: Map[String, Either[String, T]],
      removed: Set[String]) {
    if (created.nonEmpty || updated.nonEmpty || removed.nonEmpty || !initialized) {
      initialized = true
      // Catching here keeps a failing listener from blocking the logging and the indicator update.
      try {
        underlying.symbolsChanged(created, updated, removed)
      } catch {
        case e: Exception =>
          logger.error("Error while notifying listener", e)
      }
      logUpdates(created, updated, removed)
      updateIndicator(currentSymbols)
    }
  }
}
