/*
 * Builds a client that exposes backoffice data as streaming sources, plus one-off account-summary
 * and trade-margin requests. Both companion apply methods read the milaren.backoffice-client
 * config section and build an execution context from its cache.parallelism value. Each then
 * constructs a ClientImpl and calls init on it before handing it back. The first overload creates
 * its own ActorSystem and marks it as owned. The second reuses the caller's system and leaves
 * ownSystem at its default.
 */
package eu.milaren.backoffice.api

import java.util.concurrent.ForkJoinPool

import akka.actor.ActorSystem
import eu.milaren.backoffice.api.impl.ClientImpl
import eu.milaren.backoffice.api.model._
import eu.milaren.backoffice.api.model.InstrumentGroup.{OptionGroupRepository, EmptyOptionGroupRepository}
import eu.milaren.backoffice.api.model.accsummary.AccountSummary
import eu.milaren.backoffice.api.model.permissions.{AccountPermissionData, AtpPermissionData, FeedPermissionData, InstrumentPermissionData}
import eu.milaren.backoffice.api.model.risk._
import eu.milaren.bootstrap.Environment
import org.joda.time.LocalDate

import scala.concurrent.{ExecutionContext, ExecutionContextExecutorService}

object Client {
  /**
   * Each call makes a fresh ForkJoinPool with parallelism par; a par below 1 makes the pool
   * constructor throw IllegalArgumentException.
   */
  def ec(par: Int): ExecutionContextExecutorService =
    ExecutionContext.fromExecutorService(new ForkJoinPool(par))

  /**
   * Creates its own ActorSystem from the "milaren.backoffice-client" config section. That section
   * must also contain cache.parallelism.
   */
  def apply(
    environment: Environment,
    optionGroupRepository: OptionGroupRepository =
      EmptyOptionGroupRepository
  ): Client = {
    val config = environment.config.getConfig("milaren.backoffice-client")
    val actorSystem = ActorSystem("backoffice-api-client", config)
    // The key is read from the subsection, so its full path is
    // milaren.backoffice-client.cache.parallelism; a missing key makes getInt throw.
    val context = ec(config.getInt("cache.parallelism"))
    val result = new ClientImpl(
      environment,
      optionGroupRepository,
      ownSystem = true
    )(
      actorSystem,
      context
    )
    // init runs here, so every client returned by apply is already initialized.
    result.init()
    result
  }

  /**
   * Uses the caller's ActorSystem. optionGroupRepository has no default here, so
   * apply(environment) always resolves to the first overload.
   */
  def apply(
    environment: Environment,
    system: ActorSystem,
    optionGroupRepository: OptionGroupRepository
  ): Client = {
    val config = environment.config.getConfig("milaren.backoffice-client")
    val context = ec(config.getInt("cache.parallelism"))
    val result = new ClientImpl(
      environment,
      optionGroupRepository
    )(
      system,
      context
    )
    result.init()
    result
  }
}
trait Client {
  def atpPermissions: StreamingDataSource[AtpPermissionData]

  def accountPermissions: StreamingDataSource[AccountPermissionData]

  def accountDescriptions: StreamingDataSource[AccountDescriptionData]

  def instrumentPermissions: StreamingDataSource[InstrumentPermissionData]

  def feedPermissions: StreamingDataSource[FeedPermissionData]

  def marginCoefficients: StreamingDataSource[MarginCoefficientData]

  def manualLimits: StreamingDataSource[ManualLimitData]

  def positions: StreamingDataSource[PositionData]

  def leverageRates: StreamingDataSource[LeverageRateData]

  def accountMetrics: StreamingDataSource[AccountMetricData]

  def accountSettings: StreamingDataSource[AccountSettingData]

  def crossRates: StreamingDataSource[CrossRateData]

  def requestAccountSummary(
    account: String,
    currency: String,
    date: Option[LocalDate]
  ): Request[AccountSummary]

  /**
   * Shortcut with currency EUR and no price.
   */
  def requestTradeMargin(
    account: String,
    symbolId: String,
    quantity: BigDecimal
  ): Request[TradeMargin] = requestTradeMargin(account, symbolId, "EUR", quantity, None)

  def requestTradeMargin(
    account: String,
    symbolId: String,
    currency: String,
    quantity: BigDecimal,
    price: Option[BigDecimal]
  ): Request[TradeMargin]

  def shutdown(): Unit
}
