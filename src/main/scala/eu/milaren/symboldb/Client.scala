/*
 * Builds symbol database clients from the environment's configuration: either a long-lived
 * subscription that hands parsed entries to a listener, or a one-shot load returned as a Future.
 * Restriction values narrow which symbols are requested and are passed unchanged to the
 * implementation classes. Both paths first resolve settings through a per-instance config section
 * that falls back to the shared client section.
 */
package eu.milaren.symboldb

import com.google.gson.JsonObject
import com.google.gson.stream.JsonReader
import com.typesafe.config.{Config, ConfigFactory}
import com.typesafe.scalalogging.StrictLogging
import org.joda.time.Instant
import java.util.concurrent.TimeUnit

import eu.milaren.bootstrap.Environment
import eu.milaren.symboldb.impl.ClientImpl
import eu.milaren.symboldb.impl.loader.DefaultLoader

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.Duration

trait Subscription {
  def cancel(): Unit
}

sealed trait Restriction

object Restriction {
  case class SymbolId(id: String) extends Restriction

  case class SymbolType(name: String) extends Restriction

  case class Expired(expired: Boolean) extends Restriction
  /**
   * A plain function rather than a case class, so Active(true) builds Expired(false) and pattern
   * matches only ever see Expired.
   */
  def Active(active: Boolean) = new Expired(!active)

  case class FeedGateway(name: String) extends Restriction

  case class BrokerGateway(name: String) extends Restriction

  case class SymbolIdRegexp(regexp: String) extends Restriction

  case class IsNav(boolean: Boolean) extends Restriction

  case class To(date: Instant) extends Restriction

  case class From(date: Instant) extends Restriction
}

object Client extends StrictLogging {
  /**
   * Schedules are on by default, so this behaves the same as withSchedules.
   */
  def subscribe[T](environment: Environment, instance: String, listener: Listener[T], parse: (String, JsonObject) => T, restrictions: Restriction*): Subscription = {
    subscribe(environment, instance, listener, parse, withSchedules = true, restrictions: _*)
  }
  def withoutSchedules[T](environment: Environment, instance: String, listener: Listener[T], parse: (String, JsonObject) => T, restrictions: Restriction*): Subscription = {
    subscribe(environment, instance, listener, parse, withSchedules = false, restrictions: _*)
  }
  def withSchedules[T](environment: Environment, instance: String, listener: Listener[T], parse: (String, JsonObject) => T, restrictions: Restriction*): Subscription = {
    subscribe(environment, instance, listener, parse, withSchedules = true, restrictions: _*)
  }

  private def subscribe[T](
                            environment: Environment,
                            instance: String,
                            listener: Listener[T],
                            parse: (String, JsonObject) => T,
                            withSchedules: Boolean,
                            restrictions: Restriction*
                          ): Subscription = {
    val clientConfig = config(environment, instance)
    val url = clientConfig.getString("url")
    // Each of these keys is required: getDuration throws if the merged config lacks it.
    val connectTimeout = Duration.fromNanos(clientConfig.getDuration("connect-timeout", TimeUnit.NANOSECONDS))
    val requestTimeout = Duration.fromNanos(clientConfig.getDuration("request-timeout", TimeUnit.NANOSECONDS))
    val updateInterval = Duration.fromNanos(clientConfig.getDuration("update-interval", TimeUnit.NANOSECONDS))

    val result = new ClientImpl(
      environment, instance,
      url, connectTimeout,
      requestTimeout, updateInterval,
      listener, parse,
      withSchedules,
      restrictions
    )

    // If start throws, the half-started client is cancelled before the exception is rethrown, so
    // callers never receive a Subscription that failed to start.
    try {
      result.start()
      result
    } catch {
      case ex: Exception =>
        result.cancel()
        throw ex
    }
  }

  /**
   * Only connect-timeout is read here; the loader gets the whole merged config for its other
   * settings.
   */
  def load[T](environment: Environment, instance: String, method: String, restrictions: Restriction*)(parse: JsonReader => T)(implicit ec: ExecutionContext = ExecutionContext.Implicits.global): Future[T] = {
    val clientConfig = config(environment, instance)

    val connectTimeout = Duration.fromNanos(clientConfig.getDuration("connect-timeout", TimeUnit.NANOSECONDS))

    val loader = new DefaultLoader(clientConfig, method, connectTimeout, restrictions: _*)
    loader.load(parse)
  }

  private def config(environment: Environment, instance: String): Config = {
    // The instance name is spliced into a config path, so only lowercase letters, hyphen and space
    // are accepted; "live-eu" passes, while "Live" or "a.b" fails with IllegalArgumentException.
    require(
      instance.matches("[- _a-z]+"),
      s"Instance name $instance must not contain characters other than -, space or a-z"
    )

    val baseConfig = environment.config().getConfig("milaren.symboldb-client")
    (if (baseConfig.hasPath(s"instances.$instance")) {
      baseConfig.getConfig(s"instances.$instance")
    } else {
      ConfigFactory.empty()
    }).withFallback(baseConfig)
  }
}
