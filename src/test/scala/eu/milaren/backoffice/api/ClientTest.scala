/*
 * Runs the client against a local Backoffice server fed from a temporary copy of
 * stubs/backoffice/data, so each test can rewrite stream files without touching the checked-in
 * data. Each test builds its clients through client(), which points them at the server's port and
 * the temporary directory and records them so stop() can shut them down before the server. Tests
 * change data only through write(), then poll with await() until the client's sources, listeners
 * or requests show the change. The tests cover streaming, reconnects after a server restart or a
 * bad record, the on-disk snapshot cache, one-off requests, shutdown of the client's threads and
 * the JMX operations.
 */
package eu.milaren.backoffice.api

import java.lang.management.ManagementFactory
import java.nio.file.{Files, Paths, StandardCopyOption}
import javax.management.ObjectName

import com.typesafe.config.ConfigFactory
import eu.milaren.backoffice.api.StreamStatus.{Disconnected, Streaming}
import eu.milaren.backoffice.api.model.Asset.{Currency, Symbol}
import eu.milaren.backoffice.api.model.accsummary.AccountSummaryEntry
import eu.milaren.backoffice.api.model.permissions._
import eu.milaren.backoffice.api.model.risk.{LeverageRates, PositionData}
import eu.milaren.bootstrap.Environment
import org.joda.time.LocalDate
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}
import stubs.backoffice.Backoffice

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer
import scala.concurrent.Await
import scala.concurrent.duration._

/** The client's jobs against the backoffice stand-in, on the data of stubs/backoffice/data. */
class ClientTest {
  /**
   * A fresh directory for each test instance; the snapshot store and every rewritten stream file
   * live under it.
   */
  private val dir = Files.createTempDirectory("backoffice")
  private val data = Files.createDirectories(dir.resolve("data"))
  // Copies each checked-in data file, so write() replaces only these copies.
  Files.list(Paths.get("stubs/backoffice/data")).iterator.asScala.foreach(f => Files.copy(f, data.resolve(f.getFileName)))
  /**
   * Port 0 lets the server choose one. It is a var because
   * aBrokenStreamComesBackWithTheNewSnapshot stops it and starts a new one on the same port, which
   * the clients' URL still names.
   */
  private var backoffice = Backoffice.start(0, data)
  private val port = backoffice.port
  /**
   * Every client built by client(); a test that shuts one down itself removes it from here first.
   */
  private val clients = ListBuffer[Client]()

  /**
   * Clients go first, so they stop before the server they stream from goes away.
   */
  @AfterEach def stop(): Unit = {
    clients.foreach(_.shutdown())
    backoffice.stop()
  }

  private def client(settings: String = ""): Client = {
    // ConfigFactory.load puts the reference defaults under these keys. The short restart interval
    // keeps reconnect tests quick. settings comes last so a test can add or override keys, as the
    // JMX test does with management.
    val config = ConfigFactory.load(ConfigFactory.parseString(
      s"""milaren.environment.data-dir = "$dir"
         |milaren.backoffice-client.url = "http://localhost:$port"
         |milaren.backoffice-client.streams.restart-interval = 200ms
         |milaren.backoffice-client.akka.persistence.snapshot-store.local.dir = "$dir/snapshots"
         |$settings""".stripMargin))
    val c = Client(Environment("backoffice-test", config))
    clients += c
    c
  }

  /** Replaces a stream's file in one step, as the stand-in may read it at any time. */
  private def write(stream: String, lines: String*): Unit = {
    // The new content is the whole stream, because the old file is replaced rather than appended
    // to; callers pass every record they want kept.
    val tmp = data.resolve(stream + ".tmp")
    Files.write(tmp, lines.map(_ + "\n").mkString.getBytes("UTF-8"))
    Files.move(tmp, data.resolve(stream + ".jsonl"), StandardCopyOption.ATOMIC_MOVE)
  }

  /**
   * Polls every 50 ms for up to 20 seconds and fails the test with the description once time runs
   * out.
   */
  private def await(what: String)(condition: => Boolean): Unit = {
    val deadline = 20.seconds.fromNow
    while (!condition) {
      assertTrue(deadline.hasTimeLeft, s"timed out waiting for $what")
      Thread.sleep(50)
    }
  }

