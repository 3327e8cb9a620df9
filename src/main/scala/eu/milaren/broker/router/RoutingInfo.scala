package eu.milaren.broker.router

import com.google.gson.JsonObject
import eu.milaren.bootstrap.Environment
import eu.milaren.broker.client.model.PlaceParameters
import eu.milaren.broker.model._
import eu.milaren.broker.router.impl.{ConstraintService, DynamicConstraintService, EmptyConstraintService, RoutingInfoImpl, RoutingInfoParser}

/**
 * Ctx is the per-call state that matchingRoutes may consult. The factories here use
 * RoutingContext.
 */
trait RoutingInfo[Ctx] {

  /** Returns all defined routes */
  def allRoutes: Seq[OrderRoute]

  /** Finds a route with a given identifier */
  def routeWithId(routeId: String): Option[OrderRoute]

  def matchingRoutes(
    context: Ctx,
    originator: Originator,
    milarenAccount: String,
    instrument: String,
    parameters: PlaceParameters): Seq[OrderRoute]

  /** Returns true if the replace operation is enabled */
  def replaceEnabled: Boolean

  def orderTypeToDurations: Map[OrderType.Kind, Set[OrderDuration.Kind]]
}

object RoutingInfo {
  trait Parser {
    /**
     * This is the default for every parser, and an implementation may override it. The parsers share
     * one, as its JMX bean has a fixed name.
     */
    val constraintService: ConstraintService = dynamicConstraintService

    def parse(instrument: JsonObject): RoutingInfo[RoutingContext]
  }

  private lazy val dynamicConstraintService = new DynamicConstraintService

  def parser(environment: Environment): Parser = new RoutingInfoParser(environment)

  /**
   * This value has no routes and replace disabled. Because it has no order types, no route can
   * ever match.
   */
  val empty: RoutingInfo[RoutingContext] = new RoutingInfoImpl(Seq.empty, false, Map.empty, EmptyConstraintService)
}
