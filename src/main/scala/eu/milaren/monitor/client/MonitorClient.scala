/*
 * Builds indicators identified by module, path, name and optional resource. Their status changes
 * and reported incidents are written to the log.
 */
package eu.milaren.monitor.client

import com.typesafe.scalalogging.StrictLogging

/**
 * Reports indicators and incidents of a module. The monitoring server is not part of this project:
 * each report is written to the log.
 */
class MonitorClient(module: String) extends StrictLogging {
  def indicator(name: String, path: Seq[String]): Indicator =
    indicator(name, None, path)

  def indicator(name: String, resourceId: Option[String], path: Seq[String]): Indicator =
    // For example, module m, path Seq("a", "b"), name n and resource r give the id "m:a/b:n (r)".
    // Without a resource, the suffix is empty.
    new Indicator(s"$module:${path.mkString("/")}:$name${resourceId.fold("")(id => s" ($id)")}")

  def reportIncident(kind: String, resourceId: String, subject: String, message: String): Unit =
    logger.warn(s"Incident $kind at $resourceId: $subject: $message")
}

class Indicator private[client] (id: String) extends StrictLogging {
  def setStatus(status: IndicatorStatus, subject: String, message: String, statusClass: String): Unit = {
    val text = s"Indicator $id is $status [$statusClass] $subject: $message"
    // OK logs at info, WARN at warn and ERROR at error level.
    status match {
      case IndicatorStatus.OK => logger.info(text)
      case IndicatorStatus.WARN => logger.warn(text)
      case IndicatorStatus.ERROR => logger.error(text)
    }
  }

  def remove(): Unit =
    logger.info(s"Indicator $id removed")
}

sealed trait IndicatorStatus

object IndicatorStatus {
  case object OK extends IndicatorStatus
  case object WARN extends IndicatorStatus
  case object ERROR extends IndicatorStatus
}
