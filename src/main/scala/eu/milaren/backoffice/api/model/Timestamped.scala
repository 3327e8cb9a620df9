package eu.milaren.backoffice.api.model

/**
 * Represents timestamped value.
 * Can be a canonical value or just a value that was locally created.
 */
case class Timestamped[A] private (value: A, timestamp: Long, canonical: Boolean) extends Serializable {
  /**
   * The timestamp is kept, but the result is always local.
   */
  def alterValue(fn: A => A): Timestamped[A] = copy(value = fn(value), canonical = false)

  override def toString(): String =
    if (canonical) {
      s"$value [BO]"
    } else {
      s"$value [L]"
    }
}

object Timestamped {
  /**
   * nanoTime values can only be compared within one JVM. They are not wall-clock times.
   */
  def currentTimestamp: Long = System.nanoTime()

  def minTimestamp: Long = Long.MinValue

  /**
   * Provides timestamped value with `minTimestamp` timestamp.
   * Should be used only for default values (empty cache bootstrapping etc.)
   */
  def earliestLocal[A](value: A): Timestamped[A] = Timestamped(value, minTimestamp, canonical = false)

  def local[A](value: A, timestamp: Long = currentTimestamp): Timestamped[A] =
    Timestamped(value, timestamp, canonical = false)

  def canonical[A](value: A, timestamp: Long = currentTimestamp): Timestamped[A] =
    Timestamped(value, timestamp, canonical = true)

  def effective[A](canonical: Timestamped[A], maybeLocal: Option[Timestamped[A]]): Timestamped[A] =
    maybeLocal match {
      // On equal timestamps the local value wins. A canonical value replaces it only with a
      // strictly later timestamp.
      case Some(local) if local.timestamp >= canonical.timestamp => local
      case _                                                     => canonical
    }
}
