/*
 * Drives Client against the SymbolDb stub, which serves the JSON files kept in dataDir. Building
 * environment reads db.port, so the stub starts on a free port, given as 0, before any file is
 * written. The tests then rewrite symbols.json to change what the server answers. The listener
 * puts each callback into changes, and next() takes one entry with a 10-second timeout. Every
 * subscription made through subscribe is cancelled after each test, and the stub is stopped.
 */
package eu.milaren.symboldb

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.time.{LocalDate, ZoneOffset}
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import com.google.gson.{JsonObject, JsonParser}
import com.typesafe.config.ConfigFactory
import eu.milaren.bootstrap.Environment
import eu.milaren.symboldb.Restriction._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}
import stubs.symboldb.SymbolDb

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

class SymbolDbClientTest {
  /**
   * Each symbol id maps to Left when the symbol is reported invalid, or to Right with the parsed
   * object.
   */
  type Symbols = Map[String, Either[String, JsonObject]]

  private val dataDir = Files.createTempDirectory("symboldb-data")
  private val environment = Environment("symboldb-test", ConfigFactory.parseString(
    s"""milaren.environment.data-dir = "${Files.createTempDirectory("symboldb-env")}"
       |milaren.symboldb-client { url = "http://localhost:${db.port}", update-interval = 200ms }""".stripMargin
  ).withFallback(ConfigFactory.load()))
  private lazy val db = SymbolDb.start(0, dataDir)
  /**
   * Every subscription is recorded here so that stop() can cancel it, even when an assertion fails
   * first.
   */
  private var subscriptions = List.empty[Subscription]
  /**
   * Each entry holds the created, updated and removed parts of one callback, in that order.
   */
  private val changes = new LinkedBlockingQueue[(Symbols, Symbols, Set[String])]
  private val listener = new Listener[JsonObject] {
    override def symbolsChanged(created: Symbols, updated: Symbols, removed: Set[String]): Unit =
      changes.put((created, updated, removed))
  }
  // a symbol without a name is rejected
  private val parse = (id: String, json: JsonObject) => { json.get("name").getAsString; json }

  // "day" has a session today, "old" lies outside the client's ten days and is asked for by id
  private val today = LocalDate.now.atStartOfDay(ZoneOffset.UTC).toEpochSecond
  // "day" runs from today's UTC midnight to a day later, which keeps it current whenever the test
  // runs.
  write("schedules.json",
    s"""[{"_id": "day", "stop": ${today + 86400}, "intervals": [{"feed": true, "sessionDate": "${LocalDate.now}", "start": $today,
       |  "type": "MAIN_SESSION"}]},
       | {"_id": "old", "stop": 86400, "intervals": [{"feed": false, "sessionDate": "1970-01-01", "start": 0, "type": "OFFLINE"}]}]""".stripMargin)

  private def write(file: String, text: String): Unit = Files.write(dataDir.resolve(file), text.getBytes(UTF_8))

  private def symbols(symbols: (String, String)*): Unit =
    // Every symbol starts with scheduleId "day", and fields are written after it. B supplies a
    // second scheduleId, and the test expects that later value, "old", to apply. For example,
    // ("A", `, "name": "a"`) becomes "A": {"scheduleId": "day", "name": "a"}.
    write("symbols.json", symbols.map { case (id, fields) => s""""$id": {"scheduleId": "day"$fields}""" }.mkString("{", ",", "}"))

  private def next() = {
    val change = changes.poll(10, TimeUnit.SECONDS)
    // A null from poll means no callback arrived within 10 seconds.
    assertNotNull(change, "no change reported")
    change
  }

  /**
   * Both variants subscribe under the name "test". The failing-listener test uses its own name,
   * "failing".
   */
  private def subscribe(schedules: Boolean, restrictions: Restriction*) = {
    val subscription =
      if (schedules) Client.subscribe(environment, "test", listener, parse, restrictions: _*)
      else Client.withoutSchedules(environment, "test", listener, parse, restrictions: _*)
    subscriptions ::= subscription
    subscription
  }

  @AfterEach
  def stop(): Unit = {
    subscriptions.foreach(_.cancel())
    db.stop()
  }