  /**
   * Collects every status the source reports, unmerged. The listener runs on the client's threads,
   * so callers read and clear the buffer under the same lock.
   */
  private def statuses[A](source: StreamingDataSource[A]): ListBuffer[StreamStatus] = {
    val seen = ListBuffer[StreamStatus]()
    source.addListener(new UpdateListener[A] {
      override def dataUpdated(currentData: A): Unit = ()
      override def statusUpdated(status: StreamStatus): Unit = seen.synchronized(seen += status)
    }, coalesce = false)
    seen
  }

  /**
   * Activates all twelve sources and checks one value from the copied data in each. It then
   * rewrites one stream and waits for the change to reach a listener.
   */
  @Test def everySourceStreamsTheStandInsDataAndItsChanges(): Unit = {
    val c = client()
    val sources = Seq(c.atpPermissions, c.accountPermissions, c.accountDescriptions, c.instrumentPermissions, c.feedPermissions,
      c.marginCoefficients, c.manualLimits, c.positions, c.leverageRates, c.accountMetrics, c.accountSettings, c.crossRates)
    // Volatile because the listener writes it on another thread while await reads it.
    @volatile var heard: Option[AccountPermissionData] = None
    c.accountPermissions.addListener(new UpdateListener[AccountPermissionData] {
      override def dataUpdated(currentData: AccountPermissionData): Unit = heard = Some(currentData)
    }, coalesce = false)
    sources.foreach(_.activate())
    await("every source streaming")(sources.forall(_.status == Streaming))

    assertEquals(AccountPermissionLevel.ReadOnly, c.accountPermissions.currentData.permissionFor("bob", "ACC1"))
    assertTrue(c.atpPermissions.currentData.permissionsFor("alice").chooseBrokerAccount)
    assertEquals(Some("Main account"), c.accountDescriptions.currentData.descriptionFor("alice", "ACC1"))
    val instruments = c.instrumentPermissions.currentData
    assertEquals(TradingPermissionLevel.Short, instruments.tradingPermissionFor("alice", "ACC1", "AAPL.NASDAQ"))
    assertEquals(TradingPermissionLevel.None, instruments.tradingPermissionFor("bob", "ACC1", "AAPL.NASDAQ"))
    assertEquals(FeedPermissionLevel.View, instruments.feedPermissionFor("bob", "AAPL.NASDAQ"))
    assertEquals(Map("NASDAQ" -> MarketDataPermissionLevel.Realtime), c.feedPermissions.currentData.getResultUserPermissions("alice"))
    assertEquals(Some(BigDecimal("0.5")), c.marginCoefficients.currentData.coefficientsFor(Symbol("AAPL.NASDAQ")).negative)
    assertEquals(Some(BigDecimal(500)), c.manualLimits.currentData.limitsFor("ACC1", Symbol("AAPL.NASDAQ")).positive)
    assertEquals(BigDecimal(25000), c.positions.currentData.positionFor("ACC1", Currency("EUR")).value.value)
    assertEquals(Some(LeverageRates(3, BigDecimal("1.5"))), c.leverageRates.currentData.rateFor("ACC1", Symbol("AAPL.NASDAQ")))
    assertEquals(Some(BigDecimal(26800)), c.accountMetrics.currentData.metricsFor("ACC1").map(_.netAssetValue.value))
    assertEquals(Some(Set("eu")), c.accountSettings.currentData.settingsFor("ACC1").map(_.routingTags))
    assertEquals(Map("USD" -> BigDecimal("0.9")), c.crossRates.currentData.currencyRates)

    // The file now holds only bob's close_only record, so the listener must see his level change
    // from ReadOnly to CloseOnly.
    write("account_permissions", """{"$type":"account_permission","userId":"bob","accountId":"ACC1","permission":"close_only"}""")
    await("the change at the listener")(heard.exists(_.permissionFor("bob", "ACC1") == AccountPermissionLevel.CloseOnly))
  }

