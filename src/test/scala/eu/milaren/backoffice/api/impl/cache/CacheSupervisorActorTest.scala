/*
 * Checks how CacheSupervisorActor handles its cache actor in three cases: it falls back to a
 * snapshot when full recovery keeps failing, it ends up without recovery when caches keep
 * stopping, and it sends no timed snapshots once it is stopped. Each test builds its own actor
 * system. Each passes the supervisor a factory from id, supervisor, indicator and Recovery to
 * Props: either AccountPermissionsCacheActor.props with a cache config, or a small hand-written
 * actor that reports or stops as the case needs. Every test awaits the answer to InitCache before
 * going on.
 */
package eu.milaren.backoffice.api.impl.cache

import java.nio.file.Files

import akka.actor.{Actor, ActorRef, ActorSystem, DeadLetter, Props}
import akka.pattern.ask
import akka.persistence.Recovery
import akka.util.Timeout
import com.typesafe.config.ConfigFactory
import eu.milaren.backoffice.api.impl.cache.CacheActor.{Cleanup, ForceSnapshot, RecoveryError, SaveSnapshot, StateRestored}
import eu.milaren.backoffice.api.impl.cache.CacheSupervisorActor.InitCache
import eu.milaren.backoffice.api.impl.cache.impl.AccountPermissionsCacheActor
import eu.milaren.backoffice.api.impl.cache.impl.AccountPermissionsCacheActor.SetPermission
import eu.milaren.backoffice.api.model.permissions.{AccountPermissionData, AccountPermissionLevel}
import eu.milaren.monitor.client.Indicator
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.Await
import scala.concurrent.duration._

class CacheSupervisorActorTest {
  @Test def afterTwoFailedFullRecoveriesTheLatestSnapshotIsRestored(): Unit = {
    // The snapshot store uses a new temporary directory, so the only snapshot there is the one
    // saved below.
    val system = ActorSystem("supervisor", ConfigFactory.parseString(
      s"""akka.persistence.snapshot-store.local.dir = "${Files.createTempDirectory("snapshots")}"""")
      .withFallback(ConfigFactory.load().getConfig("milaren.backoffice-client")))
    implicit val timeout: Timeout = Timeout(10.seconds)
    def result(f: scala.concurrent.Future[Any]) = Await.result(f, 10.seconds)
    try {
      // snapshot-interval 1h keeps timed snapshots out of the test, so SaveSnapshot writes the
      // only one. The trailing _ leaves the remaining props parameters open as a factory.
      val cache = AccountPermissionsCacheActor.props(ConfigFactory.parseString("enabled = true, snapshot-interval = 1h")) _
      val first = system.actorOf(CacheSupervisorActor.props("permissions", None, cache))
      result(first ? InitCache)
      result(first ? SetPermission("bob", "A", AccountPermissionLevel.Full))
      result(first ? SaveSnapshot)
      system.stop(first)

      // Recovery() is full recovery. Every cache built for it reports RecoveryError at once and
      // does nothing more, so InitCache can only be answered after the supervisor builds a cache
      // with another Recovery, which gets the real actor.
      val failingFullRecovery = (id: String, supervisor: ActorRef, indicator: Option[Indicator], recovery: Recovery) =>
        if (recovery == Recovery()) Props(new Actor {
          supervisor ! RecoveryError
          def receive: Receive = Actor.emptyBehavior
        }) else cache(id, supervisor, indicator, recovery)
      val second = system.actorOf(CacheSupervisorActor.props("permissions", None, failingFullRecovery))
      // The reply must carry the state from the snapshot, including bob's Full permission.
      val restored = result(second ? InitCache).asInstanceOf[StateRestored[AccountPermissionData]]
      assertEquals(AccountPermissionLevel.Full, restored.state.permissionFor("bob", "A"))
    } finally system.terminate()
  }

  @Test def aStorageThatKeepsStoppingEndsWithoutRecovery(): Unit = {
    // No persistence settings, as none of the actors here store anything.
    val system = ActorSystem("stopping")
    implicit val timeout: Timeout = Timeout(10.seconds)
    try {
      val created = new java.util.concurrent.atomic.AtomicInteger
      // The first cache built reports its state. Each later one stops itself at once unless it was
      // built with Recovery.none. Each answers SaveSnapshot with the Recovery it was built with.
      val stopping = (id: String, supervisor: ActorRef, indicator: Option[Indicator], recovery: Recovery) => Props(new Actor {
        if (created.getAndIncrement() == 0 || recovery == Recovery.none) supervisor ! StateRestored(0L, recovery)
        else context.stop(self)
        def receive: Receive = {
          case Cleanup => context.stop(self)
          case SaveSnapshot => sender() ! recovery
        }
      })
      val supervisor = system.actorOf(CacheSupervisorActor.props("stopping", None, stopping))
      Await.result(supervisor ? InitCache, 10.seconds)
      // Stops the first cache, so the supervisor must build replacements, which keep stopping.
      supervisor ! Cleanup
      // Waits until at least one replacement has been built.
      while (created.get < 2) Thread.sleep(10)
      // The reply names the Recovery of the cache now running, which the test expects to be
      // Recovery.none.
      assertEquals(Recovery.none, Await.result(supervisor ? SaveSnapshot, 10.seconds))
    } finally system.terminate()
  }

  @Test def aStoppedCacheTakesNoMoreIntervalSnapshots(): Unit = {
    val system = ActorSystem("interval", ConfigFactory.parseString(
      s"""akka.persistence.snapshot-store.local.dir = "${Files.createTempDirectory("snapshots")}"""")
      .withFallback(ConfigFactory.load().getConfig("milaren.backoffice-client")))
    implicit val timeout: Timeout = Timeout(10.seconds)
    try {
      // With a 50 ms interval, a timer that outlived the supervisor would send ForceSnapshot about
      // ten times during the 500 ms wait below.
      val cache = AccountPermissionsCacheActor.props(ConfigFactory.parseString("enabled = true, snapshot-interval = 50ms")) _
      val supervisor = system.actorOf(CacheSupervisorActor.props("interval", None, cache))
      Await.result(supervisor ? InitCache, 10.seconds)
      val lost = new java.util.concurrent.atomic.AtomicInteger
      // Counts the ForceSnapshot messages that reach no live actor.
      system.eventStream.subscribe(system.actorOf(Props(new Actor {
        def receive: Receive = { case DeadLetter(ForceSnapshot, _, _) => lost.incrementAndGet() }
      })), classOf[DeadLetter])
      system.stop(supervisor)
      // Long enough for several intervals to pass after the stop.
      Thread.sleep(500)
      assertEquals(0, lost.get)
    } finally system.terminate()
  }
}
