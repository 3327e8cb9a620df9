/*
 * Keeps an immutable snapshot of positions, per account and per legal entity, each keyed by asset.
 * Lookups of missing entries give a zero position stamped with the snapshot timestamp. setPosition
 * returns a new instance. It replaces the account's entry and shifts the legal-entity total by
 * taking out the account's previous amount and putting in the new one. When the asset belongs to
 * an option group, it shifts the account's option-group entry the same way. finalizeSnapshot sets
 * the timestamp that later zero positions carry.
 */
package eu.milaren.backoffice.api.model.risk

import eu.milaren.backoffice.api.impl.Utils
import eu.milaren.backoffice.api.model.InstrumentGroup.OptionGroupRepository
import eu.milaren.backoffice.api.model.{ Asset, Timestamped }

object PositionData {
  private case class Impl(
    positions: Map[String, Map[Asset, Timestamped[Position]]],
    totalPositions: Map[String, Map[Asset, Timestamped[Position]]],
    snapshotTimestamp: Long
  ) extends PositionData {
    /**
     * Built on each call so that it takes the current snapshotTimestamp, as set by
     * finalizeSnapshot.
     */
    private def zeroPosition: Timestamped[Position] =
      Timestamped.canonical(Position(0, 0), snapshotTimestamp)

    override def positionFor(account: String, asset: Asset): Timestamped[Position] =
      positionsFor(account).getOrElse(asset, zeroPosition)

    override def positionsFor(account: String): Map[Asset, Timestamped[Position]] =
      positions.getOrElse(account, Map.empty)

    override def totalPositionFor(
      legalEntity: String,
      asset: Asset
    ): Timestamped[Position] = {
      totalPositions.getOrElse(legalEntity, Map.empty).getOrElse(asset, zeroPosition)
    }

    override def setPosition(
      legalEntity: String,
      account: String,
      asset: Asset,
      optionGroupRepository: OptionGroupRepository,
      position: Timestamped[BigDecimal]
    ): PositionData = {
      // old is the account's previous entry for this asset, if there was one, and newPositions
      // holds the replacement.
      val (newPositions, old) =
        Utils.mmapAddV(positions, account, asset, position.copy(Position(position.value)))
      // A first-time set counts the previous amount as 0, so the full new amount goes into the
      // totals.
      val oldPosition = old.map(_.value.value).getOrElse(BigDecimal(0))
      val newTotalPosition = totalPositionFor(legalEntity, asset).value
        .remove(oldPosition)
        .add(position.value)
      val newTotalPositions = Utils.mmapAdd(
        totalPositions,
        legalEntity,
        asset,
        position.copy(newTotalPosition)
      )

      // Positions in an option are also reflected in the position of its option group
      optionGroupRepository.getOptionGroupAsset(asset) match {
        case Some(optionGroup) =>
          // A missing group entry starts from zeroPosition. Group positions are written only to
          // the account map, not to the legal-entity totals.
          val newGroupPosition = positionFor(account, optionGroup).value
            .remove(oldPosition)
            .add(position.value)
          // Builds on newPositions so that both the option entry and its group entry end up in the
          // result.
          copy(
            positions = Utils.mmapAdd(
              newPositions,
              account,
              optionGroup,
              Timestamped.canonical(
                newGroupPosition,
                position.timestamp
              )
            ),
            totalPositions = newTotalPositions
          )

        case None =>
          copy(positions = newPositions, totalPositions = newTotalPositions)
      }
    }

    def finalizeSnapshot(timestamp: Long): PositionData =
      copy(snapshotTimestamp = timestamp)
  }

  def empty: PositionData = Impl(Map.empty, Map.empty, Timestamped.minTimestamp)
}

trait PositionData {
  def positionFor(account: String, asset: Asset): Timestamped[Position]

  def positionsFor(account: String): Map[Asset, Timestamped[Position]]

  def totalPositionFor(legalEntity: String, asset: Asset): Timestamped[Position]

  def setPosition(
    legalEntity: String,
    account: String,
    asset: Asset,
    optionGroupRepository: OptionGroupRepository,
    position: Timestamped[BigDecimal]
  ): PositionData

  def finalizeSnapshot(timestamp: Long): PositionData
}
