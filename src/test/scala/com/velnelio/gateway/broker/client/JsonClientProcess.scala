package com.velnelio.gateway.broker.client

import java.io.{File, PrintStream}
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import scala.io.Source
import spray.json._

/**
 * Runs the JSON client as a user does (`Main json [url]` in its own JVM on the test classpath): commands go to its stdin,
 * JSON events are read from its stdout, its log is appended to target/json-client.log.
 */
class JsonClientProcess(url: String*) extends AutoCloseable {
  private val classPath = sys.props.getOrElse("surefire.test.class.path", sys.props("java.class.path"))
  private val process = new ProcessBuilder(
    (Seq(s"${sys.props("java.home")}/bin/java", "-cp", classPath, "com.velnelio.gateway.broker.client.Main", "json") ++ url): _*)
    .redirectError(ProcessBuilder.Redirect.appendTo(new File("target/json-client.log")))
    .start()
  private val stdin = new PrintStream(process.getOutputStream, true, "UTF-8")
  private val events = new LinkedBlockingQueue[JsObject]()

  private val reader = new Thread(new Runnable {
    override def run(): Unit = Source.fromInputStream(process.getInputStream, "UTF-8").getLines()
      .foreach(line => events.put(line.parseJson.asJsObject))
  })
  reader.setDaemon(true)
  reader.start()

  def send(command: String): Unit = stdin.println(command)

  /** Skips events until one named `event` whose fields include `fields`; fails after 15 s. */
  def await(event: String, fields: (String, JsValue)*): JsObject = {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15)
    var seen = Vector.empty[JsObject]
    while (System.nanoTime() < deadline) {
      val next = events.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)
      if (next != null && next.fields.get("event").contains(JsString(event)) && fields.forall(f => next.fields.get(f._1).contains(f._2)))
        return next
      if (next != null) seen :+= next
    }
    throw new AssertionError(s"No $event event with $fields; got:\n${seen.mkString("\n")}")
  }

  /** Closes stdin when asked, then waits for the exit code. */
  def exitCode(closeInput: Boolean): Int = {
    if (closeInput) stdin.close()
    if (process.waitFor(15, TimeUnit.SECONDS)) process.exitValue() else -1
  }

  override def close(): Unit = process.destroyForcibly()
}

object JsonClientProcess {
  /** Runs `test` against a new JSON client started with `url`, and ends the client after it. */
  def run(url: String*)(test: JsonClientProcess => Unit): Unit = {
    val client = new JsonClientProcess(url: _*)
    try test(client) finally client.close()
  }
}
