/*
 * A gauge reporting the last value set, volatile for reads from other threads.
 */
package eu.milaren.metrics

import com.codahale.metrics.Gauge

class SettableGauge[T](initial: T) extends Gauge[T] {
  @volatile private var value = initial

  def update(value: T): Unit =
    this.value = value

  override def getValue: T = value
}
