/*
 * Models the two refresh results: a full symbol snapshot, or a delta of updated and removed
 * symbols, each carrying the last event id and cache updates.
 */
package eu.milaren.symboldb.impl

private[impl] sealed trait Response[T]

private[impl] object Response {
  case class FullRefresh[T](
    lastEventId: String,
    symbols: Map[String, Either[String, T]],
    update: CacheUpdateWriter.CacheUpdates
  ) extends Response[T]

  case class IncrementalRefresh[T](
    lastEventId: String,
    updatedSymbols: Map[String, Either[String, T]],
    removedSymbols: Set[String],
    update: CacheUpdateWriter.CacheUpdates
  ) extends Response[T]
}
