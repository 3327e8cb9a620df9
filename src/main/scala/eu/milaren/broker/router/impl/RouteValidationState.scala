/*
 * Folds the check result of each route into a state. Ok collects the accepted routes, and
 * NoValidRoutes gathers skip reasons while no route is accepted. Failure freezes the state.
 * Checking starts from initial, an empty Ok.
 */
package eu.milaren.broker.router.impl

import eu.milaren.broker.client.model.PlaceParameters
import eu.milaren.broker.router.impl.constraints.ConstraintCheckResult

/**
 * The routes found so far while the routes of an instrument are checked in turn.
 */
private[impl] sealed trait RouteValidationState {
  def merge(instrument: String, parameters: PlaceParameters, route: OrderRoute, result: ConstraintCheckResult): RouteValidationState =
    (this, result) match {
      // A failure ends the checks: later routes change nothing.
      case (failure: RouteValidationState.Failure, _) => failure
      case (_, ConstraintCheckResult.Failure(invalidRoute)) => RouteValidationState.Failure(invalidRoute)
      case (RouteValidationState.Ok(routes), ConstraintCheckResult.Ok) => RouteValidationState.Ok(routes :+ route)
      case (RouteValidationState.Ok(routes), ConstraintCheckResult.Skip(reasons)) =>
        // A skip after an accepted route changes nothing. If no route has been accepted yet, as
        // when the first route is skipped, the state becomes NoValidRoutes with that skip's
        // reasons.
        if (routes.isEmpty) RouteValidationState.NoValidRoutes(reasons) else this
      // The first accepted route discards the skip reasons gathered so far.
      case (RouteValidationState.NoValidRoutes(_), ConstraintCheckResult.Ok) => RouteValidationState.Ok(Vector(route))
      case (RouteValidationState.NoValidRoutes(rejecting), ConstraintCheckResult.Skip(reasons)) =>
        RouteValidationState.NoValidRoutes(rejecting ++ reasons)
    }
}

private[impl] object RouteValidationState {
  def initial: RouteValidationState = Ok(Vector.empty)

  case class Ok(routes: Seq[OrderRoute]) extends RouteValidationState

  case class NoValidRoutes(rejectingRoutes: Set[InvalidRoute]) extends RouteValidationState

  case class Failure(route: InvalidRoute) extends RouteValidationState
}
