/*
 * Keeps a running map from symbol id to instrument, built from batches of parse results, and
 * passes the whole map to a callback. Created or updated entries that parsed and match the partial
 * function are stored. Failed or unmatched ones remove the id, as do removals. The callback runs
 * on the first batch, even when the map is empty, and afterwards only when the map changed.
 */
package eu.milaren.symboldb

trait Listener[T] {
  def symbolsChanged(
    created: Map[String, Either[String, T]],
    updated: Map[String, Either[String, T]],
    removed: Set[String]
  ): Unit
}

object Listener {
  def simple[Instrument](update: Map[String, Instrument] => Unit) =
    // The identity partial function accepts every parsed value, so only parse failures drop an id.
    filtering[Instrument, Instrument](update) { case x => x }

  def filtering[Parsed, Instrument](
    update: Map[String, Instrument] => Unit
  )(
    collect: PartialFunction[Parsed, Instrument]
  ) = new Listener[Parsed] {
    private var symbols = Map.empty[String, Instrument]
    private var initialized = false
    override def symbolsChanged(
      created: Map[String, Either[String, Parsed]],
      updated: Map[String, Either[String, Parsed]],
      removed: Set[String]
    ): Unit = {
      val oldSymbols = symbols

      for {
        elems <- Seq(created, updated)
        (id, elem) <- elems
      } elem match {
        case Right(x) if collect.isDefinedAt(x) =>
          symbols += id -> collect(x)
        case _ =>
          symbols -= id
      }

      removed.foreach(symbols -= _)
      if (oldSymbols != symbols || !initialized) {
        initialized = true
        update(symbols)
      }
    }
  }
}
