/*
 * Exposes a stream handler over JMX: whether data is initialized, a reconnect operation, and a
 * helper that formats current data for subclasses.
 */
package eu.milaren.backoffice.api.impl

import com.udojava.jmx.wrapper.{JMXBeanAttribute, JMXBeanOperation}

class JmxExposer[A <: AnyRef](handler: StreamHandler[A]) {

  @JMXBeanAttribute
  def isInitialized: Boolean = handler.initializedData.nonEmpty

  protected def queryData(fn: A => String): String = {
    handler.initializedData match {
      case None => "Not initialized"
      case Some(data) => fn(data)
    }
  }

  @JMXBeanOperation
  def reconnect(): Unit = {
    handler.reconnect()
  }
}
