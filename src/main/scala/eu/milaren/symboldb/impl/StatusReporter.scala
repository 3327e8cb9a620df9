/*
 * Reports symbol-update health through one monitor indicator, which starts at WARN "Initializing".
 * A fromCache flag is set by cacheLoaded and cleared by updateSucceeded; while set, failure
 * reports note the cache.
 */
package eu.milaren.symboldb.impl

import eu.milaren.monitor.client.IndicatorStatus
import eu.milaren.monitor.client.MonitorClient

private[impl] class StatusReporter(monitor: MonitorClient, url: String, instance: String) {

  import eu.milaren.symboldb.impl.Utils.indicatorPath

  private val connectionIndicator =
    monitor.indicator("symboldb.connection", Some(url), indicatorPath(instance, "updates"))
  /**
   * Stays true from cacheLoaded until the next updateSucceeded, and updateProblems leaves it
   * unchanged.
   */
  private var fromCache = false

  connectionIndicator.setStatus(IndicatorStatus.WARN, "Initializing", "", "initializing")

  def updateFailed(reason: Throwable): Unit = {
    // For example, cacheLoaded then updateFailed gives ERROR with class failed-with-cache. After
    // updateSucceeded, a later failure reports plain failed.
    val (subject, statusClass) = if (fromCache) {
      ("Failed (loaded from cache)", "failed-with-cache")
    } else {
      ("Failed", "failed")
    }
    connectionIndicator.setStatus(IndicatorStatus.ERROR, subject, String.valueOf(reason), statusClass)
  }

  def updateProblems(reason: Throwable): Unit = {
    connectionIndicator.setStatus(IndicatorStatus.WARN, "Update errors", String.valueOf(reason), "update-errors")
  }

  def updateSucceeded(): Unit = {
    fromCache = false
    connectionIndicator.setStatus(IndicatorStatus.OK, "OK", "", "ok")
  }

  def cacheLoaded(): Unit = {
    fromCache = true
    connectionIndicator.setStatus(
      IndicatorStatus.WARN,
      "Initializing (loaded from cache)",
      "",
      "initializing-with-cache"
    )
  }

}
