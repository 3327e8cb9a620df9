/*
 * A routing constraint that passes an order only when the first schedule interval, in list order,
 * that has not yet ended and offers the order's type is also of an allowed interval type. Reading
 * builds that interval list from the instrument's raw schedule JSON, keeping only intervals that
 * list some order type. Equal constraints are interned so identical schedules share one instance.
 */
package eu.milaren.broker.router.impl.constraints
import com.velnelio.commons.json.JSONHelpers._
import com.google.common.collect.Interners
import com.google.gson.JsonObject
import eu.milaren.broker.client.model.PlaceParameters
import eu.milaren.broker.model.{OrderDuration, OrderType, Originator}
import eu.milaren.broker.router.RoutingContext
import eu.milaren.broker.router.impl.constraints.ConstraintCheckResult.{Ok, Skip}
import eu.milaren.broker.router.impl.constraints.ScheduleIntervalConstraint.ScheduleInterval
import eu.milaren.broker.router.impl.{ConstraintReader, OrderRoute, ReadContext, Unroutable}
import eu.milaren.symboldb.{BaseInterval, ScheduleParser}
import org.joda.time.Interval

private[impl] case class ScheduleIntervalConstraint(intervals: Seq[ScheduleInterval]) extends Constraint {
  override def validate(context: RoutingContext, originator: Originator, milarenAccount: String, instrument: String,
                        parameters: PlaceParameters): ConstraintCheckResult = {
    // Only the first qualifying interval decides, and no match gives false. Example: if interval A
    // has ended and interval B is open, offers LIMIT and has matches=false, a LIMIT order is
    // skipped even when a later interval matches.
    val nearestIntervalMatches =
      intervals.collectFirst {
        case ScheduleInterval(interval, matches, orderTypeDurations) if !interval.isBefore(context.timestamp) &&
            orderTypeDurations.keySet.contains(parameters.orderType.kind) =>
          matches
      }.getOrElse(false)

    if (nearestIntervalMatches)
      Ok
    else
      Skip(Unroutable)
  }
}

private[impl] object ScheduleIntervalConstraint extends ConstraintReader[ScheduleIntervalConstraint] {
  /**
   * Case-class equality lets identical interval lists resolve to one instance, and the weak
   * references let unused instances be garbage-collected.
   */
  private val interner = Interners.newWeakInterner[ScheduleIntervalConstraint]

  case class ScheduleInterval(interval: Interval, matches: Boolean,
                              orderTypeDurations: Map[OrderType.Kind, Set[OrderDuration.Kind]])

  override def read(context: ReadContext, from: JsonObject): Option[ScheduleIntervalConstraint] = {
    from.opt("allowedIntervalTypes") { types =>
      val allowedIntervalTypes = types.getAsJsonArray.view.map(_.getAsString).toSet
      val parser = ScheduleParser.scheduleParser { (rawInterval, baseInterval: BaseInterval) =>
        val availableOrderTypeDurations = OrderRoute.parseTypesAndDurations(rawInterval.getAsJsonObject("availableOrderDurationTypes"))
        // An interval of a disallowed type is still kept, so that it can block allowed intervals
        // listed after it.
        val matches = allowedIntervalTypes.contains(rawInterval.getAsString("type"))
        val included = availableOrderTypeDurations.keySet.nonEmpty

        // intervals without any available order types are dropped below
        included -> ScheduleInterval(baseInterval.period, matches, availableOrderTypeDurations)
      }
      // Keeps only intervals flagged as included, in parser order, which later decides which
      // interval comes first.
      val tradableIntervals = parser(context.rawInstrument).collect { case (true, interval) => interval }.toVector

      interner.intern(ScheduleIntervalConstraint(tradableIntervals))
    }
  }
}
