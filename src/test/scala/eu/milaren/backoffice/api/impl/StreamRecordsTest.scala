/*
 * Feeds JSON records one by one through each stream descriptor's handleMessage, against a cache
 * actor built with caching disabled, and checks the resulting data. All of it goes through feed(),
 * which builds the actor, starts from the descriptor's empty data and passes each record's result
 * on as the input for the next record. One test covers records that remove or clear entries; the
 * other covers records that set or overwrite them, including fallbacks from account or user
 * entries to defaults.
 */
package eu.milaren.backoffice.api.impl

import akka.actor.{ActorRef, ActorSystem, Props}
import akka.persistence.Recovery
import com.google.gson.JsonParser
import com.typesafe.config.ConfigFactory
import eu.milaren.backoffice.api.impl.cache.impl._
import eu.milaren.backoffice.api.impl.streams._
import eu.milaren.backoffice.api.model.Asset.{Currency, Symbol}
import eu.milaren.backoffice.api.model.InstrumentGroup.EmptyOptionGroupRepository
import eu.milaren.backoffice.api.model.permissions.MarketDataPermissionLevel.{Delayed, Realtime}
import eu.milaren.backoffice.api.model.permissions.{AccountPermissionLevel, AtpPermissions, TradingPermissionLevel}
import eu.milaren.backoffice.api.model.risk.ManualLimitData.{Strict, UpperCap}
import eu.milaren.backoffice.api.model.risk.{LeverageRates, ManualLimits}
import eu.milaren.monitor.client.Indicator
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

/** Each descriptor's stream records, applied through its cache actor (without persistence). */
class StreamRecordsTest {
  /**
   * Settings come from the client's milaren.backoffice-client section. Dead-letter logging is off
   * because the cache actors below report to deadLetters.
   */
  private val system = ActorSystem("records", ConfigFactory.parseString("akka.log-dead-letters = off")
    .withFallback(ConfigFactory.load().getConfig("milaren.backoffice-client")))
  /**
   * Cache config with caching disabled, passed to every props factory.
   */
  private val noCache = ConfigFactory.parseString("enabled = false")

  /**
   * JUnit builds a new instance per test method by default, and so a new actor system, which is
   * terminated after each test.
   */
  @AfterEach def stop(): Unit = system.terminate()

  private def feed[A <: AnyRef](descriptor: DataStreamDescriptor[A],
                                props: (String, ActorRef, Option[Indicator], Recovery) => Props)(records: String*): A = {
    // The actor is named by the descriptor's metric prefix and gets deadLetters as its supervisor,
    // no indicator and Recovery.none, so no stored state is loaded.
    val actor = system.actorOf(props(descriptor.metricPrefix, system.deadLetters, None, Recovery.none))
    // Each record's result is awaited before the next is applied, so records take effect in the
    // given order; the record's $type field picks the handler. With no records, feed returns
    // emptyData.
    records.foldLeft(descriptor.emptyData) { (data, record) =>
      val json = JsonParser.parseString(record).getAsJsonObject
      Await.result(descriptor.handleMessage(actor, data, json.get("$type").getAsString, json), 10.seconds)
    }
  }

