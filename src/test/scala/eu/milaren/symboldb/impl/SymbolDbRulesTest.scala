/*
 * Checks two internal rules of the symbol DB client. buildRequest must join restrictions of one
 * kind into one query parameter: ids and types are joined with commas, Active and Expired both go
 * into symbolStatus, and From and To become UTC dates. Cache must keep incremental updates in
 * separate files once the snapshot exceeds the merge threshold, and must still apply removals when
 * the cache is read back.
 */
package eu.milaren.symboldb.impl

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import com.google.gson.JsonParser
import com.typesafe.config.ConfigFactory
import eu.milaren.bootstrap.Environment
import eu.milaren.symboldb.Restriction._
import org.apache.http.client.utils.URLEncodedUtils
import org.joda.time.{DateTime, DateTimeZone}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._
import scala.concurrent.duration._

class SymbolDbRulesTest {
  @Test
  def restrictionsOfOneKindAreJoinedIntoOneParameter(): Unit = {
    // At 23:30 UTC the UTC date is still 2026-03-04, and a day later is 2026-03-05, which is what
    // from and to must show.
    val evening = new DateTime(2026, 3, 4, 23, 30, DateTimeZone.UTC).toInstant
    val loader = new Loader {}
    val uri = loader.buildRequest("http://localhost/api/v1.0/snapshot", 1.second, SymbolId("A"), SymbolId("B/C"),
      SymbolType("STOCK"), Active(true), Expired(true), FeedGateway("F"), BrokerGateway("P"), SymbolIdRegexp("A.*"),
      IsNav(false), From(evening), To(evening.plus(86400000L))).build().getURI
    // The URI is already built at this point, so shutting the loader down here does not affect the
    // assertions.
    loader.shutdown()
    assertEquals(Map("symbolIds" -> "A,B/C", "symbolTypes" -> "STOCK", "symbolStatus" -> "active,expired", "feedProviders" -> "F",
      "brokerProviders" -> "P", "symbolId_regexp" -> "A.*", "isNav" -> "false", "from" -> "2026-03-04", "to" -> "2026-03-05"),
      URLEncodedUtils.parse(uri, UTF_8).asScala.map(p => p.getName -> p.getValue).toMap)
  }

  @Test
  def updatesGoToANewFileOverTheMergeThresholdAndKeepRemovals(): Unit = {
    // stored uncompressed, the snapshot is over the threshold and each update under it
    val environment = Environment("symboldb-test", ConfigFactory.parseString(
      s"""milaren.environment.data-dir = "${Files.createTempDirectory("symboldb-cache")}"
         |milaren.symboldb-client { compression-level = 0, cache-merge-threshold = 2000 }""".stripMargin
    ).withFallback(ConfigFactory.load()))
    // Each call builds a new Cache on the same environment and name. This lets the last assertion
    // read back only what the first cache left on disk.
    def cache() = new Cache[String](environment, "test", "http://localhost/api/v1.0/snapshot", (_, json) => json.get("name").getAsString, Nil)
    def symbol(name: String, pad: Int = 0) = JsonParser.parseString(s"""{"name": "$name", "pad": "${"x" * pad}"}""").getAsJsonObject
    val current = cache()
    current.init()
    // The callback fills a new writer, and whatever finish returns is handed to replaceSnapshot or
    // mergeIncremental.
    def update(write: CacheUpdateWriter => Unit) = { val writer = current.newUpdate(); write(writer); writer.finish() }

    // With compression-level 0, a's 3000-character pad alone puts the snapshot over the 2000
    // threshold.
    current.replaceSnapshot(update { writer => Seq("a" -> 3000, "b" -> 0, "c" -> 0).foreach { case (name, pad) => writer.updatedSymbol(name, symbol(name, pad)) } })
    current.mergeIncremental(update(_.updatedSymbol("b", symbol("b2"))))
    current.mergeIncremental(update { writer => writer.removedSymbol("a"); writer.updatedSymbol("c", symbol("c2")) })

    // Only cache-update-1.zip is expected: the first update starts a new file next to the large
    // snapshot, and the second does not create cache-update-2.zip.
    assertEquals(Seq(true, false), Seq(1, 2).map(n => Files.exists(current.cacheDir.resolve(s"cache-update-$n.zip"))))
    // After reading back, a is gone and b and c hold their updated names, so the removal in the
    // later update was kept.
    assertEquals(Map("b" -> Right("b2"), "c" -> Right("c2")), cache().init().get)
  }
}
