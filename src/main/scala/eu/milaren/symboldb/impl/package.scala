/*
 * Maps each Restriction case to one query parameter as a (name, value) pair, for building
 * requests.
 */
package eu.milaren.symboldb

import org.joda.time.format.DateTimeFormat

package object impl {
  private[impl] implicit class RestrictionExt(val restriction: Restriction) extends AnyVal {
    def requestParameter: (String, String) = restriction match {
      case Restriction.SymbolId(id) => ("symbolIds", id)
      case Restriction.SymbolType(name) => ("symbolTypes", name)
      // Expired(true) becomes ("symbolStatus", "expired"), and Expired(false) becomes "active".
      case Restriction.Expired(expired) => ("symbolStatus", if (expired) "expired" else "active")
      case Restriction.FeedGateway(name) => ("feedProviders", name)
      case Restriction.BrokerGateway(name) => ("brokerProviders", name)
      case Restriction.SymbolIdRegexp(regexp) => ("symbolId_regexp", regexp)
      case Restriction.IsNav(bool) => ("isNav", bool.toString)
      // From and To send only the date, in yyyy-MM-dd form, through Joda's formatter.
      case Restriction.From(date) => ("from", DateTimeFormat.forPattern("yyyy-MM-dd").print(date))
      case Restriction.To(date) => ("to", DateTimeFormat.forPattern("yyyy-MM-dd").print(date))
    }
  }
}
