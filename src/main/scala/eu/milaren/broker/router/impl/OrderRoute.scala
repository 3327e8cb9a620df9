/*
 * Builds order routes from one instrument-account JSON object. parse reads the account fields and
 * takes order types and durations from the account's constraints object, falling back to the
 * supplied defaults. It then runs every supported constraint reader over that same object. Routes
 * built by parse are never automation routes.
 */
package eu.milaren.broker.router.impl

import com.velnelio.commons.json.JSONHelpers._
import com.google.gson.{JsonArray, JsonObject}
import eu.milaren.broker.model.{BrokerAccount, OrderDuration, OrderType}
import eu.milaren.broker.router.impl.constraints._

private[broker] case class OrderRoute(
    id: String,
    gatewayAddress: String,
    brokerName: String,
    providerName: String,
    accountName: String,
    fallbackAllowed: Boolean,
    automationRoute: Boolean,
    accountInfo: BrokerAccount,
    constraints: Seq[Constraint],
    typesAndDurations: Map[OrderType.Kind, Set[OrderDuration.Kind]]
) extends eu.milaren.broker.router.OrderRoute {
  /**
   * Joins provider, broker and account with colons, so provider "P", broker "B" and account "A"
   * give "P:B:A".
   */
  def name: String = s"$providerName:$brokerName:$accountName"
}

private[broker] object OrderRoute {
  /**
   * The order of this list is the order of the parsed constraints, since each reader's results are
   * appended in turn.
   */
  private val supportedConstraints = Seq(
    MinQuantityConstraint,
    MaxQuantityConstraint,
    BrokerAvailabilityConstraint,
    OrderSourceConstraint,
    ForbiddenTagConstraint,
    AllowedTagConstraint,
    ForbiddenSideConstraint,
    ScheduleIntervalConstraint
  )

  def parseConstraints(context: ReadContext, from: JsonObject): Seq[Constraint] =
    // A reader that finds nothing contributes nothing, and toIndexedSeq evaluates the lazy view
    // once.
    supportedConstraints.view
      .flatMap(_.read(context, from))
      .toIndexedSeq

  // Durations marked "DISABLED" or not recognised are skipped
  private def parseDurations(from: JsonArray): Set[OrderDuration.Kind] =
    (for (elem <- from.view; durationName = elem.getAsString; if durationName != "DISABLED";
          duration <- OrderDuration.parse(durationName)) yield {
      duration
    }).toSet

  /**
   * A type that OrderType.parse rejects is dropped, and so is a type whose durations are all
   * disabled or unrecognised, so no type maps to an empty set.
   */
  def parseTypesAndDurations(from: JsonObject): Map[OrderType.Kind, Set[OrderDuration.Kind]] =
    (for (
      (jsonType, jsonDurations) <- from.view;
      orderType <- OrderType.parse(jsonType);
      orderDurations = parseDurations(jsonDurations.getAsJsonArray)
      if orderDurations.nonEmpty
    ) yield {
      orderType -> orderDurations
    }).toMap

  def parse(instrumentAccount: JsonObject, defaultTypesAndDurations: Map[OrderType.Kind, Set[OrderDuration.Kind]], rawInstrument: JsonObject): OrderRoute = {
    val accountId = instrumentAccount.getAsString("accountId")
    val gatewayAddress = instrumentAccount.getAsString("gatewayAddress")
    // The gateway name becomes the route's brokerName.
    val gatewayName = instrumentAccount.getAsString("gatewayName")
    val providerName = instrumentAccount.getAsString("providerName")
    val accountName = instrumentAccount.getAsString("accountName")
    val brokerAccount = instrumentAccount.opt("brokerAccount")(_.getAsString)
    val brokerClientId = instrumentAccount.opt("brokerClientId")(_.getAsString)
    // A missing constraints object is replaced by an empty one, so the lookups below find nothing
    // instead of failing.
    val jsonConstraints = instrumentAccount.opt("constraints")(_.getAsJsonObject).getOrElse(new JsonObject)
    // The defaults apply only when the key is absent; if the key is present but every entry is
    // filtered out, the map is empty.
    val typesAndDurations = jsonConstraints
      .opt("availableOrderDurationTypes")(_.getAsJsonObject)
      .map(parseTypesAndDurations)
      .getOrElse(defaultTypesAndDurations)
    val fallbackAllowed = instrumentAccount.opt("allowFallback")(_.getAsBoolean).getOrElse(false)
    // Constraint readers also get the gateway address and the raw instrument through ReadContext.
    val constraints = parseConstraints(ReadContext(gatewayAddress, rawInstrument), jsonConstraints)

    OrderRoute(accountId, gatewayAddress, gatewayName, providerName, accountName,
      fallbackAllowed, automationRoute = false, new BrokerAccount(brokerAccount, brokerClientId),
      constraints, typesAndDurations)
  }
}
