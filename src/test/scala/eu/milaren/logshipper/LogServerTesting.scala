package eu.milaren.logshipper

import java.io.File
import java.nio.file.{Files, Path}

import com.typesafe.config.ConfigFactory
import eu.milaren.bootstrap.Environment
import org.junit.jupiter.api.Assertions.fail

import scala.collection.JavaConverters._

/** What the tests of the log shipper and the order-DB log share: settings, waiting, the log stand-in's records. */
object LogServerTesting {
  /** Needs the SRV records of stubs/dns/dnsmasq.conf (the tests run under stubs/dns/with-dns). */
  val LogsAddress = "logs.test"
  val LogsPort = 15003

  def environment(settings: String = ""): Environment = Environment("test", ConfigFactory.parseString(
    s"""milaren.environment.data-dir = "${Files.createTempDirectory("data")}"
       |milaren.logshipper-client.network.reconnect-interval = 200ms
       |$settings""".stripMargin).withFallback(ConfigFactory.load()))

  def eventually(condition: => Boolean, what: => String): Unit = {
    val end = System.currentTimeMillis + 20000
    while (!condition)
      if (System.currentTimeMillis > end) fail(s"Timed out: $what") else Thread.sleep(50)
  }

  /** The records the log stand-in kept in `folder`, without their positions. */
  def received(folder: Path): Seq[String] = {
    val log = new File(folder.toFile, "received.log")
    if (log.exists) Files.readAllLines(log.toPath).asScala.map(_.split(" ", 2)(1)) else Seq.empty
  }
}