  @Test
  def subscribeDeliversTheSnapshotWithSchedulesThenEachChange(): Unit = {
    // C has no name, so parse throws for it and C must be reported as invalid rather than being
    // dropped.
    symbols("A" -> """, "name": "a"""", "B" -> """, "name": "b", "scheduleId": "old"""", "C" -> "")
    subscribe(schedules = true)
    val (created, updated, removed) = next()
    assertEquals(Set("A", "B", "C"), created.keySet)
    assertEquals("day", created("A").right.get.getAsJsonObject("schedule").get("_id").getAsString)
    assertEquals("old", created("B").right.get.getAsJsonObject("schedule").get("_id").getAsString)
    assertTrue(created("C").isLeft, "the symbol that parse rejects is reported invalid")
    assertEquals((Map.empty, Set.empty), (updated, removed))

    // A changes and D appears, while B is left out and must show up as removed. C is unchanged and
    // must not be reported at all.
    symbols("A" -> """, "name": "a2"""", "C" -> "", "D" -> """, "name": "d"""")
    val (created2, updated2, removed2) = next()
    assertEquals((Set("D"), Set("A"), Set("B")), (created2.keySet, updated2.keySet, removed2))
    assertEquals("a2", updated2("A").right.get.get("name").getAsString)
  }

  @Test
  def restrictionsNarrowWhatArrives(): Unit = {
    val yesterday = LocalDate.now.minusDays(1)
    symbols("A" -> """, "name": "a", "symbolType": "STOCK"""",
      "B" -> s""", "name": "b", "symbolType": "STOCK", "expiration": "$yesterday"""",
      "C" -> """, "name": "c", "symbolType": "FUTURE"""", "D" -> """, "name": "d", "symbolType": "STOCK"""")
    // Only A passes every restriction: B expired yesterday, C is a FUTURE and D is not among the
    // ids.
    subscribe(schedules = true, SymbolId("A"), SymbolId("B"), SymbolId("C"), SymbolType("STOCK"), Active(true))
    assertEquals(Set("A"), next()._1.keySet)
  }

  @Test
  def withoutSchedulesDeliversBareSymbolsAndCancelStopsPolling(): Unit = {
    symbols("A" -> """, "name": "a"""")
    val subscription = subscribe(schedules = false)
    assertFalse(next()._1("A").right.get.has("schedule"))
    subscription.cancel()
    symbols("A" -> """, "name": "a2"""")
    // The update interval is 200 ms, so a second without a callback shows that the cancelled
    // subscription no longer polls.
    assertNull(changes.poll(1, TimeUnit.SECONDS))
  }

  @Test
  def aNewSubscriptionStartsFromTheDiskCacheAndContinues(): Unit = {
    // The non-ASCII name checks that the text survives both the HTTP answer and the disk cache
    // unchanged.
    symbols("A" -> """, "name": "Zürich"""", "B" -> """, "name": "b"""")
    val first = subscribe(schedules = true)
    next()
    symbols("A" -> """, "name": "Zürich"""")
    assertEquals(Set("B"), next()._3)
    first.cancel()
    // The port is kept so that the restarted server answers at the URL already set in environment.
    val port = db.port
    db.stop()

    // The server is down, so the first callback of this subscription can come only from the disk
    // cache, which already lacks B.
    subscribe(schedules = true)
    val (cached, _, _) = next()
    assertEquals(Set("A"), cached.keySet)
    assertEquals("Zürich", cached("A").right.get.get("name").getAsString)

    symbols("A" -> """, "name": "Genève"""")
    val restarted = SymbolDb.start(port, dataDir)
    // After the restart, the new name arrives as an update to A rather than as a new symbol.
    try assertEquals("Genève", next()._2("A").right.get.get("name").getAsString)
    finally restarted.stop()
  }

  @Test
  def aListenerErrorCancelsTheClientAndFreesItsName(): Unit = {
    symbols("A" -> """, "name": "a"""")
    // This listener forwards each change to the shared queue and then throws, so next() still sees
    // the first delivery.
    Client.subscribe(environment, "failing", new Listener[JsonObject] {
      override def symbolsChanged(created: Symbols, updated: Symbols, removed: Set[String]): Unit = {
        listener.symbolsChanged(created, updated, removed)
        throw new AssertionError("listener failed")
      }
    }, parse)
    next()
    val deadline = System.currentTimeMillis + 5000
    // Subscribing under the same name is retried every 50 ms for up to 5 seconds. Each failed
    // attempt means the cancelled client still holds "failing", and the subscription that finally
    // succeeds is recorded so it is cancelled afterwards.
    while (Try(subscriptions ::= Client.subscribe(environment, "failing", listener, parse)).isFailure) {
      assertTrue(System.currentTimeMillis < deadline, "the cancelled client keeps its name")
      Thread.sleep(50)
    }
  }

  @Test
  def loadParsesTheAnswerOfAMethodAndFailsForAnUnknownOne(): Unit = {
    symbols("A" -> """, "symbolType": "STOCK"""", "B" -> """, "symbolType": "FUTURE"""")
    // The reader is parsed as one object whose keys are the symbol ids, and the call waits up to
    // 10 seconds for the answer.
    def load(method: String) = Await.result(Client.load(environment, "test", method, SymbolType("FUTURE")) {
      reader => JsonParser.parseReader(reader).getAsJsonObject.keySet.asScala.toSet
    }, 10.seconds)
    assertEquals(Set("B"), load("symbols"))
    // For an unknown method the future fails, and Await.result rethrows that failure.
    assertThrows(classOf[Exception], () => load("unknown"))
  }
}
