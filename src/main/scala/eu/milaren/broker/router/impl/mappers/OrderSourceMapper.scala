/*
 * Converts an upper-case source name into its OrderSource case, returning None for unlisted names
 * so that callers decide how to handle unknown input.
 */
package eu.milaren.broker.router.impl.mappers

import eu.milaren.broker.model.OrderSource

/**
 * private[impl] keeps this parser visible only inside the router impl package.
 */
private[impl] object OrderSourceMapper {
  /**
   * Matching is exact and case-sensitive, so any other string, lowercase included, gives None.
   */
  def parse(from: String): Option[OrderSource] = {
    from match {
      case "ATP" => Some(OrderSource.ATP)
      case "FIX" => Some(OrderSource.FIX)
      case "ROBOTS" => Some(OrderSource.Robots)
      case "COUNTER" => Some(OrderSource.Counter)
      case "OTHER" => Some(OrderSource.Other)
      case "EXCEL" => Some(OrderSource.Excel)
      case "WEB" => Some(OrderSource.Web)
      case "MOBILE" => Some(OrderSource.Mobile)
      case "HTTP" => Some(OrderSource.Http)
      // A null input matches no literal and falls through here too, giving None rather than
      // throwing.
      case _ => None
    }
  }
}
