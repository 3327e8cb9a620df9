package eu.milaren.metrics

import com.codahale.metrics.{Metric, MetricRegistry}

object MetricRegistryExtensions {
  implicit class RichMetricRegistry(val registry: MetricRegistry) extends AnyVal {
    /**
     * The metric registered under `name`, or `metric` registered there when there is none.
     */
    def getOrRegister[M <: Metric](name: String, metric: => M): M = registry.synchronized {
      Option(registry.getMetrics.get(name)).getOrElse(registry.register(name, metric)).asInstanceOf[M]
    }
  }
}
