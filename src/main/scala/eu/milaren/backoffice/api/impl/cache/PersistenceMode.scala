/*
 * Describes how a cache persists its state: not at all, by periodic snapshots, by a message log,
 * or by both. The two snapshot cases carry an interval. The predicates let callers test for a kind
 * of persistence without matching each case. fromConfig only ever yields Disabled or Snapshot.
 */
package eu.milaren.backoffice.api.impl.cache

import java.util.concurrent.TimeUnit

import com.typesafe.config.Config

import scala.concurrent.duration.{Duration, FiniteDuration}

sealed trait PersistenceMode

sealed trait SnapshotInterval {
  def snapshotInterval: FiniteDuration
}

object PersistenceMode {

  case object Disabled extends PersistenceMode
  case class Snapshot(override val snapshotInterval: FiniteDuration) extends PersistenceMode with SnapshotInterval
  case object Messages extends PersistenceMode
  case class All(override val snapshotInterval: FiniteDuration) extends PersistenceMode with SnapshotInterval

  def persistMessages(pm: PersistenceMode): Boolean = pm match {
    case Messages => true
    case All(_) => true
    case _ => false
  }

  /**
   * True for Snapshot and All, the two cases that mix in SnapshotInterval.
   */
  def persistSnapshots(pm: PersistenceMode): Boolean = pm.isInstanceOf[SnapshotInterval]

  def fromConfig(config: Config): PersistenceMode = {
    if (config.getBoolean("enabled")) {
      // Uses the config's duration parsing, so a value such as "30s" becomes 30 seconds.
      val snapshotInterval = Duration.fromNanos(config.getDuration("snapshot-interval", TimeUnit.NANOSECONDS))
      PersistenceMode.Snapshot(snapshotInterval)
    } else
      PersistenceMode.Disabled
  }
}
