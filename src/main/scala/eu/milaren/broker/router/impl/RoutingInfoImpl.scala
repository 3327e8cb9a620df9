/*
 * Builds per-instrument routing data from a JSON instrument description and chooses which order
 * routes fit a given order. parse turns broker accounts into routes, merges their
 * order-type/duration tables with the instrument defaults, may put an automation route in front,
 * and interns the result. matchingRoutes folds each stored route's constraint check into a
 * RouteValidationState, then turns the final state into the routes to use, falling back to
 * Unroutable.route.
 */
package eu.milaren.broker.router.impl

import java.util.UUID

import com.velnelio.commons.json.JSONHelpers._
import com.google.common.collect.Interners
import com.google.gson.{JsonArray, JsonObject}
import com.typesafe.scalalogging.StrictLogging
import eu.milaren.broker.client.model.PlaceParameters
import eu.milaren.broker.model.{BrokerAccount, OrderDuration, OrderType, Originator}
import eu.milaren.broker.router.impl.constraints.{AutomationEngineConstraint, ConstraintCheckResult, OrderTypeDurationConstraint}
import eu.milaren.broker.router.{RoutingContext, RoutingInfo}

private[router] case class RoutingInfoImpl(
	sdbRoutes: Seq[OrderRoute],
	replaceEnabled: Boolean,
	typesAndDurations: Map[OrderType.Kind, Set[OrderDuration.Kind]],
	constraintService: ConstraintService
) extends RoutingInfo[RoutingContext] with StrictLogging {
	/**
	 * Only routeWithId sees the appended Unroutable.route, so its id resolves here; allRoutes and
	 * the matching fold use the stored routes alone.
	 */
	private def routes = sdbRoutes :+ Unroutable.route

	override def allRoutes: Seq[OrderRoute] = sdbRoutes

	override def routeWithId(routeId: String): Option[OrderRoute] = routes.find(_.id == routeId)

	override def matchingRoutes(
		context: RoutingContext,
		originator: Originator,
		milarenAccount: String,
		instrument: String,
		parameters: PlaceParameters
	): Seq[OrderRoute] = {
		val result = sdbRoutes.foldLeft[RouteValidationState](RouteValidationState.initial) {
			case (state, route) =>
				val constraints =
					// The order-type/duration check leads, then the route's own constraints, then
					// those the service supplies for this route.
					Iterator(new OrderTypeDurationConstraint(route.typesAndDurations)) ++
						route.constraints ++
						constraintService.constraints(route)

				val constraintCheckResult = ConstraintCheckResult.forConstraints(constraints, context, originator, milarenAccount, instrument, parameters)

				state.merge(instrument, parameters, route, constraintCheckResult)
		}

		val resultRoutes = result match {
			// No rejection and no accepted route leaves the Unroutable route as the single answer.
			case RouteValidationState.Ok(list) if list.isEmpty =>
				Vector(Unroutable.route)
			case RouteValidationState.Ok(list) =>
				list
			// Every route was rejected, so the collected rejection reasons pick the one invalid
			// route reported.
			case invalid: RouteValidationState.NoValidRoutes =>
				Seq(RoutingInfoImpl.preferredInvalidRoute(invalid.rejectingRoutes).route)
			case RouteValidationState.Failure(invalidRoute) =>
				Seq(invalidRoute.route)
		}

		logger.debug(s"Route list for $instrument | ${parameters.logPrint}: Seq(${resultRoutes.map(_.name).mkString(",")})")

		resultRoutes
	}

	override def orderTypeToDurations: Map[OrderType.Kind, Set[OrderDuration.Kind]] = typesAndDurations
}