  @Test def removalRecordsTakeEntriesOut(): Unit = {
    val permissions = feed(AccountPermissionsDescriptor, AccountPermissionsCacheActor.props(noCache))(
      """{"$type":"account_permission","userId":"bob","accountId":"A","permission":"full_access"}""",
      """{"$type":"account_permission","userId":"bob","accountId":"A","permission":"blocked"}""")
    // blocked takes bob's entry out, so the lookup gives None rather than keeping full_access.
    assertEquals(AccountPermissionLevel.None, permissions.permissionFor("bob", "A"))

    val descriptions = feed(AccountDescriptionDescriptor, AccountDescriptionCacheActor.props(noCache))(
      """{"$type":"user_account_description","userId":"bob","accountId":"A","description":"main"}""",
      """{"$type":"user_account_description","userId":"bob","accountId":"B","description":"other"}""",
      """{"$type":"user_account_description","userId":"bob","accountId":"A","description":null}""")
    // A null description removes the entry for A, leaving only B.
    assertEquals(Map("B" -> "other"), descriptions.descriptionsFor("bob"))

    val coefficients = feed(MarginCoefficientsDescriptor, MarginCoefficientsCacheActor.props(noCache))(
      """{"$type":"margin_coeff","symbolId":"S","neg":0.5,"pos":"0.25","price":10,"usePortfolioMargin":true}""",
      """{"$type":"margin_coeff","symbolId":"T","neg":0.5,"pos":0.5}""",
      """{"$type":"margin_coeff","symbolId":"T","price":10}""")
    // Numbers are read from JSON numbers and strings alike; pos "0.25" becomes 0.25.
    assertEquals((Some(BigDecimal("0.25")), true), (coefficients.coefficientsFor(Symbol("S")).positive,
      coefficients.coefficientsFor(Symbol("S")).usePortfolioMargin))
    // The later T record without neg replaces the earlier one, so negative is None, not 0.5.
    assertEquals(None, coefficients.coefficientsFor(Symbol("T")).negative)

    val rates = feed(CrossrateStreamDescriptor, CrossrateStreamCacheActor.props(noCache))(
      """{"$type":"margin_coeff","currency":"USD","neg":"0.9","pos":"0.9"}""",
      """{"$type":"margin_coeff","currency":"CHF","neg":"1.1","pos":"1.1"}""",
      """{"$type":"margin_coeff","symbolId":"S","neg":0.5,"pos":0.5}""",
      """{"$type":"margin_coeff","currency":"CHF"}""")
    // CHF's record without rates takes CHF out. The record with a symbolId and no currency does
    // not appear in currencyRates, which leaves only USD.
    assertEquals(Map("USD" -> BigDecimal("0.9")), rates.currencyRates)

    val leverage = feed(LeverageRatesDescriptor, LeverageRatesCacheActor.props(noCache))(
      """{"$type":"default_leverage_rate","symbolType":"STOCK","rate":4}""",
      """{"$type":"symbol_leverage","symbolId":"S","symbolType":"STOCK"}""",
      """{"$type":"symbol_leverage","symbolId":"T","symbolType":"STOCK","rate":5}""",
      """{"$type":"leverage_rate","accountId":"A","symbolType":"STOCK","rate":3,"rateShort":2}""",
      """{"$type":"leverage_rate","accountId":"A","symbolType":"STOCK","rate":3}""",
      """{"$type":"symbol_removed","symbolId":"T"}""")
    // The test expects the default STOCK rate 4 for both values here, not the account's 3 or 2.
    assertEquals(Some(LeverageRates(4, 4)), leverage.rateFor("A", Symbol("S")))
    // symbol_removed drops T, so not even the default STOCK rate applies to it.
    assertEquals(None, leverage.rateFor("A", Symbol("T")))

    val settings = feed(AccountSettingsDescriptor, AccountSettingsCacheActor.props(noCache))(
      """{"$type":"account","id":"A","legalEntity":"L","preorderMarginCheck":true,"routingTags":["x","x"],"navViolationCheck":true}""",
      """{"$type":"account","id":"B","legalEntity":"L","preorderMarginCheck":false}""",
      """{"$type":"account_archived","id":"B"}""")
    // Duplicate routing tags collapse into a set, a missing strictOrderMarginPolicy reads as
    // false, and account_archived removes B.
    assertEquals(Map("A" -> (Set("x"), true, false)),
      settings.settings.mapValues(s => (s.routingTags, s.navViolationCheck, s.strictOrderMarginPolicy)))

    val feeds = feed(FeedPermissionsDescriptor, FeedPermissionsCacheActor.props(noCache))(
      """{"$type":"default","marketDataGroup":"N","feedPermission":"delayed"}""",
      """{"$type":"default","marketDataGroup":"X","feedPermission":"delayed"}""",
      """{"$type":"user","marketDataGroup":"N","feedPermission":"realtime","userId":"bob"}""",
      """{"$type":"user","marketDataGroup":"X","feedPermission":"realtime","userId":"bob"}""",
      """{"$type":"user_removed","marketDataGroup":"X","userId":"bob"}""",
      """{"$type":"default_removed","marketDataGroup":"X"}""")
    // After both removals for X, no entry for X remains. Bob's realtime N overrides the delayed
    // default; eve has no user entries, so she gets the default.
    assertEquals(Map("N" -> Realtime), feeds.getResultUserPermissions("bob"))
    assertEquals(Map("N" -> Delayed), feeds.getResultUserPermissions("eve"))
  }

