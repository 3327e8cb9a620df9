/*
 * Exposes a DynamicConstraintService's automation switch as a JMX bean on the platform MBean
 * server. register wraps this object in a JMXBeanWrapper under a fixed object name, and unregister
 * removes that name again.
 */
package eu.milaren.broker.router.impl

import com.udojava.jmx.wrapper.JMXBean
import com.udojava.jmx.wrapper.JMXBeanOperation
import java.lang.management.ManagementFactory
import javax.management.ObjectName
import com.udojava.jmx.wrapper.JMXBeanParameter
import com.udojava.jmx.wrapper.JMXBeanWrapper

object JMXExposer {
  /**
   * Every instance uses this one name, so registering a second exposer while another is registered
   * throws.
   */
  private val name = new ObjectName("eu.milaren.broker.router:type=DynamicConstraintService")
}

@JMXBean
class JMXExposer[T](constraintService: DynamicConstraintService) {
  @JMXBeanOperation
  def setAutomationEnabled(@JMXBeanParameter(name = "enabled") enabled: Boolean): Unit = {
    constraintService.setAutomationEnabled(enabled)
  }

  def isAutomationEnabled(): Boolean = {
    constraintService.isAutomationEnabled()
  }
  
  def register(): this.type = {
    ManagementFactory.getPlatformMBeanServer().registerMBean(new JMXBeanWrapper(this), JMXExposer.name);
    this
  }
  
  def unregister(): Unit = {
    ManagementFactory.getPlatformMBeanServer().unregisterMBean(JMXExposer.name);
  }
}