private[router] object RoutingInfoImpl {
	private val invalidRoutePriority: Seq[InvalidRoute] = Seq(UnsupportedOrderType, UnsupportedOrderDuration)
	private val interner = Interners.newWeakInterner[RoutingInfoImpl]()

	/**
	 * AutomationSkipped is ignored, and one other reason that is listed in invalidRoutePriority is
	 * returned. For example {AutomationSkipped, UnsupportedOrderDuration} gives
	 * UnsupportedOrderDuration, while {UnsupportedOrderType, UnsupportedOrderDuration} gives
	 * Unroutable.
	 */
	private def preferredInvalidRoute(reasons: Set[InvalidRoute]): InvalidRoute = {
		val effectiveReasons = reasons - AutomationSkipped

		if (effectiveReasons.size == 1)
			invalidRoutePriority.find(effectiveReasons.contains).getOrElse(Unroutable)
		else
			Unroutable
	}

	/**
	 * Unions duration sets per order type, e.g. a = {X -> {d1}} and b = {X -> {d2}, Y -> {d1}}
	 * give {X -> {d1, d2}, Y -> {d1}}.
	 */
	private def mergeTypesDurations(a: Map[OrderType.Kind, Set[OrderDuration.Kind]], b: Map[OrderType.Kind, Set[OrderDuration.Kind]]): Map[OrderType.Kind, Set[OrderDuration.Kind]] = {
		b.foldLeft(a) {
			case (result, (orderType, durations)) =>
				val existing = result.getOrElse(orderType, Set.empty)
				val updated = existing ++ durations
				result + (orderType -> updated)
		}
	}

	def parse(automationEngineAddress: Option[String], automationEngineConstraints: Seq[AutomationEngineConstraint], jsonInstrument: JsonObject, constraintService: ConstraintService): RoutingInfoImpl = {
		// Absent keys fall back to empty JSON, so an instrument without accounts yields no broker
		// routes.
		val accounts = jsonInstrument.opt("brokerAccounts")(_.getAsJsonArray).getOrElse(new JsonArray)
		val defaultTypesAndDurations = OrderRoute.parseTypesAndDurations(jsonInstrument.opt("availableOrderDurationTypes")(_.getAsJsonObject).getOrElse(new JsonObject))
		val basicRoutes = accounts.map(elem => OrderRoute.parse(elem.getAsJsonObject, defaultTypesAndDurations, jsonInstrument)).toVector
		// The union of defaults and every account's table feeds both the automation route and
		// orderTypeToDurations.
		val allTypesAndDurations = basicRoutes.foldLeft(defaultTypesAndDurations) {
			case (result, route) => mergeTypesDurations(result, route.typesAndDurations)
		}
		val forceAutomation = jsonInstrument.opt("orderAutomation")(_.getAsJsonObject).flatMap(_.opt("forceAutomation")(_.getAsBoolean)).getOrElse(false)
		// The instrument's forceAutomation flag, false when absent, overrides that field on each
		// automation constraint.
		val automationConstraints = automationEngineConstraints.map(_.copy(forceAutomation = forceAutomation))

		// A blank or absent address gives no automation route; otherwise each parse call makes a
		// new random id.
		val automationRoute = for {
			address <- automationEngineAddress
			if address.nonEmpty
		} yield OrderRoute(
			id = UUID.randomUUID().toString,
			gatewayAddress = address,
			brokerName = "AUTO",
			providerName = "AUTOMATION",
			accountName = "AUTO",
			fallbackAllowed = false,
			automationRoute = true,
			accountInfo = BrokerAccount(None, None),
			constraints = automationConstraints,
			typesAndDurations = allTypesAndDurations
		)

		// The automation route is added only when at least one broker route exists.
		val effectiveRoutes = automationRoute match {
			case Some(route) if basicRoutes.nonEmpty => route +: basicRoutes
			case _ => basicRoutes
		}

		val replaceEnabled = jsonInstrument.opt("isReplaceEnabled")(_.getAsBoolean).getOrElse(true)

		// The weak interner hands back an equal instance it already holds, if still reachable,
		// instead of this new one.
		interner.intern(RoutingInfoImpl(effectiveRoutes, replaceEnabled, allTypesAndDurations, constraintService))
	}
}
