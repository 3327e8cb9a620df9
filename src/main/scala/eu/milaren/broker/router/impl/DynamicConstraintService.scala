/*
 * Lets order automation be switched off at runtime through JMX. While it is off, each route gets a
 * NoAutomationConstraint on its automation route; otherwise no constraints are added.
 */
package eu.milaren.broker.router.impl

import eu.milaren.broker.router.OrderRoute
import eu.milaren.broker.router.impl.constraints.Constraint
import eu.milaren.broker.router.impl.constraints.NoAutomationConstraint

class DynamicConstraintService extends ConstraintService {
  val jMXExposer = new JMXExposer(this)

  /**
   * Volatile so that a change made through the JMX bean is seen by other threads calling
   * constraints.
   */
  @volatile
  private var automationEnabled = true

  // registered once the state above is initialised
  jMXExposer.register()

  def isAutomationEnabled(): Boolean = automationEnabled
  def setAutomationEnabled(enabled: Boolean): Unit = automationEnabled = enabled

  override def constraints(route: OrderRoute): Seq[Constraint] = {
    if (automationEnabled) {
      Seq.empty
    } else {
      Seq(NoAutomationConstraint(route.automationRoute))
    }
  }
}