  @Test def recordsSetTheirEntries(): Unit = {
    // mode hard is read as Strict and upper_cap as UpperCap.
    val limits = feed(ManualLimitsDescriptor, ManualLimitsCacheActor.props(noCache))(
      """{"$type":"default_limit","symbolId":"S","negativeLim":-10,"positiveLim":"10","mode":"hard"}""",
      """{"$type":"limit","accountId":"A","symbolId":"S","positiveLim":"50","mode":"upper_cap"}""",
      """{"$type":"fx_limit","accountId":"A","currency":"USD","negativeLim":"-5","mode":"upper_cap"}""")
    // Account B has no limit of its own, so the default for S applies.
    assertEquals(ManualLimits(Some(-10), Some(10), Strict), limits.limitsFor("B", Symbol("S")))
    // A's limit replaces the default as a whole: its missing negativeLim stays None instead of
    // taking -10.
    assertEquals(ManualLimits(None, Some(50), UpperCap), limits.limitsFor("A", Symbol("S")))
    assertEquals(ManualLimits(Some(-5), None, UpperCap), limits.limitsFor("A", Currency("USD")))

    val positions = feed(new PositionsDescriptor(EmptyOptionGroupRepository), PositionCacheActor.props(noCache))(
      """{"$type":"position","accountId":"A","legalEntity":"L","value":10,"symbolId":"S"}""",
      """{"$type":"position","accountId":"B","legalEntity":"L","value":"-4","symbolId":"S"}""",
      """{"$type":"fx_position","accountId":"A","legalEntity":"L","value":"7","currency":"USD"}""",
      """{"$type":"position","accountId":"A","legalEntity":"L","value":12,"symbolId":"S"}""")
    assertEquals(BigDecimal(12), positions.positionFor("A", Symbol("S")).value.value)
    // The total per legal entity adds the latest value of each account: 12 for A (which overwrote
    // 10) plus -4 for B gives 8.
    assertEquals(BigDecimal(8), positions.totalPositionFor("L", Symbol("S")).value.value)
    assertEquals(BigDecimal(7), positions.positionFor("A", Currency("USD")).value.value)

    val metrics = feed(new AccountMetricsDescriptor, AccountMetricsCacheActor.props(noCache))(
      """{"$type":"metrics","accountId":"A","netAssetValue":100,"requiredMargin":"20","marginUtilization":0.2,"freeMoney":80}""")
    assertEquals(Some((BigDecimal(100), BigDecimal(20), BigDecimal("0.2"), BigDecimal(80))), metrics.metricsFor("A")
      .map(m => (m.netAssetValue.value, m.requiredMargin.value, m.marginUtilization.value, m.freeMoney.value)))

    // Five permissions are set to true, then use_mam is set back to false; the test expects the
    // later false to win.
    val atp = feed(AtpPermissionsDescriptor, AtpPermissionsCacheActor.props(noCache))(Seq(
      "choose_broker_account", "view_other_user_trades", "use_mam", "use_account_report", "show_test_atp_options")
      .map(p => s"""{"$$type":"atp_permission","userId":"bob","permission":"$p","value":true}""") :+
      """{"$type":"atp_permission","userId":"bob","permission":"use_mam","value":false}""": _*)
    assertEquals(AtpPermissions(true, true, false, true, true), atp.permissionsFor("bob"))

    val instruments = feed(new InstrumentPermissionsDescriptor(EmptyOptionGroupRepository),
      InstrumentPermissionsCacheActor.props(noCache, EmptyOptionGroupRepository))(
      """{"$type":"default_permission","symbolId":"S","path":["STOCK"],"public":true,"viewEnabled":true,"tradeEnabled":true,"shortEnabled":false}""",
      """{"$type":"permissions_set_permission","id":7,"symbolId":"S","viewEnabled":true,"tradeEnabled":false,"shortEnabled":false}""",
      """{"$type":"user_permissions_set","userId":"bob","id":7}""",
      """{"$type":"user_permissions_set","userId":"eve","id":7}""",
      """{"$type":"user_permissions_set","userId":"eve","id":null}""",
      """{"$type":"account_permission","accountId":"A","symbolId":"S","tradeEnabled":true,"shortEnabled":true}""")
    // Bob is in set 7, which disables trading for S, and the test expects that to win over account
    // A's trade and short permission.
    assertEquals(TradingPermissionLevel.None, instruments.tradingPermissionFor("bob", "A", "S"))
    // The null id cleared eve's set, so account A's permission gives Short.
    assertEquals(TradingPermissionLevel.Short, instruments.tradingPermissionFor("eve", "A", "S"))
    // Eve has no set and account B has no entry, so the default record applies: trade enabled,
    // short disabled.
    assertEquals(TradingPermissionLevel.Trade, instruments.tradingPermissionFor("eve", "B", "S"))
  }
}
