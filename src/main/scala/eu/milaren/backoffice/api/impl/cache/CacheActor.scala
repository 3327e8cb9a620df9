/*
 * Keeps an in-memory value of type T in an Akka persistent actor, folding Evt messages into it
 * through updateState and, depending on persistenceMode, journaling events and saving snapshots.
 * Recovery rebuilds lastState from a snapshot plus replayed events, then reports it to supervisor
 * as StateRestored, while commands work on the separate state field. Events are not journaled
 * while initializing is true, which only a SaveSnapshot command clears. A successful snapshot
 * copies state into lastState, answers the waiting requester and prunes older snapshots.
 */
package eu.milaren.backoffice.api.impl.cache

import akka.actor.{ActorRef, Cancellable}
import akka.persistence._
import com.typesafe.scalalogging.StrictLogging
import eu.milaren.backoffice.api.impl.cache.CacheActor._
import eu.milaren.monitor.client.{Indicator, IndicatorStatus}
import org.joda.time.{DateTime, DateTimeZone}

/**
  * Persistent actor that holds a cached state, applies events to it and persists events and snapshots
  * according to the persistence mode
  * @tparam T type of the cached state
  */
trait CacheActor[T] extends PersistentActor with StrictLogging {

  protected def updateState(s:T, event: Evt):T

  var lastState:T
  var lastStateTimestamp:Option[Long] = None
  var state:T
  val id:String
  val supervisor:ActorRef
  val persistenceMode:PersistenceMode
  val cacheIndicator:Option[Indicator]
  var snapshotSaving:Option[ActorRef]=Option.empty
  var snapshotTimer:Option[Cancellable]=None
  override def persistenceId: String = id
  /**
   * While true, events change state only in memory, even in a persisting mode.
   */
  var initializing=true
  val recoveryStrategy:Recovery

  override def receiveRecover: Receive = {
    case event:Evt =>
      logger.trace(s"Event recover $event")
      lastState = updateState(lastState, event)
    case SnapshotOffer(metadata, snapshot)=>
      logger.trace(s"Snapshot offer: $snapshot")
      lastState = snapshot.asInstanceOf[T]
      lastStateTimestamp=Some(metadata.timestamp)
    case RecoveryCompleted =>
      logger.trace("Recovery completed")
      persistenceMode match {
        case interval: SnapshotInterval =>
          // Starts only after recovery and sends ForceSnapshot to self every interval, until postStop.
          snapshotTimer = Some(context.system.scheduler.schedule(interval.snapshotInterval, interval.snapshotInterval, self, ForceSnapshot)(context.dispatcher))
        case _=>
      }
      // When no snapshot was offered, the timestamp sent is the current time.
      supervisor ! StateRestored(lastStateTimestamp.getOrElse(System.currentTimeMillis), lastState)
  }

  override def receiveCommand: Receive = {
    case event: Evt if PersistenceMode.persistMessages(persistenceMode) && !initializing =>
      // Captured now because the persist handler runs later, when sender() may belong to another
      // message.
      val s=sender()
      persist(event) { evt =>
        state = updateState(state, evt)
        s ! state
        context.system.eventStream.publish(evt)
      }
    case event:Evt=>
      state = updateState(state,event)
      sender() ! state
    case SaveSnapshotSuccess(metadata)=>
      logger.trace("Snapshot saving success")
      lastState=state
      lastStateTimestamp = Some(metadata.timestamp)
      snapshotSaving.foreach(_ ! state)
      snapshotSaving=None
      // Deletes snapshots at least one second older than this one, up to its sequence number, so
      // the new snapshot itself survives. For example, a snapshot at timestamp 50000 removes those
      // up to 49000.
      deleteSnapshots(SnapshotSelectionCriteria(minTimestamp = 0, maxTimestamp = metadata.timestamp-1000, minSequenceNr = 0, maxSequenceNr = metadata.sequenceNr))
      cacheIndicator.foreach(_.setStatus(IndicatorStatus.OK, "OK",
        s"Last snapshot was saved at ${new DateTime(metadata.timestamp, DateTimeZone.UTC).toString()}", "OK"))
    case SaveSnapshotFailure(_,reason)=>
      logger.trace(s"Snapshot saving failure $reason")
      snapshotSaving.foreach(_ ! reason)
      snapshotSaving=None
      cacheIndicator.foreach(_.setStatus(IndicatorStatus.WARN, "Error",
        s"Can't save snapshot, because $reason", "Error"))
    case SaveSnapshot if PersistenceMode.persistSnapshots(persistenceMode)=>
      logger.trace("Snapshot saving")
      // The success or failure handler replies to this requester; only one requester is held at a
      // time.
      snapshotSaving=Some(sender())
      initializing=false
      saveSnapshot(state)
    case SaveSnapshot =>
      logger.warn("Tried to save snapshot within no-snapshot configuration")
      initializing=false
      sender ! state

    // Unlike SaveSnapshot, this records no requester and leaves initializing unchanged, though the
    // result still arrives as SaveSnapshotSuccess or SaveSnapshotFailure.
    case ForceSnapshot =>
      logger.trace("Force snapshot initialization")
      saveSnapshot(state)

    // A new stream starts from empty data, so entries missing from its snapshot do not survive.
    case Reset(empty) =>
      state = empty.asInstanceOf[T]

    case Cleanup =>
      cacheIndicator.foreach(_.setStatus(IndicatorStatus.OK, "Empty", "Cache was manually cleaned up", "OK"))
      removeCache()

  }

  override def recovery: Recovery = recoveryStrategy

  override def postStop(): Unit = {
    snapshotTimer.foreach(_.cancel())
    super.postStop()
  }

  override def onRecoveryFailure(cause: Throwable, event: Option[Any]): Unit = {
    logger.error("Recovery failure",cause)
    // Only the supervisor is told here; Akka stops the actor after this callback.
    supervisor ! RecoveryError
  }

  /**
   * Matches every snapshot of this persistenceId; journaled events and the in-memory state are
   * left untouched.
   */
  private def removeCache(): Unit = {
    logger.trace("Flushing all cache for "+id)
    deleteSnapshots(SnapshotSelectionCriteria(maxTimestamp = java.lang.Long.MAX_VALUE,maxSequenceNr = java.lang.Long.MAX_VALUE,minTimestamp = 0,minSequenceNr = 0))
  }
}

object CacheActor {
  sealed trait Cmd
  case object SaveSnapshot extends Cmd
  case object ForceSnapshot extends Cmd
  case object Cleanup extends Cmd
  case class Reset(empty: Any) extends Cmd
  case class StateRestored[T](timestamp:Long,state:T)
  case object RecoveryError
  trait Evt extends Serializable
}
