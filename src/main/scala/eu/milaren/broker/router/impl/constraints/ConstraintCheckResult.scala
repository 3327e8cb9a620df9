/*
 * Combines the outcomes of several route constraint checks into one result by folding them from Ok
 * through merge. Ok gives way to whatever it is merged with. A Skip gathers the reject reasons of
 * sibling Skips, and a Failure wins over everything. So the first Failure met in the fold is the
 * final result, and with no Failure the result is either Ok or one Skip holding every collected
 * reason.
 */
package eu.milaren.broker.router.impl.constraints

import eu.milaren.broker.router.RoutingContext
import eu.milaren.broker.model.Originator
import eu.milaren.broker.router.impl.InvalidRoute
import eu.milaren.broker.client.model.PlaceParameters

private[impl] sealed trait ConstraintCheckResult {
  def merge(siblingCheckResult: ConstraintCheckResult): ConstraintCheckResult
}

private[impl] object ConstraintCheckResult {
  // Zero result for merging
  private def initial: ConstraintCheckResult = Ok
  
  def forConstraints(constraints: TraversableOnce[Constraint],
      context: RoutingContext,
      originator: Originator,
      milarenAccount: String,
      instrument: String,
      parameters: PlaceParameters) =
    // validate runs for each constraint even after a Failure appears, because the fold does not
    // stop early. For example, results Ok, Skip(a), Skip(b), Failure(c) fold as Ok, Skip({a}),
    // Skip({a,b}), Failure(c). An empty constraint list yields Ok.
    constraints.foldLeft(initial)((result, constraint) =>
      result.merge(constraint.validate(context, originator, milarenAccount,
          instrument, parameters)))
  
  /**
   * Successful result
   */
  case object Ok extends ConstraintCheckResult {
    
    override def merge(siblingCheckResult: ConstraintCheckResult): ConstraintCheckResult =
      siblingCheckResult match {
        case Ok => Ok
        case x: Skip => x
        case x: Failure => x
      }
  }
  
  /**
   * Means this route should be skipped
   * 
   * @param rejectReasons A non-empty set of possible causes why the route
   * should be skipped
   */
  case class Skip(rejectReasons: Set[InvalidRoute]) extends ConstraintCheckResult {
     
    override def merge(siblingCheckResult: ConstraintCheckResult): ConstraintCheckResult = 
      siblingCheckResult match {
        case Ok => this
        // Reasons are joined as a set union, so the same InvalidRoute reported twice appears only
        // once.
        case Skip(siblingReasons) => copy(rejectReasons ++ siblingReasons)
        case f: Failure => f
      }
  }
  object Skip {
    def apply(rejectReason: InvalidRoute): Skip = new Skip(Set(rejectReason))
  }
  
  /**
   * Terminates checks with an error
   */
  case class Failure(route: InvalidRoute) extends ConstraintCheckResult {
    /**
     * Any sibling is ignored, so once the accumulated result is a Failure it is kept to the end of
     * the fold.
     */
    override def merge(siblingCheckResult: ConstraintCheckResult): Failure = this
  }
}
