/*
 * Supervises one child cache actor that the supplied props factory builds, and restarts it
 * whenever it fails to recover or stops. InitCache starts a child with full recovery and arms a
 * timer, and the first StateRestored passes to whoever sent InitCache last. After that, events and
 * commands go straight to the child. When the child terminates, replacement children move through
 * full, snapshot-only and then no recovery. Messages that arrive while a replacement recovers are
 * stashed.
 */
package eu.milaren.backoffice.api.impl.cache

import akka.actor.{Actor, ActorRef, Cancellable, PoisonPill, Props, Stash, Terminated}
import akka.persistence.{Recovery, SnapshotSelectionCriteria}
import com.typesafe.scalalogging.StrictLogging
import eu.milaren.backoffice.api.impl.cache.CacheActor.{Cmd, Evt, RecoveryError, StateRestored}
import eu.milaren.monitor.client.Indicator

import scala.concurrent.duration._

/**
 * The factory gets the id, this supervisor's own ref, the indicator and the recovery mode for each
 * child it builds.
 */
class CacheSupervisorActor(
                            id: String,
                            indicator: Option[Indicator],
                            props: (String, ActorRef, Option[Indicator], Recovery) => Props)
    extends Actor with Stash with StrictLogging {
  import CacheSupervisorActor._
  import context.dispatcher

  override def receive: Receive = {
    case InitCache =>
      val cacheStorage = context.actorOf(props(id, self, indicator, Recovery()))
      // Recovery must finish within 30 seconds, otherwise RecoveryError is raised
      val cancellable = context.system.scheduler
        .scheduleOnce(30.seconds, context.self, RecoveryError)
      context.become(initializing(cacheStorage, sender(), 0, cancellable))
  }

  private def initializing(
                            storage: ActorRef,
                            initializer: ActorRef,
                            recoverAttempts: Int,
                            timeoutTimer: Cancellable)
      : Receive = {
    case InitCache =>
      // A repeated InitCache only changes who gets StateRestored and starts no second child.
      context.become(initializing(storage, sender(), recoverAttempts, timeoutTimer))
    case evt: StateRestored[_] =>
      timeoutTimer.cancel()
      initializer ! evt
      // Watching begins only after a restore, so a child that dies during the first recovery is
      // replaced only through the timeout.
      context.watch(storage)
      context.become(initialized(storage))
    case evt: Evt =>
      storage forward evt
    case RecoveryError =>
      timeoutTimer.cancel()
      storage ! PoisonPill
      logger.error("Failed to recover from cache. Trying to recover from snapshot")

      // Traced: the first timeout has recoverAttempts 0, so it gets full recovery again; the
      // second gets snapshot only, and the third and later get none.
      val cacheStorage = context.actorOf(props(id, self, indicator, recoveryStrategy(recoverAttempts)))
      val cancellable = context.system.scheduler
        .scheduleOnce(30.seconds, context.self, RecoveryError)
      context.become(initializing(cacheStorage, initializer, recoverAttempts + 1, cancellable))
  }

  private def initialized(storage: ActorRef): Receive = {
    case evt: Evt =>
      storage.forward(evt)
    case cmd: Cmd =>
      storage.forward(cmd)
    case Terminated(actor) =>
      context.unwatch(actor)
      val cacheStorage = context.actorOf(
          props(id, self, indicator, recoveryStrategy(0)))
      context.watch(cacheStorage)
      // The count starts at 1 because this restart already used strategy 0, so the next death
      // brings snapshot only.
      context.become(recovery(cacheStorage, recoverAttempts = 1))
  }

  private def recovery(storage: ActorRef, recoverAttempts: Int): Receive = {
    case _: StateRestored[_] =>
      context.become(initialized(storage))
      // Unstashing after become replays the stashed messages, in order, into the initialized
      // behaviour for the new child; this StateRestored goes to no initializer.
      unstashAll()
    case _: Evt | _: Cmd =>
      stash()
    case Terminated(actor) =>
      context.unwatch(actor)
      val cacheStorage = context.actorOf(
          props(id, self, indicator, recoveryStrategy(recoverAttempts)))
      context.watch(cacheStorage)
      // Each further restart moves one step on: snapshot only, then no recovery at all.
      context.become(recovery(cacheStorage, recoverAttempts + 1))
  }

  // Full recovery first, then snapshot only, then no recovery at all
  private def recoveryStrategy(attempts: Int): Recovery =
    if (attempts == 0)
      Recovery()
    else if (attempts == 1)
      // Loads the latest snapshot but replays no journal events.
      Recovery(fromSnapshot = SnapshotSelectionCriteria.Latest, replayMax = 0)
    else
      // Any count of 2 or more lands here.
      Recovery.none
}

object CacheSupervisorActor {

  def props(
      id:String,
      indicator: Option[Indicator],
      props:(String, ActorRef, Option[Indicator], Recovery)=>Props):Props =
    // The factory is captured in the closure and not called until the actor is created.
    Props(new CacheSupervisorActor(id, indicator, props))

  case object InitCache

}