  @Test def aBurstOfUpdatesEndsAtItsLastValue(): Unit = {
    val positions = client().positions
    @volatile var heard: Option[PositionData] = None
    positions.addListener(new UpdateListener[PositionData] {
      override def dataUpdated(currentData: PositionData): Unit = heard = Some(currentData)
    }, coalesce = false)
    positions.activate()
    await("streaming")(positions.status == Streaming)
    // Kept so that each rewrite still carries the other positions; only MSFT.NASDAQ records are
    // added.
    val snapshot = Files.readAllLines(data.resolve("positions.jsonl")).asScala
    def msft(d: PositionData) = d.positionFor("ACC1", Symbol("MSFT.NASDAQ")).value.value
    for (burst <- Seq(1 to 200, 201 to 400, 401 to 600)) { // three, as a single burst may end in order by chance
      // Two hundred records for the same account and symbol, in rising order; $$ yields a literal
      // $ in the interpolated string. The last one (200 for the first burst) is the value the
      // source must end on.
      write("positions", snapshot ++ burst.map(v =>
        s"""{"$$type":"position","accountId":"ACC1","legalEntity":"LE1","value":"$v","symbolId":"MSFT.NASDAQ"}"""): _*)
      await(s"the value ${burst.last}")(heard.exists(msft(_) == burst.last))
      Thread.sleep(300) // an older answer applied late would land by now
      // After the wait, both the listener's last value and currentData must equal the burst's last
      // value.
      assertEquals((BigDecimal(burst.last), BigDecimal(burst.last)), (msft(heard.get), msft(positions.currentData)))
    }
  }

  @Test def aBrokenStreamComesBackWithTheNewSnapshot(): Unit = {
    val source = client().accountPermissions
    // Registered before activate() so that no status is missed.
    val seen = statuses(source)
    source.activate()
    await("streaming")(source.status == Streaming)
    backoffice.stop()
    // snapshotAvailable = true means the source still holds the data it streamed before the server
    // stopped.
    await("disconnected")(source.status == Disconnected(snapshotAvailable = true))
    // Written while the server is down, and the file now lacks bob's record. Bob falling to None
    // below shows the data was replaced by the new snapshot, not merged into the old one.
    write("account_permissions", """{"$type":"account_permission","userId":"alice","accountId":"ACC1","permission":"full_access"}""")
    // The same port, so the client's configured URL reaches the new server.
    backoffice = Backoffice.start(port, data)
    await("bob gone")(source.status == Streaming && source.currentData.permissionFor("bob", "ACC1") == AccountPermissionLevel.None)
    assertEquals(AccountPermissionLevel.Full, source.currentData.permissionFor("alice", "ACC1"))

    // Cleared so that the Disconnected awaited next comes from the bad record, not from the
    // restart above.
    seen.synchronized(seen.clear())
    // superuser is a value the test expects the stream to reject, which breaks the stream.
    write("account_permissions", """{"$type":"account_permission","userId":"bob","accountId":"ACC1","permission":"superuser"}""")
    await("the bad record breaks the stream")(seen.synchronized(seen.exists(_.isInstanceOf[Disconnected])))
    // With a valid record back in the file, the next reconnect (retried at the 200 ms restart
    // interval) reaches Streaming with bob at ReadOnly.
    write("account_permissions", """{"$type":"account_permission","userId":"bob","accountId":"ACC1","permission":"read_only"}""")
    await("reconnected")(source.status == Streaming && source.currentData.permissionFor("bob", "ACC1") == AccountPermissionLevel.ReadOnly)
  }

  @Test def aNewClientServesTheLastSnapshotWhileTheStandInIsDown(): Unit = {
    val first = client()
    // The first client streams positions and leaves its snapshot under dir/snapshots before it is
    // shut down.
    first.positions.activate()
    await("streaming")(first.positions.status == Streaming)
    first.shutdown()
    backoffice.stop()
    // activate() returns the source. The new client shares the data directory, so with the server
    // stopped it can only serve the snapshot left by the first client.
    val positions = client().positions.activate()
    await("the cached positions")(positions.initializedData.exists(_.positionFor("ACC1", Symbol("AAPL.NASDAQ")).value.value == 10))
    // The data came from the cache, not from a live stream.
    assertNotEquals(Streaming, positions.status)
  }

  @Test def requestsAnswerFromTheAccountsDataAndShutdownEndsTheClient(): Unit = {
    // Pool threads that exist before the client is built are excluded, so only pools started after
    // that point must end.
    def pools = Thread.getAllStackTraces.keySet.asScala.filter(_.getName.startsWith("ForkJoinPool-"))
    val otherPools = pools
    val c = client()
    def result[T](request: Request[T]): T = Await.result(request.future, 10.seconds)
    val summary = result(c.requestAccountSummary("ACC1", "EUR", None))
    assertEquals(Some(BigDecimal(26800)), summary.netAssetValue)
    assertEquals(Some(BigDecimal(450)), summary.moneyUsedForMargin)
    assertTrue(summary.entries.contains(AccountSummaryEntry.Currency("EUR", 25000, None)))
    // A session date changes the date in the answer but not its entries.
    val dated = result(c.requestAccountSummary("ACC1", "EUR", Some(new LocalDate(2024, 1, 2))))
    assertEquals(Some(new LocalDate(2024, 1, 2)), dated.sessionDate)
    assertEquals(summary.entries, dated.entries)

    val margin = result(c.requestTradeMargin("ACC1", "AAPL.NASDAQ", "EUR", -30, Some(200)))
    assertEquals((BigDecimal(3000), BigDecimal(1500)), (margin.margin, margin.marginDelta))
    // An unknown account fails the request's future, so Await.result throws with the server's
    // message.
    val failure = assertThrows(classOf[Exception], () => result(c.requestAccountSummary("NOPE", "EUR", None)))
    assertTrue(failure.getMessage.contains("Unknown account NOPE"), failure.getMessage)

    c.accountPermissions.activate()
    await("streaming")(c.accountPermissions.status == Streaming)
    // Removed so that stop() does not shut it down again.
    clients -= c
    c.shutdown()
    def clientThreads = Thread.getAllStackTraces.keySet.asScala.filter(_.getName.startsWith("backoffice-api-client"))
    // Shutdown counts as complete once no thread with the client's name prefix and no new ForkJoin
    // pool thread remains.
    await("the client's actor system and pool ended")(clientThreads.isEmpty && (pools -- otherPools).isEmpty)
  }

  @Test def jmxOperationsOfTheClientAndAStream(): Unit = {
    // Management is enabled with the id jmx-test, which appears in every bean's ObjectName below.
    val c = client("milaren.backoffice-client.management { enabled = true, id = jmx-test }")
    val source = c.accountPermissions
    val seen = statuses(source)
    source.activate()
    await("streaming")(source.status == Streaming)
    val server = ManagementFactory.getPlatformMBeanServer
    val stream = new ObjectName("eu.milaren.backoffice-client:id=jmx-test,itemType=stream,name=account-permissions")
    val clientBean = new ObjectName("eu.milaren.backoffice-client:id=jmx-test,itemType=client")
    // The bean may register after the stream starts, so the test polls for it.
    await("the stream bean")(server.isRegistered(stream))
    val query = server.invoke(stream, "queryAccountPermission", Array("bob", "ACC1"), Array("java.lang.String", "java.lang.String"))
    assertEquals("ReadOnly", query)
    def streamBean(name: String) = new ObjectName(s"eu.milaren.backoffice-client:id=jmx-test,itemType=stream,name=$name")
    val limitsAndFeed = Seq(c.manualLimits, c.feedPermissions)
    limitsAndFeed.foreach(_.activate())
    await("the limits and feed streams")(limitsAndFeed.forall(_.status == Streaming))
    // JMX signatures name each parameter's class; take(1) gives the one-parameter signature for
    // getResultUserPermissions.
    val strings = Array("java.lang.String", "java.lang.String")
    assertEquals("Negative: -100, Positive: 500, Mode: UpperCap",
      server.invoke(streamBean("manual-limits"), "querySymbolLimits", Array("ACC1", "AAPL.NASDAQ"), strings))
    assertEquals("""{"NASDAQ":"realtime"}""",
      server.invoke(streamBean("feed-permissions"), "getResultUserPermissions", Array("alice"), strings.take(1)))

    // Clears the seen statuses and triggers the operation. It then waits until a Disconnected has
    // been seen and the account permissions source is back to Streaming; reconnectAllStreams is
    // checked through this same source.
    def reconnects(bean: ObjectName, operation: String): Unit = {
      seen.synchronized(seen.clear())
      server.invoke(bean, operation, Array(), Array())
      await(s"$operation reconnects")(seen.synchronized(seen.exists(_.isInstanceOf[Disconnected])) && source.status == Streaming)
    }
    reconnects(stream, "reconnect")
    reconnects(clientBean, "reconnectAllStreams")

    // File.list returns null when the directory is absent, and Option turns that into no files.
    def snapshots = Option(dir.resolve("snapshots").toFile.list).toSeq.flatten.filter(_.contains("account_permissions"))
    // The test expects streaming account permissions to have left at least one snapshot file.
    assertFalse(snapshots.isEmpty)
    server.invoke(clientBean, "dropAllCache", Array(), Array())
    await("the cache dropped")(snapshots.isEmpty)
  }
}
